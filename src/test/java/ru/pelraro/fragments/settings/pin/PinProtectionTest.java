package ru.pelraro.fragments.settings.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.support.v4.app.Fragment;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import gmail.google.mail.app.R;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.LocalMailServer;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.SlideStackActivity;

/**
 * J17: a PIN set from the settings (settings → protection → PIN on, typed twice) locks the app
 * when the user comes back after the lock timeout: the lock screen takes the right PIN only.
 */
@RunWith(RobolectricTestRunner.class)
public class PinProtectionTest {

    private static final int[] KEYS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    private LocalMailServer mServer;

    @Before
    public void setUp() throws Exception {
        Security.addProvider(new DeviceKeyStore());
        mServer = new LocalMailServer();
        mServer.signIn();
    }

    @After
    public void tearDown() {
        mServer.stop();
        Security.removeProvider("AndroidKeyStore");
    }

    /**
     * The device's key store, which the host has not: RSA key pairs made and kept by alias, in
     * memory, for the key the PIN is encrypted with.
     */
    public static class DeviceKeyStore extends Provider {
        static final Map<String, KeyPair> KEYS = new HashMap<String, KeyPair>();

        public DeviceKeyStore() {
            super("AndroidKeyStore", 1.0, "the device key store");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyPairGenerator.RSA", Generator.class.getName());
        }

        public static class Generator extends KeyPairGeneratorSpi {
            private String mAlias;

            @Override
            public void initialize(int keysize, SecureRandom random) {
            }

            @Override
            public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
                mAlias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
            }

            @Override
            public KeyPair generateKeyPair() {
                try {
                    KeyPair pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").generateKeyPair();
                    KEYS.put(mAlias, pair);
                    return pair;
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        public static class Store extends KeyStoreSpi {
            @Override
            public java.security.KeyStore.Entry engineGetEntry(final String alias, java.security.KeyStore.ProtectionParameter protection) {
                return !KEYS.containsKey(alias) ? null : new java.security.KeyStore.PrivateKeyEntry(KEYS.get(alias).getPrivate(),
                        new Certificate[]{new Certificate("X.509") {
                            @Override
                            public byte[] getEncoded() {
                                return new byte[0];
                            }

                            @Override
                            public void verify(PublicKey key) {
                            }

                            @Override
                            public void verify(PublicKey key, String sigProvider) {
                            }

                            @Override
                            public String toString() {
                                return alias;
                            }

                            @Override
                            public PublicKey getPublicKey() {
                                return KEYS.get(alias).getPublic();
                            }
                        }});
            }

            @Override
            public Key engineGetKey(String alias, char[] password) {
                return null;
            }

            @Override
            public Certificate[] engineGetCertificateChain(String alias) {
                return null;
            }

            @Override
            public Certificate engineGetCertificate(String alias) {
                return null;
            }

            @Override
            public Date engineGetCreationDate(String alias) {
                return null;
            }

            @Override
            public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            }

            @Override
            public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            }

            @Override
            public void engineSetCertificateEntry(String alias, Certificate cert) {
            }

            @Override
            public void engineDeleteEntry(String alias) {
                KEYS.remove(alias);
            }

            @Override
            public Enumeration<String> engineAliases() {
                return Collections.enumeration(KEYS.keySet());
            }

            @Override
            public boolean engineContainsAlias(String alias) {
                return KEYS.containsKey(alias);
            }

            @Override
            public int engineSize() {
                return KEYS.size();
            }

            @Override
            public boolean engineIsKeyEntry(String alias) {
                return KEYS.containsKey(alias);
            }

            @Override
            public boolean engineIsCertificateEntry(String alias) {
                return false;
            }

            @Override
            public String engineGetCertificateAlias(Certificate cert) {
                return null;
            }

            @Override
            public void engineStore(OutputStream stream, char[] password) {
            }

            @Override
            public void engineLoad(InputStream stream, char[] password) {
            }
        }
    }

    private static void type(final PinBaseActivity screen, String pin) throws Exception {
        final Fragment shown = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        for (char digit : pin.toCharArray()) {
            screen.findViewById(KEYS[digit - '0']).performClick();
        }
        // the PIN is checked and stored off the main thread, and the screen changes after it
        SignedIn.waitFor(() -> screen.isFinishing() || screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != shown);
    }

    @Test
    public void pinSetInSettingsLocksTheAppOnReturn() throws Exception {
        ActivityController<SlideStackActivity> main = Robolectric.buildActivity(SlideStackActivity.class).setup().pause();
        ActivityController<SettingsActivity> settingsScreen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = settingsScreen.get();
        settings.findPreference("protection").performClick(settings.getPreferenceScreen());
        ActivityController<ProtectionSettingsActivity> protectionScreen = Robolectric.buildActivity(ProtectionSettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        ProtectionSettingsActivity protection = protectionScreen.get();
        CheckBoxPreference enable = (CheckBoxPreference) protection.findPreference("app_protection_pin_enable");
        enable.getOnPreferenceChangeListener().onPreferenceChange(enable, true);
        Intent setPin = shadowOf(protection).getNextStartedActivityForResult().intent;
        ActivityController<PinChangeActivity> changeScreen = Robolectric.buildActivity(PinChangeActivity.class, setPin).setup();
        final PinChangeActivity change = changeScreen.get();
        type(change, "1907");
        type(change, "1907");
        LocalMailServer.waitFor(() -> change.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        shadowOf(protection).receiveResult(setPin, Activity.RESULT_OK, null);
        assertTrue(enable.isChecked());

        // back on the main screen, the user leaves the app, and is back after the lock timeout (a minute)
        changeScreen.pause().stop().destroy();
        protectionScreen.pause().stop().destroy();
        settingsScreen.pause().stop().destroy();
        main.resume().pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        main.restart().resume();
        Intent lock;
        do {
            lock = shadowOf(main.get()).getNextStartedActivity();
        } while (lock.getComponent() == null || !PinValidateActivity.class.getName().equals(lock.getComponent().getClassName()));

        // Back on the lock screen leaves the app: it stays locked for a return at once
        shadowOf(main.get()).receiveResult(lock, Activity.RESULT_CANCELED, null);
        main.pause().stop();
        main.restart();
        try {
            CommonDataManager.from(main.get()).checkPinAccess();
            fail("the PIN was left unanswered");
        } catch (AccessibilityException expected) {
            // the lock holds
        }

        final PinValidateActivity validate = Robolectric.buildActivity(PinValidateActivity.class, lock).setup().get();
        type(validate, "1970");
        assertFalse(validate.isFinishing());
        type(validate, "1907");
        LocalMailServer.waitFor(() -> validate.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(validate).getResultCode());
    }
}
