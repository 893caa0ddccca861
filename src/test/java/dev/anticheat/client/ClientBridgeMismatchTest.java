/*
 * Checks what one tick under namespace forge does, since the profile has no keys for it. It prints
 * a single notice to standard error and shuts observation down, so a later tick under mojang does
 * nothing and no reporter worker is left.
 */
package dev.anticheat.client;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ClientBridgeMismatchTest {
    @Test
    void aProfileThatDoesNotFitTheClientStopsObservationForGood() throws Exception {
        ClientBridge.start(Host.settings("minecraft=1.20.1"), Host.runtime());
        final Minecraft client = new Minecraft();
        client.join();
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final PrintStream err = System.err;
        // Standard error goes to a buffer, restored in finally, so the whole printed text can be
        // compared exactly.
        System.setErr(new PrintStream(printed, true));
        try {
            // The profile has no keys for namespace "forge"; after that, not even "mojang" is read.
            ClientBridge.tick(client, "forge");
            client.tick();
        } finally {
            System.setErr(err);
        }
        assertEquals("[AntiCheat Client] observations disabled: client profile does not match; "
                + "verify version and loader" + System.lineSeparator(), printed.toString());
        assertNull(Host.worker());
    }
}
