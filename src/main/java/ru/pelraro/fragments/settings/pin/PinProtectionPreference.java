/*
 * A settings entry for PIN protection whose title mentions fingerprint only when the fingerprint
 * permission is granted and the hardware is available. Clicking it opens the protection settings
 * directly when no PIN is set. When a PIN is set, it first asks for the PIN through
 * PinChangeActivity and reports back to the hosting activity under
 * VALIDATE_PIN_BEFORE_ENTER_SETTINGS.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import gmail.google.mail.app.R;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.RequestCode;

public class PinProtectionPreference extends Preference {

    public PinProtectionPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PinProtectionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinProtectionPreference(Context context) {
        this(context, null);
    }

    @Override
    protected void onBindView(View view) {
        // The title is recomputed on every bind, so a changed permission or fingerprint state
        // shows when the list redraws. It is set before super so the bound view picks it up.
        setTitle(getTitleResId(getContext()));
        super.onBindView(view);
    }

    /**
     * Both the permission and the hardware check must pass for the fingerprint title; failing
     * either gives the plain PIN title.
     */
    public static int getTitleResId(Context context) {
        return Permission.USE_FINGERPRINT.isGranted(context) && FingerprintHelper.isFingerprintAvailable(context) ?
                R.string.pin_protection_and_finger : R.string.pin_protection;
    }

    @Override
    protected void onClick() {
        if (ProtectionSettingsActivity.isPinEnabled(getContext())) {
            openPinChange();
        } else {
            openSettings();
        }
    }

    private void openSettings() {
        // The context is cast to Activity, so this preference must sit in a screen hosted by an
        // activity, or a ClassCastException follows.
        final Intent protectionSettings = new Intent(getContext(), ProtectionSettingsActivity.class);
        ((Activity)getContext()).startActivity(protectionSettings);
    }

    private void openPinChange() {
        final Intent intent = new Intent((Activity)getContext(), PinChangeActivity.class);
        // The validate action and the pin_protection title make PinChangeActivity open the
        // validation step under that title.
        intent.setAction("action_validate_pin");
        intent.putExtra(PinChangeActivity.EXTRA_KEY_PIN_CHANGE_TITLE, R.string.pin_protection);
        ((Activity)getContext()).startActivityForResult(intent, RequestCode.VALIDATE_PIN_BEFORE_ENTER_SETTINGS.id());
    }
}
