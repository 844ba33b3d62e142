/*
 * Registration screen for a mailbox on one of the offered domains, built on the base registration
 * fragment: it adds a domain spinner, a birthday editor, a password field with show/hide toggle,
 * and a gender choice that is guessed from the first name. When the base class hands over the
 * next-button press, the account data is sent to an asynchronous email-existence check. Either an
 * "email exists" error is shown, or a confirmation activity is started with request code 211. That
 * activity's cancel result can replace the confirmation action sent on the next attempt. Several
 * steps log analytics events only while the fragment is attached.
 */
package ru.pelraro.registration.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailbox.cmd.AsyncCommand2;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.registration.request.CheckEmailCmd;
import ru.pelraro.registration.request.GetAltEmailByNameCmd;
import ru.pelraro.registration.validator.PasswordValidator;
import ru.pelraro.resources.R;
import ru.pelraro.uikit.dialog.DatePickerDialogWrapper;
import ru.pelraro.uikit.view.FontEditText;
import ru.pelraro.widget.ErrorCapable;

public class RegistrationMailRuFragment extends AbstractRegistrationFragment
{

    /**
     * Holds the chosen birth date; it starts at mMaxDate, and the date picker and date-set
     * listener also use mMaxDate as their upper bound.
     */
    private ru.pelraro.widget.DateEditor mBirthDay;
    /**
     * Upper limit for the birth date, created with the current date and time of day and moved back
     * one year in onCreateView.
     */
    private GregorianCalendar mMaxDate = new GregorianCalendar();
    private DomainsAdapter mDomainAdapter;

    private Spinner mDomains;
    /**
     * Confirmation action passed to the confirmation activity; onCreateView sets it, and a
     * cancelled confirmation may replace it in onActivityResult.
     */
    private String mCurAction;
    private RadioGroup mGender;
    private EditText mPassword;
    private ErrorCapable mViewPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View mView = super.onCreateView(inflater, container, savedInstanceState);
        mCurAction = "confirmation_code_action";

        mDomains = (Spinner) mView.findViewById(R.id.domains);
        String arr[] = getResources().getStringArray(R.array.Domains);

        // Entries come from the Domains string array; getDomain expects each entry to start with a
        // one-character prefix such as "@".
        mDomainAdapter = new DomainsAdapter(getActivity(), android.R.layout.simple_spinner_item, android.R.id.text1, arr);
        mDomainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mDomains.setAdapter(mDomainAdapter);

        mDomains.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Passes the spinner's current position to the adapter on every selection,
                // including those made in code by setDomain.
                mDomainAdapter.setSelectedItemPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        mBirthDay = (ru.pelraro.widget.DateEditor) mView.findViewById(R.id.birth);
        // Year is the largest calendar field, so rolling it back by one gives the same day and
        // time one year earlier.
        mMaxDate.roll(Calendar.YEAR, -1);
        if (mBirthDay != null) {
            mBirthDay.setOnClickListener(mOnBirthdayClick);
            // The field starts at the latest allowed date, not left empty.
            mBirthDay.setDate(mMaxDate);
        }

        CheckBox showPassword = (CheckBox) mView.findViewById(R.id.show_password);
        if (showPassword != null)
        {
            showPassword.setOnCheckedChangeListener(showPasswordListener);
        }

        mViewPassword = (ErrorCapable) mView.findViewById(R.id.reg_password);
        mPassword = (EditText) mView.findViewById(R.id.password);
        mPassword.setOnFocusChangeListener(mPasswordFocusListener);
        mPassword.addTextChangedListener(mPasswordWatcher);
        mPassword.setOnEditorActionListener(mOnEditorActionListener);

        // The validator gets the login so it can judge the password against it; the check runs
        // through the field's CheckEditTextInterface, which isAccountDataValid later queries with
        // isCheck.
        PasswordValidator passwordValidator = new PasswordValidator(getActivity());
        passwordValidator.setLogin(getLogin());
        ((CheckEditTextInterface) mPassword).setOnCheck(new UserDataCheck(passwordValidator));

