/*
 * Picks the PIN check fragment: the fingerprint variant when ProtectionSettingsActivity reports
 * fingerprint enabled for the context, otherwise the plain one.
 */
package ru.pelraro.fragments.settings.pin;

import android.content.Context;

public class PinFragmentFactory {

    public static PinBaseFragment createPinFragment(Context context) {
        return ProtectionSettingsActivity.isFingerprintEnabled(context) ?
                new FingerprintValidatePinFragment() : new ValidatePinFragment();
    }

    public static PinBaseFragment createPinFragmentWithCount(Context context, int count) {
        // The count is passed on unchanged, so either variant starts with the same number of
        // failed attempts.
        return ProtectionSettingsActivity.isFingerprintEnabled(context) ?
                FingerprintValidatePinErrorFragment.createFingerprintFragment(count) :
                ValidatePinErrorFragment.createWithEnterCount(count);
    }
}
