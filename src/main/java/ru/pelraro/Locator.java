package ru.pelraro;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The application's service locator. Services are registered under a class key by the
 * initializers MailApplication runs, either as a ready instance or as a factory that creates the
 * instance on the first lookup, and are looked up with {@link #locate(Class)}.
 */
public class Locator {

    /**
     * Creates a service the first time it is looked up.
     */
    public interface ServiceFactory {
        Object create();
    }

    private final Map<Class<?>, Object> mServices = new HashMap<>();
    private final Map<Class<?>, ServiceFactory> mFactories = new HashMap<>();

    /**
     * The locator of the application the given context belongs to.
     */
    public static Locator from(Context context) {
        return ((AppServicesProvider) context.getApplicationContext()).getLocator();
    }

    /**
     * Registers a ready service under the key, replacing what was registered under it before.
     */
    public synchronized void register(Class<?> key, Object service) {
        if (!key.isInstance(service)) {
            throw new IllegalArgumentException(service + " is not a " + key.getName());
        }
        mFactories.remove(key);
        mServices.put(key, service);
    }

    /**
     * Registers a factory under the key; the service is created on the first {@link #locate}
     * and kept from then on.
     */
    public synchronized void registerLazy(Class<?> key, ServiceFactory factory) {
        mServices.remove(key);
        mFactories.put(key, factory);
    }

    /**
     * The service registered under the key, created now if it was registered lazily. Creation
     * runs under the locator's lock, so a lazy service is created once; a factory may locate
     * other services.
     *
     * @throws IllegalStateException when nothing is registered under the key
     */
    public synchronized <T> T locate(Class<T> key) {
        Object service = mServices.get(key);
        if (service == null) {
            ServiceFactory factory = mFactories.get(key);
            if (factory == null) {
                throw new IllegalStateException("No service registered for " + key.getName());
            }
            service = factory.create();
            if (!key.isInstance(service)) {
                throw new IllegalStateException(service + " is not a " + key.getName());
            }
            mFactories.remove(key);
            mServices.put(key, service);
        }
        return key.cast(service);
    }
}
