/*
 * Stand-in for the local agent, the separate program on the player's machine that takes the
 * bridge's reports. It listens on 127.0.0.1 only, prints each line it reads as it came, and
 * answers with a fresh random token, the reply that LocalAgentConnection.exchange(line, true)
 * reads.
 *
 * java stubs/LocalAgent.java [port]
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Serves one connection at a time forever: the first line goes to standard output and is answered
 * with 24 random bytes in unpadded URL-safe Base64, unless the connection closes before a line.
 */
public final class LocalAgent {
    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8750;
        final SecureRandom random = new SecureRandom();
        try (ServerSocket server = new ServerSocket(port, 50,
                InetAddress.getByAddress(new byte[] {127, 0, 0, 1}))) {
            System.err.println("local agent listening on 127.0.0.1:" + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    final String line = new BufferedReader(new InputStreamReader(
                            socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    if (line == null) {
                        continue;
                    }
                    System.out.println(line);
                    final byte[] token = new byte[24];
                    random.nextBytes(token);
                    socket.getOutputStream().write((Base64.getUrlEncoder().withoutPadding()
                            .encodeToString(token) + "\n").getBytes(StandardCharsets.US_ASCII));
                } catch (IOException closed) {
                    // The reporter closes without waiting for the reply; serving goes on.
                }
            }
        }
    }
}
