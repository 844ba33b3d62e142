/*
 * Base for requests that load a value from a fixed source only when get is called and pass
 * failures to an error handler set beforehand.
 */
package ru.pelraro.fragments.utils;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BaseRequestImpl")
public abstract class BaseRequest<T, V> implements Request<T> {

    private final V source;
    /**
     * Set by onError or onErrorReturn; a later call replaces the earlier handler.
     */
    private Callback<Throwable, T> errorHandler;

    public BaseRequest(V source) {
        this.source = source;
    }

    @Override
    public Request<T> onError(Callback<Throwable, T> handler) {
        this.errorHandler = handler;
        return this;
    }

    @Override
    public Request<T> onErrorReturn(final T valueOnError) {
        return onError(new Callback<Throwable, T>() {
            @Override
            public T call(Throwable throwable) {
                return valueOnError;
            }
        });
    }

    @Override
    public T get() {
        // get refuses to run without a handler, even when load would succeed.
        if (errorHandler == null) {
            throw new IllegalStateException("Use one of onError(...), onErrorReturn(...) and onErrorThrow(...) methods to set error handler");
        }

        T result;
        try {
            result = load(source);
        } catch (RuntimeException error) {
            result = handleError(error);
        }
        return result;
    }

    protected abstract T load(V source);

    protected T handleError(Throwable throwable) {
        return errorHandler.call(throwable);
    }
}
