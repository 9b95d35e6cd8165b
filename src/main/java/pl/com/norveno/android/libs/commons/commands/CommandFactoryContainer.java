package pl.com.norveno.android.libs.commons.commands;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry of command factories, keyed by the factory type callers ask for. A later
 * registration for a type replaces the earlier one; the base application only fills types that
 * are still empty, so the app's own factories registered before it stay in force.
 */
public final class CommandFactoryContainer {

    private static final CommandFactoryContainer INSTANCE = new CommandFactoryContainer();

    private final Map<Class<?>, Object> factories = new HashMap<Class<?>, Object>();

    private CommandFactoryContainer() {
    }

    public static CommandFactoryContainer getInstance() {
        return INSTANCE;
    }

    public synchronized <F> void registerFactory(Class<F> factoryType, F factory) {
        if (factoryType == null || factory == null) {
            throw new IllegalArgumentException("Factory type and factory are required");
        }
        factories.put(factoryType, factory);
    }

    /**
     * Registers the factory only when none is registered for the type yet. Returns true when it
     * was registered.
     */
    public synchronized <F> boolean registerFactoryIfAbsent(Class<F> factoryType, F factory) {
        if (factories.containsKey(factoryType)) {
            return false;
        }
        registerFactory(factoryType, factory);
        return true;
    }

    /**
     * Returns null when nothing is registered for the type.
     */
    public synchronized <F> F getFactory(Class<F> factoryType) {
        return factoryType.cast(factories.get(factoryType));
    }
}
