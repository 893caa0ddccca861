/*
 * Gives the host two entry points: start loads settings and the version-specific profile from the
 * runtime jar, and tick is called repeatedly with the client object. start must run first, because
 * tick returns at once while settings is null or disabled. tick builds ClientAccess lazily, tracks
 * the session by identity, and at most once per sampleSeconds checks the gamma range and probes
 * the configured class names. Any exception or linkage error sets failed, and every later tick
 * then returns immediately.
 */
package dev.anticheat.client;

import dev.anticheat.rtmod.AgentReporter;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class ClientBridge {
    private static Settings settings;
    private static Properties profiles;
    private static AgentReporter reporter;
    private static ClientAccess access;
    private static Object session;
    /**
     * Zero means no sample has been taken in this session, so the next tick samples at once.
     */
    private static long lastSample;
    private static boolean failed;
    private static boolean announced;

    public static Properties start(final String path, final JarFile runtime) throws Exception {
        settings = Settings.load(path);
        profiles = new Properties();
        final JarEntry entry = runtime.getJarEntry(
                "client-profiles/" + settings.version + ".properties");
        if (entry == null) {
            throw new IllegalArgumentException("Unsupported Minecraft client version");
        }
        try (InputStream input = runtime.getInputStream(entry)) {
            profiles.load(input);
        }
        if (!settings.enabled) {
            // The profile is still returned when disabled; only reporting is skipped.
            return profiles;
        }
        reporter = new AgentReporter(settings.host, settings.port);
        reporter.start();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                reporter.shutdown();
            }
        }, "anticheat-client-shutdown"));
        return profiles;
    }

    public static void tick(final Object client, final String namespace) {
        if (failed || settings == null || !settings.enabled) {
            return;
        }
        try {
            if (access == null) {
                // Built once from the first client's class and reused on later ticks.
                access = new ClientAccess(client.getClass(), profiles, namespace);
            }
            final Object current = access.session(client);
            // Compared by identity, so any change of connection object, including to or from null,
            // clears the reporter's queue and dedup memory.
            if (current != session) {
                session = current;
                lastSample = 0L;
                reporter.reset();
            }
            if (session == null) {
                return;
            }
            final long now = System.nanoTime();
            // With sampleSeconds 5 the gap is 5,000,000,000 ns, so a tick 3 s after the last
            // sample returns. Subtracting nanoTime values stays correct across wraparound.
            if (lastSample != 0L && now - lastSample < TimeUnit.SECONDS.toNanos(settings.sampleSeconds)) {
                return;
            }
            lastSample = now;
            final double gamma = access.gamma(client);
            // NaN fails both range comparisons, so it is checked explicitly.
            if (Double.isNaN(gamma) || Double.isInfinite(gamma) || gamma < 0.0D
                    || gamma > settings.gammaMax) {
                reporter.report("gamma_out_of_range", "gamma=" + gamma);
            }
            final ClassLoader loader = client.getClass().getClassLoader();
            for (final String name : settings.classes) {
                try {
                    // initialize=false probes for the class without running its static
                    // initializers; repeats are damped by the reporter's 60-second dedup.
                    Class.forName(name, false, loader);
                    reporter.report("class_present", name);
                } catch (ClassNotFoundException | SecurityException | LinkageError ignored) {
                    // The class is absent or inaccessible.
                }
            }
            if (!announced) {
                announced = true;
                System.err.println("[AntiCheat Client] multiplayer observation active; "
                        + "delivery requires the local agent");
            }
        } catch (Exception failure) {
            disable();
        } catch (LinkageError failure) {
            disable();
        }
    }

    /**
     * reporter is non-null here because tick only gets this far when settings.enabled was true at
     * start.
     */
    private static void disable() {
        failed = true;
        reporter.shutdown();
        System.err.println("[AntiCheat Client] observations disabled: client profile "
                + "does not match; verify version and loader");
    }
}
