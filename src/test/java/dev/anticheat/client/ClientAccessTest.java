/*
 * Tests that ClientAccess reaches the session and gamma through the profile's accessors, given a
 * client class, namespace mojang and the packaged 1.20.1 profile with one key replaced. A profile
 * that cannot fit the client is refused during construction, each way with its own message. A
 * gamma read that yields the option object instead of a number fails with IllegalStateException.
 */
package dev.anticheat.client;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

class ClientAccessTest {
    private static Properties profile(final String key, final String value) throws Exception {
        final Properties profile = new Properties();
        // Loads the profile afresh on every call, so a key replaced for one case never carries
        // into the next.
        try (InputStream input = ClientAccessTest.class.getResourceAsStream("/" + Host.PROFILE)) {
            profile.load(input);
        }
        profile.setProperty(key, value);
        return profile;
    }

    @Test
    void membersDeclaredOnASuperclassResolve() throws Exception {
        // An empty anonymous subclass, so the accessors must find the members declared on
        // Minecraft, one class above the class handed in.
        final Minecraft client = new Minecraft() {
        };
        client.setGamma(0.25D);
        client.join();
        final ClientAccess access = new ClientAccess(client.getClass(),
                profile("mojang.world", "field:level"), "mojang");
        assertNotNull(access.session(client));
        assertEquals(0.25D, access.gamma(client));
    }

    @Test
    void aProfileThatDoesNotFitTheClientIsRefused() throws Exception {
        // Rows of client class, key, value and expected message: a static accessor, an unknown
        // accessor kind, a field the class lacks, and an empty value.
        final Object[][] cases = {
            {Thread.class, "mojang.world", "method:currentThread", "Static client accessor"},
            {Minecraft.class, "mojang.world", "property:level", "Unknown client accessor"},
            {Minecraft.class, "mojang.world", "field:world", "Client accessor unavailable"},
            {Minecraft.class, "mojang.world", "", "Incomplete client profile"},
        };
        for (final Object[] each : cases) {
            try {
                new ClientAccess((Class<?>) each[0], profile((String) each[1], (String) each[2]),
                        "mojang");
                fail("accepted " + each[2]);
            } catch (Exception refused) {
                assertEquals(each[3], refused.getMessage());
            }
        }
    }

    @Test
    void aGammaThatIsNotANumberFails() throws Exception {
        final Minecraft client = new Minecraft();
        // With no unwrapping type the option object itself stands where the number should.
        final ClientAccess access = new ClientAccess(Minecraft.class,
                profile("mojang.optionType", "none"), "mojang");
        try {
            access.gamma(client);
            fail("read a gamma from the option object");
        } catch (IllegalStateException refused) {
            assertEquals("Unsupported gamma type", refused.getMessage());
        }
    }
}
