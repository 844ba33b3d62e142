/*
 * Supplies the secret key for an alias; DataEncrypt treats a null key as failure.
 */
package ru.pelraro.fragments.settings.pin;

import android.content.Context;

import javax.crypto.SecretKey;

public interface SecretKeyProvider {
    SecretKey getSecretKey(String alias, Context context);
}
