/*
 * Exercises LocalAgentConnection.exchange against a one-shot agent on loopback that reads the sent
 * line and writes back bytes the test chooses. A token ending in a newline comes back as the
 * result. A reply with no newline, one ending in a carriage return and newline, or one too long
 * each fail with an IOException whose message is checked.
 */
package dev.anticheat.rtmod;

import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

class LocalAgentConnectionTest {
    /** Plays an agent that reads one line, answers with reply, and hands the line it read on. */
    private static String exchange(final byte[] reply, final BlockingQueue<String> received)
            throws Exception {
        try (ServerSocket agent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The agent needs its own thread because exchange holds the test thread until it has
            // read the reply.
            final Thread answer = new Thread(new Runnable() {
                @Override
                public void run() {
                    try (Socket socket = agent.accept()) {
                        received.add(new BufferedReader(new InputStreamReader(
                                socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
                        socket.getOutputStream().write(reply);
                    } catch (IOException ignored) {
                        // The exchange under test reports what went wrong.
                    }
                }
            });
            answer.start();
            try {
                // Resolves the name localhost while the agent is bound to the loopback address.
                return new LocalAgentConnection("localhost", agent.getLocalPort())
                        .exchange("hello", true);
            } finally {
                // Lets the agent finish and queue the line it read before its ServerSocket closes;
                // the five seconds cap a stuck agent.
                answer.join(5000L);
            }
        }
    }

    @Test
    void exchangeSendsTheLineAndReturnsTheAgentsToken() throws Exception {
        final BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        assertEquals("token-1", exchange("token-1\n".getBytes(StandardCharsets.US_ASCII), received));
        assertEquals("hello", received.poll());
    }

    @Test
    void incompleteNonPrintableAndOversizedRepliesFail() throws Exception {
        // 8194 letters with no newline, which exchange refuses for length.
        final byte[] oversized = new byte[8194];
        Arrays.fill(oversized, (byte) 'a');
        final Object[][] cases = {
            {"token".getBytes(StandardCharsets.US_ASCII), "Incomplete agent response"},
            {"token\r\n".getBytes(StandardCharsets.US_ASCII), "Invalid agent token"},
            {oversized, "Agent response exceeded limits"},
        };
        for (final Object[] each : cases) {
            try {
                exchange((byte[]) each[0], new ArrayBlockingQueue<String>(1));
                fail("accepted " + each[1]);
            } catch (IOException refused) {
                assertEquals(each[1], refused.getMessage());
            }
        }
    }
}
