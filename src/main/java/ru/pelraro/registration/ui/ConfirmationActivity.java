/*
 * Hosts the two confirmation screens, a code-entry fragment and a question fragment, in one
 * container and swaps between them. The confirmation_action extra of the launching intent picks
 * the first screen, and the fragments can switch screens later through ConfirmSwitcherInterface.
 * Each switch reuses a lazily created fragment instance and hides the soft keyboard before
 * replacing the container content.
 */
package ru.pelraro.registration.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ru.pelraro.resources.R;

public abstract class ConfirmationActivity extends BaseRegistrationConfirmActivity implements ConfirmSwitcherInterface {
    private Fragment mPhone;
    private Fragment mQuestion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_phone_confirme_code_activity);
        initActionBar();
        initFragments();
    }

    /**
     * Only the exact value confirmation_code_action selects the code screen, and any other value
     * selects the question screen; with no intent the code screen is shown.
     */
    private void initFragments() {
        if (getIntent() != null) {
            final String fragmentToShow = getIntent().getStringExtra("confirmation_action");
            if (fragmentToShow.equals("confirmation_code_action")) {
                switchToCodeFragment();
            } else {
                switchToQuestionFragment();
            }
        } else {
            switchToCodeFragment();
        }
    }

    @Override
    public void switchToCodeFragment() {
        // Created once and reused, so switching back and forth keeps the same fragment object
        // rather than building a new one each time.
        if (mPhone == null) {
            mPhone = new ConfirmationCodeFragment();
        }

        // Closing the keyboard first keeps one opened for the outgoing fragment's field from
        // staying up over the new screen.
        hideKeyboard();

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.my_fragment_container, mPhone);
        transaction.commit();
    }

    @Override
    public void switchToQuestionFragment() {
        if (mQuestion == null) {
            mQuestion = new ConfirmationQuestionFragment();
        }

        hideKeyboard();

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.my_fragment_container, mQuestion);
        transaction.commit();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
       // The window token comes from the focused view; when nothing has focus, no keyboard is
       // hidden.
       View focus = getCurrentFocus();
        if(focus != null){
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
