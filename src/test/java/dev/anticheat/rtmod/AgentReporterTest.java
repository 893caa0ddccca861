package dev.anticheat.rtmod;

import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentReporterTest {
    /** Not started: reports stay queued where the test can count them. */
    private final AgentReporter reporter = new AgentReporter("127.0.0.1", 8750);

    @Test
    void badReportsAndRepeatsAreRefused() {
        final char[] longDetail = new char[1025];
        assertFalse(reporter.report(null, "detail"));
        assertFalse(reporter.report("", "detail"));
        assertFalse(reporter.report("k1234567890123456789012345678901234567890123456789012345678901234",
                "detail"));
        assertFalse(reporter.report("kind", new String(longDetail)));
        assertTrue(reporter.report("kind", "detail"));
        assertFalse(reporter.report("kind", "detail"));
        assertTrue(reporter.report("kind", "other"));
        assertEquals(2, reporter.pendingCount());
    }

    @Test
    void aFullQueueDropsTheNewReport() {
        for (int i = 0; i < 128; ++i) {
            assertTrue(reporter.report("kind", "detail " + i));
        }
        assertFalse(reporter.report("kind", "detail 128"));
        assertEquals(128, reporter.pendingCount());
    }

    @Test
    void eachReportArrivesAsOneEscapedJsonLine() throws Exception {
        try (ServerSocket agent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            agent.setSoTimeout(5000);
            final AgentReporter sender = new AgentReporter("127.0.0.1", agent.getLocalPort());
            sender.start();
            try {
                assertTrue(sender.report("say \"hi\"", "a\\b\nc\u0001"));
                try (Socket socket = agent.accept()) {
                    assertEquals("{\"kind\":\"say \\\"hi\\\"\",\"detail\":\"a\\\\b\\u000ac\\u0001\"}",
                            new BufferedReader(new InputStreamReader(socket.getInputStream(),
                                    StandardCharsets.UTF_8)).readLine());
                }
            } finally {
                sender.shutdown();
            }
        }
    }

    @Test
    void shutdownStopsTheWorkerAndClearsTheQueue() throws Exception {
        reporter.start();
        // The worker waits on the queue up to 500 ms at a time; only the interrupt ends that early.
        Thread.sleep(100L);
        reporter.shutdown();
        Thread.sleep(200L);
        assertTrue(reporter.report("kind", "detail"));
        // A worker still waiting would take the report at once.
        Thread.sleep(200L);
        assertEquals(1, reporter.pendingCount());
        reporter.shutdown();
        assertEquals(0, reporter.pendingCount());
    }
}
