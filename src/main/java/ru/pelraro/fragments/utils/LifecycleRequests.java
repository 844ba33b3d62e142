/*
 * Builds a Request that runs a Runnable when get is called, but only if the app's ActivityTracker
 * says the activity is excluded; otherwise get returns null and nothing runs. The tracker comes
 * from the application object, which must be a MailApplication.
 */
package ru.pelraro.fragments.utils;

import android.app.Activity;

import ru.pelraro.ActivityTracker;
import ru.pelraro.MailApplication;

public class LifecycleRequests {

    public static LifecycleRequestFactory create(Activity activity) {
        return new LifecycleRequestFactoryImpl(activity);
    }

    public interface LifecycleRequestFactory {

        Request<Void> runAfterLifecycle(Runnable runnable);
    }

    private static class LifecycleRequestFactoryImpl implements LifecycleRequestFactory {

        private final Activity activity;
        /**
         * Looked up once in the constructor and shared by every request this factory builds.
         */
        private final ActivityTracker lifecycleHandler;

        public LifecycleRequestFactoryImpl(Activity activity) {
            this.activity = activity;
            this.lifecycleHandler = getLifecycleHandler(activity);
        }

        private ActivityTracker getLifecycleHandler(Activity activity) {
            // Throws ClassCastException if the application is not a MailApplication.
            return ((MailApplication) activity.getApplication()).getLifecycleHandler();
        }

        @Override
        public Request<Void> runAfterLifecycle(final Runnable runnable) {
            return new LifecycleRequest<Void>(lifecycleHandler, activity) {
                @Override
                protected Void doRequest() {
                    runnable.run();
                    return null;
                }
            };
        }
    }

    private static abstract class LifecycleRequest<T> implements Request<T> {

        private final ActivityTracker lifecycleHandler;
        private final Activity activity;

        public LifecycleRequest(ActivityTracker lifecycleHandler, Activity activity) {
            this.lifecycleHandler = lifecycleHandler;
            this.activity = activity;
        }

        @Override
        public Request<T> onError(Callback<Throwable, T> errorHandler) {
            // Handlers are ignored; an exception from the runnable leaves get uncaught.
            return this;
        }

        @Override
        public Request<T> onErrorReturn(T valueOnError) {
            return this;
        }

        @Override
        public T get() {
            // The check is made on each get call, so one request may run on one call and be
            // skipped on another.
            return lifecycleHandler.isActivityExcluded(activity) ? doRequest() : null;
        }

        protected abstract T doRequest();
    }
}
