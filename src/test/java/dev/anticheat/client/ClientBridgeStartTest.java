/*
 * Covers starts that observe nothing: enabled=false still loads and returns the version's profile
 * while starting no worker, and a minecraft version with no profile in the runtime jar is refused
 * with IllegalArgumentException.
 */
package dev.anticheat.client;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Starts that observe nothing; either order leaves the other's start intact. */
class ClientBridgeStartTest {
    @Test
    void disabledStartStillReturnsTheProfileButTicksDoNothing() throws Exception {
        assertEquals("field:level", ClientBridge.start(
                Host.settings("minecraft=1.20.1", "enabled=false"), Host.runtime())
                .getProperty("mojang.world"));
        assertNull(Host.worker());
        final Minecraft client = new Minecraft();
        // 15.0 lies above the default gamma_max, so a tick that observed would have a report to
        // make.
        client.setGamma(15.0D);
        client.join();
        // With no reporter, a tick that did anything would throw.
        client.tick();
    }

    @Test
    void aVersionWithNoProfileIsRefused() {
        assertEquals("Unsupported Minecraft client version",
                assertThrows(IllegalArgumentException.class, new Executable() {
                    @Override
                    public void execute() throws Exception {
                        // The runtime jar from Host carries only the 1.20.1 profile.
                        ClientBridge.start(Host.settings("minecraft=1.19"), Host.runtime());
                    }
                }).getMessage());
    }
}
