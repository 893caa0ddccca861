/*
 * Recreates what the host hands the bridge: a settings file, and a runtime jar with the packaged
 * 1.20.1 profile at its usual entry name. It also plays the agent's side of the wire. worker looks
 * up the reporter thread by name, and receive collects reports one accepted connection at a time.
 */
package dev.anticheat.client;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/** The host's files and the local agent, as the bridge tests need them. */
final class Host {
    static final String PROFILE = "client-profiles/1.20.1.properties";

    private Host() {
    }

    /**
     * Each argument becomes one line of the file, and the path is returned as text, the form
     * ClientBridge.start takes.
     */
    static String settings(final String... lines) throws Exception {
        final Path file = Files.createTempFile("client", ".properties");
        file.toFile().deleteOnExit();
        Files.write(file, Arrays.asList(lines), StandardCharsets.UTF_8);
        return file.toString();
    }

    /** A runtime jar holding the real 1.20.1 profile, as the built jar does. */
    static JarFile runtime() throws Exception {
        final Path jar = Files.createTempFile("runtime", ".jar");
        jar.toFile().deleteOnExit();
        try (JarOutputStream output = new JarOutputStream(Files.newOutputStream(jar));
                InputStream profile = Host.class.getResourceAsStream("/" + PROFILE)) {
            output.putNextEntry(new JarEntry(PROFILE));
            final byte[] buffer = new byte[4096];
            for (int read; (read = profile.read(buffer)) > 0; ) {
                output.write(buffer, 0, read);
            }
        }
        return new JarFile(jar.toFile());
    }

    /** The reporter's worker thread, or null when none runs. */
    static Thread worker() throws Exception {
        for (final Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("anticheat-rendertruth")) {
                // Gives a worker that is stopping up to a second to end, so only a thread still
                // alive after that counts as running.
                thread.join(1000L);
                return thread.isAlive() ? thread : null;
            }
        }
        return null;
    }

    /** The next count reports, one line a connection, in the order they were sent. */
    static List<String> receive(final ServerSocket agent, final int count) throws Exception {
        final List<String> lines = new ArrayList<>();
        while (lines.size() < count) {
            try (Socket socket = agent.accept()) {
                // Only the first line of each connection is kept; a sender that closes before
                // writing one adds null.
                lines.add(new BufferedReader(new InputStreamReader(socket.getInputStream(),
                        StandardCharsets.UTF_8)).readLine());
            }
        }
        return lines;
    }
}
