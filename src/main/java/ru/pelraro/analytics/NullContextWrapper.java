/*
 * Gives a Context object whose wrapped base context is null.
 */
package ru.pelraro.analytics;

import android.content.ContextWrapper;

public class NullContextWrapper extends ContextWrapper {
    public NullContextWrapper() {
        super(null);
    }
}
