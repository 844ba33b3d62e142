/*
 * Stores the PIN, the encrypted timeout, the key-store strategy name and the fingerprint flag as
 * auth-token entries on every account of one account type, so that all accounts carry the same
 * settings. Writes go to each account. Reads take the first account's value and copy it onto the
 * others, so reading also keeps the accounts in step. Values are encrypted through a DataEncrypt
 * whose key store is chosen from the strategy stored at construction time. Public methods and the
 * shared read and write helpers all take one lock, and nesting is allowed because the lock is
 * reentrant.
 */
package ru.pelraro.fragments.settings.pin;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AccountManagerPinStorage")
public class AccountManagerPinStorage {
    private static final String TIMEOUT_PIN_CODE = "timeout_pin_code";
    private static final String MAIL_PIN_CODE = "mail_pin_code";
    private static final String ENABLE_FINGERPRINT_KEY = "enable_fingerprint_key";
    private final DataEncrypt encrypter;
    private final AccountManagerFacade authenticator;
    private final Context context;
    /**
     * Reentrant so that public methods can hold it while calling writeToAccounts or
     * readFromAccounts, which lock it again.
     */
    private Lock lock = new ReentrantLock();

    public AccountManagerPinStorage(Context context) {
        this.context = context;
        // Must be set before readStrategy runs below, because reading the strategy goes through
        // the accounts facade.
        this.authenticator = Authenticator.getAccountManagerFacade(this.context);

        // The strategy read here is whatever savePin stored last. With none stored, keyStoreFor
        // picks a default, so a PIN is decrypted with the same key store that encrypted it.
        encrypter = new DataEncrypt(context, "mail.ru.alias",
                DataEncrypt.keyStoreFor(readStrategy()));
    }

    public CheckPinStatus checkPin(PinCode checkPin) {
        lock.lock();
        try {
            return checkPinInternal(checkPin);
        } finally {
            lock.unlock();
        }
    }

    @NonNull
    private CheckPinStatus checkPinInternal(PinCode checkPin) {
        PinCode pinCode;
        try {
            pinCode = readPin();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return CheckPinStatus.ERROR;
        }
        // The result depends on PinCode.equals against the stored value. readPin yields null when
        // nothing is stored or decryption fails.
        return checkPin.equals(pinCode) ? CheckPinStatus.VALID : CheckPinStatus.INVALID;
    }

