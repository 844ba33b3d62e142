/*
 * Supplies DES secret keys through two strategies behind SecretKeyProvider. PIN keeps an RSA key
 * pair under the given alias in the Android key store and creates it on first use. It derives a
 * DES key from the stored private key entry, and its remove deletes that alias. LEGACY builds its
 * DES key in memory from fixed bytes and keeps nothing, so its remove does nothing. Both return
 * null instead of throwing when the key cannot be produced.
 */
package ru.pelraro.fragments.settings.pin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.support.annotation.Nullable;

import com.google.api.client.util.Charsets;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.security.auth.x500.X500Principal;

public enum KeyStore implements SecretKeyProvider {
    PIN {
        // The same provider name is used both to open the store and to generate the pair, so the
        // generated key lands in the store that getKeyEntry reads.
        public static final String ANDROID_KEY_STORE = "AndroidKeyStore";

        @Override
        @Nullable
        public SecretKey getSecretKey(String keyStore, Context context) {
            final java.security.KeyStore.Entry keyEntry = getKeyEntry(context, keyStore);
            final SecretKey key;
            // A null entry, which is what any failure in getKeyEntry gives, or an entry of another
            // type also yields a null key.
            if (!(keyEntry instanceof java.security.KeyStore.PrivateKeyEntry)) {
                key = null;
            } else {
                final PrivateKey privateKey = ((java.security.KeyStore.PrivateKeyEntry) keyEntry).getPrivateKey();
                // The key material is the UTF-8 text form of the private key object. DESKeySpec
                // reads only its first 8 bytes and throws InvalidKeyException for shorter input,
                // which the catch below turns into null.
                final byte[] keyBytes = privateKey.toString().getBytes(Charsets.UTF_8);
                try {
                    key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes));
                } catch (InvalidKeySpecException | NoSuchAlgorithmException | InvalidKeyException e) {
                    return null;
                }
            }
            return key;
        }

        @Nullable
        private java.security.KeyStore.Entry getKeyEntry(Context context, String keyStore) {
            // Stays null when any step below throws. Every checked failure is swallowed, so
            // callers only ever see a null result.
            java.security.KeyStore.Entry entry = null;
            try {
                java.security.KeyStore store = java.security.KeyStore.getInstance(ANDROID_KEY_STORE);
                // The Android key store must be loaded, here with a null parameter, before aliases
                // can be queried.
                store.load(null);
                // Lazy creation: the first call for an alias generates the pair, and later calls
                // reuse the stored one.
                if (!store.containsAlias(keyStore)) {
                    createKey(context, keyStore);
                }
                // The entry is read after createKey, so a newly generated pair is returned in the
                // same call.
                entry = store.getEntry(keyStore, null);
            } catch (IOException
                    | CertificateException
                    | NoSuchAlgorithmException
                    | UnrecoverableEntryException
                    | InvalidAlgorithmParameterException
                    | NoSuchProviderException
                    | KeyStoreException e) {
                // NOP
            }
            return entry;
        }

        @SuppressLint("NewApi")
        AlgorithmParameterSpec getAlgorithmParameterSpec(Context context, String keyStore) {
            Calendar start = Calendar.getInstance();
            Date startDate = start.getTime();
            // The validity window runs from now to 999 years ahead, with a fixed serial number of
            // 1 and a fixed subject, for the self-signed certificate of the pair.
            start.add(Calendar.YEAR, 999);
            Date endDate = start.getTime();
            return new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(keyStore)
                    .setStartDate(startDate)
                    .setEndDate(endDate)
                    .setSerialNumber(BigInteger.valueOf(1))
                    .setSubject(new X500Principal("CN=ru.pelraro.pin")).build();
        }

        /**
         * Create key in system {@link java.security.KeyStore}
         */
        private void createKey(Context context, String keyStore) throws
                NoSuchAlgorithmException,
                NoSuchProviderException,
                InvalidAlgorithmParameterException {
            // Generating through the AndroidKeyStore provider stores the pair under the spec's
            // alias as a side effect, so the returned KeyPair is not kept.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
            generator.initialize(getAlgorithmParameterSpec(context, keyStore));
            generator.generateKeyPair();
        }

        // An absent alias is skipped. Errors are only printed, so the caller cannot tell whether
        // the entry was removed.
        public void remove(String keyStore) {
            try {
                final java.security.KeyStore androidKeyStore = java.security.KeyStore.getInstance(ANDROID_KEY_STORE);
                androidKeyStore.load(null);
                if (androidKeyStore.containsAlias(keyStore)) {
                    androidKeyStore.deleteEntry(keyStore);
                }
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    },
    /**
     * Keeps no state and no key store entry; getSecretKey ignores both the alias and the context.
     */
    LEGACY {
        @Override
        public SecretKey getSecretKey(String keyStore, Context context) {
            SecretKeyFactory keyFactory;
            try {
                keyFactory = SecretKeyFactory.getInstance("DES");
                // placeholder key bytes
                return keyFactory.generateSecret(new DESKeySpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0}));
            } catch (InvalidKeySpecException | InvalidKeyException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Nothing to do here since {@link KeyStore#LEGACY} stores only
         * key within this method, not in system {@link java.security.KeyStore}
         */
        public void remove(String keyStore) {
        }
    }
}
