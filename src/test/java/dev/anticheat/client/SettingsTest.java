/*
 * Feeds Settings properties parsed from text behind minecraft=1.20.1 and checks each limit from
 * both sides. The accepted edge values all load together. Each value one step past a limit, each
 * malformed value and an unknown key is refused with IllegalArgumentException.
 */
package dev.anticheat.client;

import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

class SettingsTest {
    private static Settings settings(final String text) throws Exception {
        final Properties properties = new Properties();
        // A later line with the same key wins in Properties, so a test line can override minecraft
        // too.
        properties.load(new StringReader("minecraft=1.20.1\n" + text));
        return new Settings(properties);
    }

    private static String letters(final int count) {
        return new String(new char[count]).replace('\0', 'b');
    }

    private static String names(final int count, final String name) {
        final StringBuilder names = new StringBuilder(name);
        for (int i = 1; i < count; ++i) {
            names.append(',').append(name);
        }
        return names.toString();
    }

    @Test
    void inclusiveBoundsAreAccepted() throws Exception {
        // 127 padded names and one name of 256 characters give 128 classes, each at a limit, and
        // the first name comes back trimmed.
        final Settings edges = settings("agent_host=::1\nagent_port=65535\nsample_seconds=120\n"
                + "gamma_max=0\nenabled=false\nknown_classes=" + names(127, " a.B ") + ",a."
                + letters(254));
        assertFalse(edges.enabled);
        assertEquals(128, edges.classes.length);
        assertEquals("a.B", edges.classes[0]);
    }

    @Test
    void eachBadSettingIsRefused() throws Exception {
        // gama_max is a key Settings does not know, and a 129th name or a 257th character goes one
        // past the accepted case.
        final String[] bad = {
            "gama_max=2", "minecraft=1", "agent_host=10.0.0.1",
            "agent_port=0", "agent_port=65536", "agent_port=port", "sample_seconds=0",
            "sample_seconds=121", "gamma_max=NaN", "gamma_max=Infinity", "gamma_max=-0.1",
            "enabled=yes", "known_classes=a.B,", "known_classes=" + names(129, "a.B"),
            "known_classes=a." + letters(255),
        };
        for (final String line : bad) {
            try {
                settings(line);
                fail("accepted " + line);
            } catch (IllegalArgumentException refused) {
                // NumberFormatException is one too.
            }
        }
    }
}