    public boolean savePin(PinCode pinCode) {
        lock.lock();
        try {
            // A null or empty result means encryption failed. Nothing is written then, so the old
            // PIN stays.
            String encryptedPin = encrypter.encrypt(pinCode.getPin());
            if (TextUtils.isEmpty(encryptedPin)) {
                return false;
            }
            saveEncryptedPin(encryptedPin);
            // Stored after encrypting because encrypt may have switched the key store to LEGACY.
            // The saved text is what the next instance hands to keyStoreFor.
            saveStrategy(encrypter.getKeyStrategy().toString());
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null both when no PIN is stored and when decryption yields nothing, so callers see
     * the two cases the same way.
     */
    private PinCode readPin() {
        String encryptedPin = readEncryptedPin();
        PinCode result = null;
        if (!TextUtils.isEmpty(encryptedPin)) {
            String decryptedPin = encrypter.decrypt(encryptedPin);
            if (!TextUtils.isEmpty(decryptedPin)) {
                result = new PinCode(decryptedPin);
            }
        }
        return result;
    }

    /**
     * The order of this list decides which account counts as first in readFromAccounts.
     */
    private List<Account> getAccounts() {
        return Arrays.asList(authenticator.getAccountsByType2("gmail.google.mail.app"));
    }

    private void saveEncryptedPin(String pin) {
        writeToAccounts(pin, MAIL_PIN_CODE);
    }

    private void saveStrategy(String strategy) {
        writeToAccounts(strategy, "encrypt_strategy");
    }

    /**
     * Writes the same value under key to every account. With no accounts nothing is stored. A null
     * value is passed through as is, which clearPin relies on.
     */
    private void writeToAccounts(String pin, String key) {
        lock.lock();
        try {
            for (Account account : getAccounts()) {
                authenticator.setAuthTokenForAccount(account, key, pin);
            }
        } finally {
            lock.unlock();
        }
    }

    private String readEncryptedPin() {
        return readFromAccounts(MAIL_PIN_CODE);
    }

    private String readStrategy() {
        return readFromAccounts("encrypt_strategy");
    }

    /**
     * The first account is the source of truth: its value is returned and each later account is
     * overwritten to match it. Example: with tokens "a", "b" and null on three accounts, the
     * result is "a" and the second and third accounts are set to "a". With no accounts the result
     * is null.
     */
    private String readFromAccounts(String key) {
        lock.lock();
        try {
            List<Account> accounts = getAccounts();
            String value = null;
            for (int i = 0; i < accounts.size(); i++) {
                if (i == 0) {
                    //get first data without decrypt
                    value = authenticator.peekAuthToken2(accounts.get(i), key);
                } else {
                    syncAccount(accounts.get(i), value, key);
                }
            }
            return value;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Writes currentValue, null included, only when it differs from the account's value. Two nulls
     * count as equal, so nothing is written.
     */
    private void syncAccount(Account account, String currentValue, String key) {
        String acValue = authenticator.peekAuthToken2(account, key);

        boolean different = (currentValue == null && acValue != null)
                || (currentValue != null && !currentValue.equals(acValue));

        if (different) {
            authenticator.setAuthTokenForAccount(account, key, currentValue);
        }
    }

    /**
     * Copies the four settings from one account to another as raw stored text, without decrypting,
     * and touches only the entries that differ.
     */
    public void copySettings(Account source, Account destination) {
        String accountPin = authenticator.peekAuthToken2(source, MAIL_PIN_CODE);
        String timeout = authenticator.peekAuthToken2(source, TIMEOUT_PIN_CODE);
        String encryptStrategy = authenticator.peekAuthToken2(source, "encrypt_strategy");
        String fingerprint = authenticator.peekAuthToken2(source, ENABLE_FINGERPRINT_KEY);
        syncAccount(destination, accountPin, MAIL_PIN_CODE);
        syncAccount(destination, timeout, TIMEOUT_PIN_CODE);
        syncAccount(destination, encryptStrategy, "encrypt_strategy");
        syncAccount(destination, fingerprint, ENABLE_FINGERPRINT_KEY);
    }

    public boolean hasPin() {
        // True for any stored value, even one that can no longer be decrypted.
        return readEncryptedPin() != null;
    }

    public boolean isFingerprintEnabled() {
        // Only the exact text "true" counts; null or any other value means disabled.
        return String.valueOf(true).equals(readFromAccounts(ENABLE_FINGERPRINT_KEY));
    }

    public void setFingerprintEnabled(boolean enable) {
        writeToAccounts(String.valueOf(enable), ENABLE_FINGERPRINT_KEY);
    }

    /**
     * Writes null for the PIN, timeout and strategy and "false" for fingerprint. With the strategy
     * gone, the next DataEncrypt falls back to the default key store.
     */
    public void clearPin() {
        lock.lock();
        try {
            saveEncryptedPin(null);
            writeTimeoutPin(null);
            saveStrategy(null);
            setFingerprintEnabled(false);
        } finally {
            lock.unlock();
        }
    }

    public String readTimeoutPin() {
        lock.lock();
        try {
            String timeoutString = readTimeoutRaw();
            if (TextUtils.isEmpty(timeoutString)) {
                return null;
            }
            // Returns null if decryption fails.
            return encrypter.decrypt(timeoutString);
        } finally {
            lock.unlock();
        }
    }

    private String readTimeoutRaw() {
        return readFromAccounts(TIMEOUT_PIN_CODE);
    }

    public void saveTimeoutPin(String timeout) {
        lock.lock();
        try {
            // When encryption fails, the previous timeout stays unchanged.
            String encryptedTimeout = encrypter.encrypt(timeout);
            if (!TextUtils.isEmpty(encryptedTimeout)) {
                writeTimeoutPin(encryptedTimeout);
            }
        } finally {
            lock.unlock();
        }
    }

    private void writeTimeoutPin(String timeout) {
        writeToAccounts(timeout, TIMEOUT_PIN_CODE);
    }


}
