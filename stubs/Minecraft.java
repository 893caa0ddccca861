/*
 * Stand-in for the Minecraft 1.20.1 client, the host that loads the bridge. It holds only the
 * members that namespace "mojang" of client-profiles/1.20.1.properties names, and does the host's
 * part: ClientBridge.start once, then ClientBridge.tick every 50 ms on one thread, while lines on
 * standard input change the client as a player would. The tests drive it the same way.
 *
 * java -cp target/anticheat-client-1.0.0.jar stubs/Minecraft.java client.properties \
 *     target/anticheat-client-1.0.0.jar
 */
package net.minecraft.client;

import dev.anticheat.client.ClientBridge;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarFile;

public class Minecraft {
    /**
     * Typed Object here, whereas the real 1.20.1 client declares level and player as public fields
     * of its own world and player classes.
     */
    Object level;
    Object player;
    final Options options = new Options();
    private Object connection;
    private boolean localServer;

    Object getConnection() {
        return connection;
    }

    boolean isLocalServer() {
        return localServer;
    }

    /** A multiplayer world: new level, player and connection objects each time. */
    public synchronized void join() {
        enter(false);
    }

    /** A world on the local server. */
    public synchronized void singleplayer() {
        enter(true);
    }

    public synchronized void leave() {
        level = null;
        player = null;
        connection = null;
        localServer = false;
    }

    public synchronized void setGamma(final double gamma) {
        options.gamma.value = gamma;
    }

    /**
     * Unlike the real client's tick, which advances the game, this one only hands the client to
     * ClientBridge.tick under namespace mojang.
     */
    public synchronized void tick() {
        ClientBridge.tick(this, "mojang");
    }

    private void enter(final boolean local) {
        level = new Object();
        player = new Object();
        connection = new Object();
        localServer = local;
    }

    public static void main(final String[] args) throws Exception {
        ClientBridge.start(args[0], new JarFile(args[1]));
        final Minecraft client = new Minecraft();
        final Thread ticks = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        client.tick();
                        Thread.sleep(50L);
                    }
                } catch (InterruptedException stopped) {
                    Thread.currentThread().interrupt();
                }
            }
        }, "client-tick");
        // A daemon, so quit or the end of input ends the process and runs the shutdown hook.
        ticks.setDaemon(true);
        ticks.start();
        final BufferedReader input = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("quit")) {
            final String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("join") && words.length == 1) {
                    client.join();
                } else if (words[0].equals("singleplayer") && words.length == 1) {
                    client.singleplayer();
                } else if (words[0].equals("leave") && words.length == 1) {
                    client.leave();
                } else if (words[0].equals("gamma") && words.length == 2) {
                    client.setGamma(Double.parseDouble(words[1]));
                } else {
                    throw new IllegalArgumentException("Unknown command");
                }
            } catch (IllegalArgumentException unknown) {
                // NumberFormatException, from a gamma that is not a number, lands here too.
                System.out.println("commands: join, singleplayer, leave, gamma <number>, quit");
            }
        }
    }
}

class Options {
    final OptionInstance gamma = new OptionInstance(0.5D);

    OptionInstance gamma() {
        return gamma;
    }
}

class OptionInstance {
    Object value;

    OptionInstance(final Object value) {
        this.value = value;
    }

    Object get() {
        return value;
    }
}
