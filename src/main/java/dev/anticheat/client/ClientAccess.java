/*
 * Reads values out of a running client object by reflection, using accessor strings taken from a
 * profile under a namespace prefix. The constructor resolves each accessor once into a Reader
 * bound to a field or a no-argument method. After that, session and gamma only invoke those
 * Readers on a live client instance. A missing or blank profile key, an unknown accessor prefix, a
 * static member, or a member absent from the whole superclass chain makes construction fail.
 */
package dev.anticheat.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;

/** Small explicit reflection boundary for the client build described by a profile. */
public final class ClientAccess {
    private final Reader world;
    private final Reader player;
    private final Reader connection;
    private final Reader local;
    private final Reader options;
    /**
     * Bound to the options type rather than the client class, so it is applied to the object that
     * options returns.
     */
    private final Reader gamma;
    /**
     * Null when the profile's optionType is "none", in which case the gamma member yields the
     * number directly.
     */
    private final Reader value;

    public ClientAccess(final Class<?> client, final Properties profiles, final String namespace)
            throws Exception {
        // With namespace "a", the keys read are "a.world", "a.player" and so on.
        final String prefix = namespace + ".";
        world = new Reader(client, required(profiles, prefix + "world"));
        player = new Reader(client, required(profiles, prefix + "player"));
        connection = new Reader(client, required(profiles, prefix + "connection"));
        local = new Reader(client, required(profiles, prefix + "local"));
        options = new Reader(client, required(profiles, prefix + "options"));
        // Profile class names may use slashes, which become dots; initialize=false loads the class
        // through the client's loader without running its static initializers.
        final Class<?> optionsType = Class.forName(required(profiles, prefix + "optionsType")
                .replace('/', '.'), false, client.getClassLoader());
        gamma = new Reader(optionsType, required(profiles, prefix + "gamma"));
        final String optionType = required(profiles, prefix + "optionType");
        value = optionType.equals("none") ? null :
                new Reader(Class.forName(optionType.replace('/', '.'), false,
                        client.getClassLoader()), required(profiles, prefix + "value"));
    }

    public Object session(final Object client) throws Exception {
        // The local flag is compared to Boolean.TRUE, so a null or non-Boolean result counts as
        // not local.
        if (Boolean.TRUE.equals(local.read(client)) || world.read(client) == null
                || player.read(client) == null) {
            return null;
        }
        return connection.read(client);
    }

    public double gamma(final Object client) throws Exception {
        final Object settings = options.read(client);
        if (settings == null) {
            throw new IllegalStateException("No client settings");
        }
        // A null result fails the instanceof check below and is reported as an unsupported type.
        Object result = gamma.read(settings);
        if (value != null) {
            result = value.read(result);
        }
        if (!(result instanceof Number)) {
            throw new IllegalStateException("Unsupported gamma type");
        }
        return ((Number) result).doubleValue();
    }

    private static String required(final Properties profiles, final String key) {
        final String value = profiles.getProperty(key);
        // Absent and empty values are both rejected, with one message for every key.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Incomplete client profile");
        }
        return value;
    }

    private static final class Reader {
        private Field field;
        private Method method;

        /**
         * Walks from owner up through its superclasses, and the first declared match wins. The
         * substring offsets 6 and 7 strip "field:" and "method:". An unknown prefix or a static
         * member throws an exception that is not caught, so the walk stops there. Static members
         * are refused because read always passes an instance.
         */
        Reader(Class<?> owner, final String accessor) throws Exception {
            Class<?> type = owner;
            while (type != null) {
                try {
                    if (accessor.startsWith("field:")) {
                        field = type.getDeclaredField(accessor.substring(6));
                        if (Modifier.isStatic(field.getModifiers())) {
                            throw new IllegalArgumentException("Static client accessor");
                        }
                        field.setAccessible(true);
                    } else if (accessor.startsWith("method:")) {
                        method = type.getDeclaredMethod(accessor.substring(7));
                        if (Modifier.isStatic(method.getModifiers())) {
                            throw new IllegalArgumentException("Static client accessor");
                        }
                        method.setAccessible(true);
                    } else {
                        throw new IllegalArgumentException("Unknown client accessor");
                    }
                    return;
                } catch (NoSuchFieldException | NoSuchMethodException ignored) {
                    type = type.getSuperclass();
                }
            }
            // Reached only after Object's superclass, null, ends the walk.
            throw new NoSuchFieldException("Client accessor unavailable");
        }

        Object read(Object owner) throws Exception {
            // Exactly one of field and method is set, so a null field means the method was
            // resolved.
            return field == null ? method.invoke(owner) : field.get(owner);
        }
    }
}
