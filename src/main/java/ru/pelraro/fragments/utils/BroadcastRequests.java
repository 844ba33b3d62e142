/*
 * Wraps receiver registration on a Context as deferred Request objects. registerReceiver and
 * unregisterReceiver only build a request, and the Context call happens when get is invoked. Both
 * requests extend ContextRequest, which does not store error handlers. Any RuntimeException from
 * the call is printed and get returns null.
 */
package ru.pelraro.fragments.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BroadcastRequests {

    public static BroadcastRequestsApi create(Context context) {
        return new BroadcastRequestsImpl(context);
    }

    public interface BroadcastRequestsApi {

        Request<Intent> registerReceiver(BroadcastReceiver receiver, IntentFilter filter);

        Request<Void> unregisterReceiver(BroadcastReceiver receiver);

    }

    private static class BroadcastRequestsImpl implements BroadcastRequestsApi {

        /**
         * Context used by every request this instance builds.
         */
        private final Context context;

        public BroadcastRequestsImpl(Context context) {
            this.context = context;
        }

        protected Context getContext() {
            return context;
        }

        @Override
        public Request<Intent> registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
            return new ContextRequest<Intent, Context>(getContext()) {
                @Override
                protected Intent execute(Context value) {
                    return registerOn(value);
                }

                protected Intent registerOn(Context value) {
                    // Returns what Context.registerReceiver returns: a matching sticky broadcast
                    // Intent, or null when there is none.
                    return value.registerReceiver(receiver, filter);
                }
            };
        }

        @Override
        public Request<Void> unregisterReceiver(final BroadcastReceiver receiver) {
            return new ContextRequest<Void, Context>(getContext()) {
                @Override
                protected Void execute(Context value) {
                    return unregisterOn(value);
                }

                protected Void unregisterOn(Context value) {
                    value.unregisterReceiver(receiver);
                    // Void request: get yields null after success or failure alike.
                    return null;
                }
            };
        }
    }

    private static abstract class ContextRequest<T, V> implements Request<T> {

        private final V value;

        public ContextRequest(V value) {
            this.value = value;
        }

        @Override
        public Request<T> onError(Callback<Throwable, T> handler) {
            // The handler is not stored; get deals with failures on its own.
            return this;
        }

        @Override
        public Request<T> onErrorReturn(T valueOnError) {
            return this;
        }

        @Override
        public T get() {
            // Null is returned both when execute throws and when it returns null itself.
            T result = null;
            try {
                result =  execute(value);
            } catch (RuntimeException error){
                error.printStackTrace();
            }
            return result;
        }

        protected abstract T execute(V context);
    }
}
