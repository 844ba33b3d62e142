/*
 * Declares a single check of whether an incoming Intent matches.
 */
package ru.pelraro.share;

import android.content.Intent;

public interface IntentMatcher {
    public boolean matches(Intent intent);
}
