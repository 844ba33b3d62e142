/*
 * Declares turning an incoming Intent into new-mail parameters.
 */
package ru.pelraro.share;

import android.content.Intent;

public interface IntentParser {
    NewMailParameters parse(Intent intent);
}
