/*
 * Base class that keeps the Context given at construction, so subclass migrations can read
 * resources and preferences through getContext.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;

public class MigrationWithContext {
    private final Context mContext;

    protected MigrationWithContext(Context context) {
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }
}
