/*
 * Encrypts and decrypts short strings with the "DES" cipher and Base64 text, using a SecretKey
 * fetched from a SecretKeyProvider under a fixed alias. keyStoreFor turns a stored strategy name
 * into a provider. encrypt may replace the provider with LEGACY when the key can't be fetched, and
 * getKeyStrategy then reports that. Cipher failures in either direction give a null result instead
 * of an exception.
 */
package ru.pelraro.fragments.settings.pin;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.api.client.util.Charsets;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import ru.pelraro.util.Base64Util;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DataEncrypt")
public class DataEncrypt {

    private final String alias;
    /**
     * Not final because encrypt can swap it to KeyStore.LEGACY; decrypt always uses whichever
     * provider is current.
     */
    private SecretKeyProvider keyStore;
    private final Context context;

    public DataEncrypt(Context context, String alias, SecretKeyProvider keyStore) {
        this.alias = alias;
        this.keyStore = keyStore;
        this.context = context;
    }

    public static SecretKeyProvider keyStoreFor(String strategy) {
        // A non-empty name is resolved with KeyStore.valueOf. Null or empty picks PIN on API 18
        // and later, and LEGACY below that.
        return !TextUtils.isEmpty(strategy) ? KeyStore.valueOf(strategy) : (Build.VERSION.SDK_INT >= 18 ? KeyStore.PIN : KeyStore.LEGACY);
    }

    public SecretKeyProvider getKeyStrategy() {
        return keyStore;
    }

    public String encrypt(String pin) {
        String result = null;
        SecretKey secretKey;
        try {
            secretKey = keyStore.getSecretKey(alias, context);
        } catch (IllegalArgumentException | IllegalStateException | NullPointerException e) {
            // fall back to the legacy key store when the key can't be obtained
            keyStore = KeyStore.LEGACY;
            // This second call is not guarded, so a failure here reaches the caller. The switch to
            // LEGACY also stays in effect for later encrypt and decrypt calls on this instance.
            secretKey = keyStore.getSecretKey(alias, context);
        }
        if (secretKey != null) {
            try {
                Cipher cipher = Cipher.getInstance("DES");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                // pin must be non-null; it is encoded as UTF-8 before encryption.
                byte[] pinBytes = pin.getBytes(Charsets.UTF_8);
                byte[] encodedBytes = cipher.doFinal(pinBytes);
                result = new String(Base64Util.encode(encodedBytes));
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException ignore) {
            }
        }
        // Null when no key was obtained or the cipher failed, otherwise Base64 text.
        return result;
    }

    public String decrypt(String encryptedPin) {
        String result = null;
        // There is no fallback here, so an exception from the provider reaches the caller.
        SecretKey secretKey = keyStore.getSecretKey(alias, context);
        if (secretKey != null) {
            try {
                Cipher cipher = Cipher.getInstance("DES");
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
                byte[] encodedBytes = Base64Util.decode(encryptedPin);
                byte[] pinBytes = cipher.doFinal(encodedBytes);
                // Decoded as UTF-8 to match encrypt. Bad Base64 input or a wrong key ends in the
                // catch below and leaves the result null.
                result = new String(pinBytes, Charsets.UTF_8);
            } catch (IllegalBlockSizeException | InvalidKeyException | BadPaddingException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalArgumentException ignored) {
            }
        }
        return result;
    }
}
