package dev.anticheat.client;

import dev.anticheat.rtmod.LocalAgentConnection;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public final class Settings {
    public final String version;
    public final String host;
    public final int port;
    public final int sampleSeconds;
    public final double gammaMax;
    public final String[] classes;
    public final boolean enabled;

    public Settings(final Properties properties) {
        // Any key outside these seven, such as a misspelling, fails the whole load.
        final Set<String> allowed = new HashSet<>(Arrays.asList("minecraft", "agent_host",
                "agent_port", "sample_seconds", "gamma_max", "known_classes", "enabled"));
        for (final String key : properties.stringPropertyNames()) {
            if (!allowed.contains(key)) {
                throw new IllegalArgumentException("Unknown client setting");
            }
        }
        version = properties.getProperty("minecraft", "").trim();
        // Accepts "1.20" or "1.20.1" but not "1" or a version with a suffix.
        if (!version.matches("[0-9]+\\.[0-9]+(?:\\.[0-9]+)?")) {
            throw new IllegalArgumentException("Missing Minecraft version");
        }
        host = properties.getProperty("agent_host", "127.0.0.1").trim();
        port = number(properties, "agent_port", 8750, 1, 65535);
        // Built and discarded so that its loopback and port checks reject a bad host when the
        // settings load.
        new LocalAgentConnection(host, port);
        sampleSeconds = number(properties, "sample_seconds", 5, 1, 120);
        gammaMax = Double.parseDouble(properties.getProperty("gamma_max", "1.0"));
        // Parsing "Infinity" or "NaN" succeeds, so both are rejected here along with negatives.
        if (Double.isNaN(gammaMax) || Double.isInfinite(gammaMax) || gammaMax < 0.0D) {
            throw new IllegalArgumentException("Invalid gamma_max");
        }
        final String flag = properties.getProperty("enabled", "true").trim();
        // Boolean.parseBoolean alone would treat any other text as false, so only the exact
        // lowercase words pass.
        if (!flag.equals("true") && !flag.equals("false")) {
            throw new IllegalArgumentException("Invalid enabled flag");
        }
        enabled = Boolean.parseBoolean(flag);
        final String names = properties.getProperty("known_classes", "").trim();
        // The -1 limit keeps trailing empty entries, so "a.B," yields an empty last name, which
        // the pattern below rejects.
        classes = names.isEmpty() ? new String[0] : names.split(",", -1);
        if (classes.length > 128) {
            throw new IllegalArgumentException("Too many class names");
        }
        for (int i = 0; i < classes.length; ++i) {
            classes[i] = classes[i].trim();
            if (classes[i].length() > 256
                    || !classes[i].matches("[A-Za-z_$][A-Za-z0-9_$]*(?:\\.[A-Za-z_$][A-Za-z0-9_$]*)+")) {
                throw new IllegalArgumentException("Invalid class name");
            }
        }
    }

    public static Settings load(final String path) throws Exception {
        final Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(Paths.get(path))) {
            properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
        }
        return new Settings(properties);
    }

    private static int number(final Properties properties, final String key,
            final int fallback, final int minimum, final int maximum) {
        // A missing agent_port parses the fallback "8750"; non-numeric text throws
        // NumberFormatException.
        final int value = Integer.parseInt(properties.getProperty(key, Integer.toString(fallback)).trim());
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException("Setting is outside allowed range");
        }
        return value;
    }
}
