/*
 * Hosts the set-PIN and validate-PIN flows under a toolbar, picking the first fragment from the
 * intent action. action_set_pin shows SetPinFragment. action_validate_pin shows the lockout
 * fragment while its timer runs, or else the fragment from PinFragmentFactory. Any other action
 * adds no fragment. An optional title resource arrives in EXTRA_KEY_PIN_CHANGE_TITLE, and a
 * successful VALIDATE_PIN result closes the screen.
 */
package ru.pelraro.fragments.settings.pin;

import android.content.Intent;
import android.os.Bundle;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.utils.ActivityFinishClickListener;
import ru.pelraro.ui.CustomToolbar;
import ru.pelraro.ui.RequestCode;

public class PinChangeActivity extends PinBaseActivity {
    public static final String EXTRA_KEY_PIN_CHANGE_TITLE = "pin_change_extra_key_title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_change);
        CustomToolbar toolbar = (CustomToolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new ActivityFinishClickListener(this));
        // -100 marks an absent extra, and then the layout's own title stays.
        final int titleResId = getIntent().getIntExtra(EXTRA_KEY_PIN_CHANGE_TITLE, -100);
        if (titleResId != -100) {
            toolbar.setTitle(getString(titleResId));
        }
        // After recreation the fragment manager restores the fragment added earlier, so adding
        // again would stack a second one.
        if (savedInstanceState == null) {
            final String action = getIntent().getAction();
            if ("action_set_pin".equals(action)) {
                addFragment(R.id.fragment_container, new SetPinFragment());
            } else if ("action_validate_pin".equals(action)) {
                if (ValidatePinOverflowErrorFragment.isTimerRunning(this, getTagName())) {
                    addFragment(R.id.fragment_container, ValidatePinOverflowErrorFragment.newInstance());
                } else {
                    addFragment(R.id.fragment_container, PinFragmentFactory.createPinFragment(this));
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyOrientationSetting();
    }

    @Override
    public String getTagName() {
        // Key passed to isTimerRunning for the lockout timer. It differs from the one
        // PinValidateActivity uses.
        return "pin_lock_time_change";
    }

    @Override
    public void onReset() {
        // need override stub
    }

    @Override
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // A successful VALIDATE_PIN result closes this screen; every other result goes to the base
        // handling.
        if (requestCode == RequestCode.VALIDATE_PIN && resultCode == RESULT_OK) {
            finish();
        } else {
            super.onRequestResult(requestCode, resultCode, data);
        }
    }
}
