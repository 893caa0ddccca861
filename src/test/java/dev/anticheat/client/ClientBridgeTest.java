/*
 * Starts the bridge once for the class with a loopback ServerSocket as agent, then drives the
 * client through sessions and gamma values and compares the JSON lines that arrive. Each report
 * comes on its own connection. Each sample joins a new session first, so the next tick checks
 * gamma and the known classes at once.
 */
package dev.anticheat.client;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The bridge as the host runs it, with the client stand-in and an agent on loopback. */
class ClientBridgeTest {
    /**
     * The only known class expected: dev.absent.Missing cannot be found, so it is never reported.
     */
    private static final String PRESENT =
            "{\"kind\":\"class_present\",\"detail\":\"" + Uninitialised.class.getName() + "\"}";
    private static ServerSocket agent;
    private static Properties profiles;
    /**
     * JUnit builds a new instance per test, so each test starts with a client that has joined no
     * world, while the bridge and agent stay shared.
     */
    private final Minecraft client = new Minecraft();

    /** Found by known_classes only if it is looked up without running this initializer. */
    static final class Uninitialised {
        static {
            // The if lets the static block compile, since Java rejects an initializer that can
            // never complete normally.
            if (true) {
                throw new IllegalStateException("initialised");
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Plays the local agent.
        agent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Bounds every accept in receive, so a report that never comes fails the test instead of
        // hanging it.
        agent.setSoTimeout(5000);
        profiles = ClientBridge.start(Host.settings("minecraft=1.20.1",
                "agent_port=" + agent.getLocalPort(), "sample_seconds=1",
                "known_classes=dev.absent.Missing, " + Uninitialised.class.getName()),
                Host.runtime());
    }

    @Test
    void startReturnsTheProfileOfTheVersion() {
        assertEquals("method:gamma", profiles.getProperty("mojang.gamma"));
    }

    @Test
    void knownClassesThatTheClientCanFindAreReported() throws Exception {
        assertEquals(Collections.singletonList(PRESENT), sample(0.5D, 1));
    }

    @Test
    void onlyAMultiplayerSessionIsWatchedAndEachNewOneStartsAfresh() throws Exception {
        client.setGamma(16.0D);
        client.tick();
        client.singleplayer();
        client.tick();
        // A report from these ticks would reach the agent before the next join clears the queue.
        Thread.sleep(300L);
        final List<String> expected = Arrays.asList(gamma("15.0"), PRESENT);
        assertEquals(expected, sample(15.0D, 2));
        // The same reports again: a new connection clears the duplicate memory.
        assertEquals(expected, sample(15.0D, 2));
    }

    @Test
    void gammaOutsideZeroToGammaMaxIsReported() throws Exception {
        // 1.0 is in range and brings only the class report; NaN, -0.5 and 1.5 each fall outside
        // it.
        assertEquals(Collections.singletonList(PRESENT), sample(1.0D, 1));
        assertEquals(Arrays.asList(gamma("NaN"), PRESENT), sample(Double.NaN, 2));
        assertEquals(Arrays.asList(gamma("-0.5"), PRESENT), sample(-0.5D, 2));
        assertEquals(Arrays.asList(gamma("1.5"), PRESENT), sample(1.5D, 2));
        // Within a session gamma is read again only after sample_seconds.
        client.setGamma(16.0D);
        client.tick();
        // Waits out sample_seconds, so the tick at 17.0 is read; the tick at 16.0 came too soon
        // after the last sample.
        Thread.sleep(1000L);
        client.setGamma(17.0D);
        client.tick();
        assertEquals(Collections.singletonList(gamma("17.0")), Host.receive(agent, 1));
    }

    /** Joins a new session, so the next tick samples at once, and waits for its reports. */
    private List<String> sample(final double gamma, final int reports) throws Exception {
        client.setGamma(gamma);
        client.join();
        client.tick();
        return Host.receive(agent, reports);
    }

    private static String gamma(final String value) {
        return "{\"kind\":\"gamma_out_of_range\",\"detail\":\"gamma=" + value + "\"}";
    }
}
