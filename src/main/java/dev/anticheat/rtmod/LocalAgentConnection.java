/*
 * Sends one line to an agent on the loopback interface, opening a new TCP connection for each
 * exchange and optionally reading a one-line reply. The constructor accepts only three host
 * spellings and builds the address from fixed bytes, so no name lookup happens. active holds the
 * socket of the exchange in progress, so close from another thread can abort it.
 */
package dev.anticheat.rtmod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class LocalAgentConnection {
    private final InetAddress address;
    private final int port;
    private volatile Socket active;

    public LocalAgentConnection(final String host, final int port) {
        if (!"127.0.0.1".equals(host) && !"localhost".equalsIgnoreCase(host) && !"::1".equals(host)) {
            throw new IllegalArgumentException("agent_host must be a loopback address");
        }
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("agent_port is outside 1..65535");
        }
        try {
            address = InetAddress.getByAddress("::1".equals(host)
                    ? new byte[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1}
                    : new byte[] {127,0,0,1});
        } catch (IOException impossible) {
            throw new IllegalArgumentException(impossible);
        }
        this.port = port;
    }

    public String exchange(final String line, final boolean readToken) throws IOException {
        try (Socket socket = new Socket()) {
            active = socket;
            // Connect waits up to 1000 ms; each later read blocks for at most 1500 ms.
            socket.connect(new InetSocketAddress(address, port), 1000);
            socket.setSoTimeout(1500);
            socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            if (!readToken) {
                return "";
            }
            // The 2-second deadline is checked only between bytes, so a read started just before
            // it can still block 1.5 s more.
            final long deadline = System.nanoTime() + 2_000_000_000L;
            final InputStream input = socket.getInputStream();
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Up to 8193 bytes can be accepted before the size check ends the loop.
            while (bytes.size() <= 8192 && System.nanoTime() < deadline) {
                final int next = input.read();
                if (next == '\n') {
                    return new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
                }
                if (next < 0) {
                    throw new IOException("Incomplete agent response");
                }
                // Only printable ASCII 32 to 126 is allowed, so a carriage return before the
                // newline is rejected.
                if (next < 32 || next > 126) {
                    throw new IOException("Invalid agent token");
                }
                bytes.write(next);
            }
            throw new IOException("Agent response exceeded limits");
        } finally {
            // Cleared whether the exchange returns or throws, so close never targets a finished
            // socket.
            active = null;
        }
    }

    public void close() {
        // The volatile field is copied once so that the null check and the close act on the same
        // socket.
        final Socket socket = active;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Cancellation is best effort.
            }
        }
    }
}