        // Enter on the next_field view moves focus instead of submitting; see mOnNextKeyListener.
        mView.findViewById(R.id.next_field).setOnKeyListener(mOnNextKeyListener);
        ((EditText) mView.findViewById(R.id.text_first_name)).addTextChangedListener(mNameWatcher);

        mGender = (RadioGroup) mView.findViewById(R.id.gender_radio_group);

        RadioButton maleRadioButton = (RadioButton) mView.findViewById(R.id.gender_male);
        maleRadioButton.setButtonDrawable(VectorDrawableCompat.create(getResources(), R.drawable.btn_radio_male, null));

        RadioButton femaleRadioButton = (RadioButton) mView.findViewById(R.id.gender_female);
        femaleRadioButton.setButtonDrawable(VectorDrawableCompat.create(getResources(), R.drawable.btn_radio_female, null));

        return mView;
    }

    @Override
    protected void hideErrorContainer()
    {
        super.hideErrorContainer();
    }

    @Override
    protected void hideErrorViews()
    {
        super.hideErrorViews();
        // The base class clears its own error views; the password view's error is kept here, so it
        // is cleared here as well.
        mViewPassword.setError(false);
    }

    private View.OnClickListener mOnBirthdayClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Calendar date;

            // Opens the picker on the date currently shown, which is mMaxDate until the user picks
            // another.
            date = mBirthDay.getDate();
            showDatePickerDialog(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        }
    };

    protected void showDatePickerDialog(int year, int month, int day)
    {
        DatePickerDialogWrapper dialog = new DatePickerDialogWrapper(getActivity(), mDialogListener, year, month, day);
        // The picker cannot scroll past mMaxDate; onDateSet still checks the result.
        dialog.getDatePicker().setMaxDate(mMaxDate.getTimeInMillis());
        // The wrapper is its own click listener for both buttons, so it decides when onDateSet is
        // reported.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok), dialog);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), dialog);
        dialog.show();
    }

    DatePickerDialogWrapper.DateSetListener mDialogListener = new DatePickerDialogWrapper.DateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            // The new calendar is at midnight while mMaxDate keeps the time it was created with,
            // so picking exactly the max day is still before it and is accepted.
            GregorianCalendar cal = new GregorianCalendar(year, month, day);
            if (cal.before(mMaxDate))
            {
                mBirthDay.setDate(cal);
            }
            else
            {
                // A date at or after mMaxDate leaves the current birthday unchanged.
                Toast.makeText(getActivity(), R.string.rf_birthdate_not_valid, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected String getDomain()
    {
        // Strips the leading "@": "@pelraro.ru" becomes "pelraro.ru".
        String domain = mDomainAdapter.getItem(mDomains.getSelectedItemPosition());
        return domain.substring(1, domain.length());
    }

    @Override
    protected void onEmailSuggestClicked(final String email)
    {
        super.onEmailSuggestClicked(email);
        setDomain("@" + email.split("@")[1]);
        if (mPassword != null)
        {
            // Focus moves on to the password once a suggested address fills in the login and
            // domain.
            mPassword.requestFocus();
        }
    }

    protected void setDomain(final String domain)
    {
        // Comparison is exact and case-sensitive; with no match the spinner keeps its selection,
        // and if several entries match, the last one wins because the loop does not stop.
        for (int i = 0; i < mDomainAdapter.getCount(); i++)
        {
            if (domain.equals(mDomainAdapter.getItem(i)))
            {
                mDomains.setSelection(i);
            }
        }
    }

    @Override
    protected boolean isAccountDataValid()
    {
        // The base result is kept, and the password result is added to it, so any failure in
        // either makes the whole check false.
        boolean isDataValid = super.isAccountDataValid();
        if (((CheckEditTextInterface) mPassword).isCheck())
        {
            mViewPassword.setError(false);
        }
        else
        {
            passwordValidatorFailed();
            isDataValid = false;
        }
        return isDataValid;
    }

    @Analytics
    private void passwordValidatorFailed()
    {
        mViewPassword.setError(true);
        ContextWrapper context;
        // An analytics event needs an attached activity; when detached, a NullContextWrapper
        // stands in and the instanceof test below skips logging.
        if (isAdded())
        {
            context = getActivity();
        } else
        {
            context = new NullContextWrapper();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Error", String.valueOf("password_local_validator_failed"));
        if (!(context instanceof NullContextWrapper))
        {
            AnalyticsHolder.getLogger(context).logEvent("Registration_Error", params);
        }
    }

    @Override
    protected Calendar getBirthday()
    {
        return mBirthDay.getDate();
    }

    @Override
    protected String getPassword()
    {
        return mPassword.getText().toString();
    }

    @Override
    protected AccountData.Sex getSex()
    {
        // Any id other than the male button, including -1 when nothing is checked, maps to WOMAN.
        return mGender.getCheckedRadioButtonId() == R.id.gender_male ? AccountData.Sex.MAN : AccountData.Sex.WOMAN;
    }

    // Preselects the gender when the typed first name is found in the known name lists
    private void setSexByName(String firstName)
    {
        // Single letters are skipped; a match in the male list wins over the female list, and no
        // match keeps the current choice, so the user's manual pick is only changed by a
        // recognised name.
        if (firstName.length() >= 2)
        {
            String[] maleNames = getResources().getStringArray(R.array.ReformaMaleNames);
            String[] femaleNames = getResources().getStringArray(R.array.ReformaFemaleNames);

            if (containsName(maleNames, firstName))
            {
                ((RadioButton) mGender.findViewById(R.id.gender_male)).setChecked(true);
            }
            else if (containsName(femaleNames, firstName))
            {
                ((RadioButton) mGender.findViewById(R.id.gender_female)).setChecked(true);
            }
        }
    }

    private boolean containsName(String[] array, String name)
    {
        // Both sides are lowered with the default locale, so "Ivan" and "ivan" match; the whole
        // name must match, not a prefix.
        String nameLC = name.toLowerCase();

        boolean result = false;
        for (String arrayName : array)
        {
            if (arrayName.toLowerCase().equals(nameLC))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    private View.OnFocusChangeListener mPasswordFocusListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View view, boolean isFocused)
        {
            if (isFocused)
            {
                // Gaining focus on the password asks the base class for email suggestions and
                // clears old errors, so errors from a previous attempt vanish when the user
                // returns to the field.
                RegistrationMailRuFragment.this.getEmailSuggests();
                hideErrorContainer();
                mViewPassword.setError(false);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener showPasswordListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        @Analytics
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // The view is looked up again by id instead of using mPassword, and is used as the
            // FontEditText type.
            FontEditText passwordView = (FontEditText) getView().findViewById(R.id.password);

            // Changing the transformation method can move the cursor, so its start is saved first
            // and restored after; checked means no transformation, so the password is shown in
            // plain text.
            int selectionStart = passwordView.getSelectionStart();
            passwordView.setTransformationMethod(isChecked ? null : new PasswordTransformationMethod());
            passwordView.setSelection(selectionStart);
            passwordView.refresh();
            ContextWrapper context;
            if (isAdded())
            {
                context = getActivity();
            } else
            {
                context = new NullContextWrapper();
            }
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Action", String.valueOf("View_Password"));
            params.put("State", String.valueOf(isChecked));
            if (!(context instanceof NullContextWrapper))
            {
                AnalyticsHolder.getLogger(context).logEvent("Registration_Action", params);
            }
        }
    };

    @Override
    protected void processPasswordError(ErrorValue errorStatus)
    {
        // The error text is built from the password field's hint, so the message names the field
        // as the user sees it.
        addError(getErrorMessage(mViewPassword.getHintText(), errorStatus));
        mViewPassword.setError(true);
    }

    View.OnKeyListener mOnNextKeyListener = new View.OnKeyListener()
    {
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            // Only the key-down of Enter is handled; every other key and the key-up are left to
            // the view.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER))
            {
                final int nextFocusDownId = v.getNextFocusDownId();
                if (nextFocusDownId != View.NO_ID)
                {
                    final View nextView = getView().findViewById(nextFocusDownId);
                    if (nextView != null)
                    {
                        // Focus is requested in a posted runnable, so it runs after the current
                        // key event has been handled.
                        nextView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                nextView.requestFocus();
                            }
                        });
                    }
                }
                // Enter is consumed even when there is no next view, so it never reaches the field
                // itself.
                return true;
            }

            return false;
        }
    };

    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener()
    {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // IME_NULL covers Enter from a hardware keyboard, so Enter, Done and Next on the
            // password field all act like the next button.
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT)
            {
                onNextButtonClicked();
                return true;
            }

            return false;
        }
    };

    private TextWatcher mPasswordWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Any password edit clears the shared error container; the field's own error mark is
            // cleared on focus instead.
            hideErrorContainer();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    private TextWatcher mNameWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            setSexByName(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 211 is the request code used in startConfirmationActivity.
        if (requestCode == 211)
        {
            // Only a cancel that carries data can change the action; any other result leaves
            // mCurAction as it was.
            if (resultCode == Activity.RESULT_CANCELED && data != null)
            {
                mCurAction = data.getStringExtra("confirmation_action");
            }
        }
    }

    @Override
    protected void processNextButtonClicked()
    {
        // Progress is stopped only in the completion callback, and only while the fragment is
        // attached.
        startProgress();

        CheckEmailCmd.Params params = new CheckEmailCmd.Params(getAccountData());
        @SuppressWarnings("unchecked")
        final CheckEmailCmd cmd = new CheckEmailCmd(getActivity(), params);
        new AsyncCommand2(cmd)
        {
            @Override
            protected void onAsyncCommandCompleted()
            {
                if (!RegistrationMailRuFragment.this.isAdded())
                {
                    return;
                }
                RegistrationMailRuFragment.this.stopProgress();
                // The OK status data is read as a GetAltEmailByNameCmd.Result; a status that is
                // not OK falls through to the confirmation step just like an email that does not
                // exist.
                CommandStatus status = (CommandStatus) cmd.getResult();
                if (status instanceof CommandStatus.OK
                        && ((GetAltEmailByNameCmd.Result) status.getData()).isEmailExist())
                {
                    RegistrationMailRuFragment.this.setEmailExistsError(RegistrationMailRuFragment.this.getString(R.string.rf_alternative_email_exists));
                }
                else
                {
                    startConfirmationActivity();
                }
            }
        }.execute();
    }

    @Analytics
    private void startConfirmationActivity()
    {
        // The action comes from a string resource and the package is set to the app's own, so only
        // an activity inside this app can receive the intent.
        Intent intent = new Intent(getString(R.string.mailcab_confirm_activity_action));
        intent.setPackage(getActivity().getPackageName());
        intent.putExtra("confirmation_action", mCurAction);
        // The account authenticator response from the hosting activity's intent is forwarded, so
        // the confirmation step can answer the account request; the base class then adds its own
        // extras.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, (Parcelable) getActivity()
                .getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
        putExtrasInConfirmationIntent(intent);
        startActivityForResult(intent, 211);
        ContextWrapper context;
        if (isAdded())
        {
            context = getActivity();
        } else
        {
            context = new NullContextWrapper();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("SignUp"));
        if (!(context instanceof NullContextWrapper))
        {
            AnalyticsHolder.getLogger(context).logEvent("Registration_Action", params);
        }
    }
}
