package ru.pelraro.resources;

import gmail.google.mail.app.R;

/**
 * String resources that the device info reads by id.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class Ids {
        /** What follows the package name in the reported application version. */
        public static final int resourceId = R.string.app_version_suffix;

        private Ids() {
        }
    }
}
