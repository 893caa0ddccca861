/*
 * Queues short JSON lines and sends them from one daemon worker thread through
 * LocalAgentConnection. report rejects a repeat of the same kind and detail within 60 s and caps
 * both the queue and the dedup map at 128. The worker drops lines older than 30 s, and after a
 * send failure loses that line and pauses 1 s. shutdown and reset both empty the queue and dedup
 * memory.
 */
package dev.anticheat.rtmod;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class AgentReporter {
    private final LocalAgentConnection connection;
    private final ArrayBlockingQueue<Report> queue = new ArrayBlockingQueue<>(128);
    /**
     * Insertion-ordered, so eviction removes the earliest-inserted key.
     */
    private final Map<String, Long> seen = new LinkedHashMap<>();
    /**
     * Volatile because the worker reads it without holding the lock.
     */
    private volatile boolean running;
    private Thread worker;

    public AgentReporter(final String host, final int port) {
        connection = new LocalAgentConnection(host, port);
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "anticheat-rendertruth");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Closing the connection aborts an in-progress exchange, and the interrupt wakes a blocked
     * poll or sleep.
     */
    public synchronized void shutdown() {
        running = false;
        connection.close();
        if (worker != null) {
            worker.interrupt();
        }
        reset();
    }

    public synchronized void reset() {
        queue.clear();
        seen.clear();
    }

    public synchronized boolean report(final String kind, final String detail) {
        if (kind == null || detail == null || kind.isEmpty() || kind.length() > 64
                || detail.length() > 1024) {
            return false;
        }
        final String key = kind + "|" + detail;
        final long now = System.nanoTime();
        final Long last = seen.get(key);
        // For one key, a report at 0 s is accepted, at 59 s rejected and at 61 s accepted.
        if (last != null && now - last < TimeUnit.SECONDS.toNanos(60L)) {
            return false;
        }
        final String line = "{\"kind\":\"" + Json.escape(kind) + "\",\"detail\":\""
                + Json.escape(detail) + "\"}";
        // seen is updated only after a successful enqueue, so a report rejected for a full queue
        // can be retried at once.
        if (!queue.offer(new Report(line, now))) {
            return false;
        }
        if (seen.size() >= 128) {
            seen.remove(seen.keySet().iterator().next());
        }
        seen.put(key, now);
        return true;
    }

    int pendingCount() {
        return queue.size();
    }

    private void loop() {
        try {
            while (running) {
                // The 500 ms timeout lets the loop recheck running at least twice a second.
                final Report report = queue.poll(500L, TimeUnit.MILLISECONDS);
                if (report == null) {
                    continue;
                }
                if (System.nanoTime() - report.created > TimeUnit.SECONDS.toNanos(30L)) {
                    continue;
                }
                try {
                    // false means no reply is read, so the call returns right after the write.
                    connection.exchange(report.line, false);
                } catch (IOException drop) {
                    TimeUnit.SECONDS.sleep(1L);
                }
            }
        } catch (InterruptedException stopped) {
            // Restores the interrupt flag, and the worker then ends.
            Thread.currentThread().interrupt();
        }
    }

    private static final class Report {
        final String line;
        final long created;

        Report(final String line, final long created) {
            this.line = line;
            this.created = created;
        }
    }
}
