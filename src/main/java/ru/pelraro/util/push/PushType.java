package ru.pelraro.util.push;

import ru.pelraro.util.push.gcm.GcmPushFactory;

/**
 * The push services the application can use.
 */
public enum PushType {
    GCM {
        @Override
        public PushFactory getPushFactory() {
            return new GcmPushFactory();
        }
    };

    public abstract PushFactory getPushFactory();
}
