/*
 * Base fragment for a registration form with first-name, surname and e-mail fields, an agreement
 * checkbox and a Next button. onCreateView inflates the layout and attaches validators, text
 * watchers and focus listeners. Next runs the local validators, checks the network and then hands
 * off to the subclass through processNextButtonClicked. Focusing the e-mail field starts an
 * asynchronous server request whose result feeds a suggestion dropdown or an "already exists"
 * error. A result from the confirmation screen either finishes the host activity or restores the
 * account data and maps server errors onto fields. The error container, mAccountData and
 * mIsEmailExist are shared by all of these paths.
 */
package ru.pelraro.registration.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.connectivity.DeviceUtils;
import ru.pelraro.mailbox.cmd.AsyncCommand2;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.registration.R;
import ru.pelraro.registration.request.CheckEmailCmd;
import ru.pelraro.registration.request.GetAltEmailByNameCmd;
import ru.pelraro.registration.validator.AbstractUserDataCheck;
import ru.pelraro.registration.validator.EmailValidator;
import ru.pelraro.registration.validator.NameValidator;
import ru.pelraro.registration.validator.SurnameValidator;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.uikit.dialog.ProgressDialogHelper;
import ru.pelraro.util.log.Log;
import ru.pelraro.widget.ErrorCapable;
import ru.pelraro.widget.ErrorsContainer;
import ru.pelraro.widget.SafeLinkMovementMethod;

public abstract class AbstractRegistrationFragment extends Fragment {

    /**
     * onActivityResult reacts only to results that carry this request code.
     */
    public static final int REQUEST_CONFIRM = 211;

    /**
     * Intent extra keys read back from a cancelled confirmation result: the list of ErrorValue and
     * the serialized AccountData.
     */
    public static final String ERRORS_LIST = "errors_list";

    public static final String ACCOUNT_DATA = "account_data";

    public static final String CONFIRMATION_ACTION = "confirmation_action";

    /**
     * Most suggestions listed before a trailing "more" row is added; with five alternatives, three
     * are shown plus the extra row.
     */
    private static final int SHOW_EMAILS = 3;

    /**
     * Error key matched by showErrorExistEmail, whereas processError matches the keys "login" and
     * "email".
     */
    public static final String E_MAIL = "e-mail";
    private static final Log LOG = Log.getLog(AbstractRegistrationFragment.class);
    private ScrollView mScrollView;

    private ProgressDialogHelper mRequestDialog;

    private EditText mFirstNameEditText;

    private EditText mSecondNameEditText;

    private AutoCompleteTextView mEmailTextView;

    private ErrorsContainer mErrors;

    private CheckBox mUserAgreementCheckBox;

    private Button mNextButton;

    /**
     * These check references are the same view objects as the EditTexts, cast to the check
     * interface; isCheck runs the validator attached in initUIListeners.
     */
    private CheckEditTextInterface mFirstNameCheck;

    private CheckEditTextInterface mSecondNameCheck;

    private CheckEditTextInterface mEmailCheck;

    /**
     * Views that show a field's error state; for the two names they come from overridable getters,
     * for e-mail it is the text view itself.
     */
    private ErrorCapable mFirstNameRegView;
    private ErrorCapable mSecondNameRegView;
    private ErrorCapable mEmailRegView;

    /**
     * Cached account data, replaced before each server request, restored from a cancelled
     * confirmation, and updated in place by getAccountData.
     */
    private AccountData mAccountData;
    /**
     * True after the server reported the entered address as taken; any edit of the e-mail text
     * resets it to false.
     */
    private boolean mIsEmailExist = false;

    /**
     * Any edit to the e-mail text makes an earlier "already exists" result stale, so the flag is
     * reset and the shown messages are cleared.
     */
    private TextWatcher mEmailWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setEmailExists(false);
            hideErrorContainer();
        }
    };

    protected void setEmailExists(boolean b) {
        mIsEmailExist = b;
    }

    /**
     * Editing either name clears the message container but leaves each field's highlight as it
     * was.
     */
    private TextWatcher mNamesWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            hideErrorContainer();
        }
    };

    private View.OnClickListener mOnClickNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onNextButtonClicked();
        }
    };

    /**
     * With the agreement unchecked the form is only scrolled to its bottom and nothing is
     * validated or sent.
     */
    protected void onNextButtonClicked() {
        if (mUserAgreementCheckBox.isChecked()) {
            startRegConfirmActivity();
        } else {
            mScrollView.scrollTo(0, mScrollView.getBottom());
        }
    }

    /**
     * Default has no password; subclasses with a password field override this, and the value goes
     * into AccountData.
     */
    protected String getPassword () {
        return null;
    }

    /**
     * Keeps the Next button enabled only while the agreement box is checked.
     */
    private CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mNextButton.setEnabled(isChecked);
        }
    };

    /**
     * Gaining focus on an enabled e-mail field starts a suggestion request; gaining focus in any
     * state clears the e-mail highlight and the message list.
     */
    private View.OnFocusChangeListener mFocusEmailChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus && v.isEnabled()) {
                getEmailSuggests();
            }
            if (hasFocus) {
                mEmailRegView.setError(false);
                hideErrorContainer();
            }
        }
    };

    /**
     * Inflates the form without a parent, gives the agreement checkbox vector drawables for its
     * checked and unchecked states, and caches every view that later code uses.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View regView = inflater.inflate(R.layout.registration, null);
        CheckBox checkBox = (CheckBox) regView.findViewById(R.id.checkbox_reg_agreement);
        if (null != checkBox) {
            StateListDrawable checkBoxDrawable = new StateListDrawable();
            // A negated state attribute matches when the view is not in that state, so the second
            // entry is used for the unchecked box.
            checkBoxDrawable.addState(new int[]{android.R.attr.state_checked}, VectorDrawableCompat.create(getResources(), R.drawable.checkbox_checked, null));
            checkBoxDrawable.addState(new int[]{-android.R.attr.state_checked}, VectorDrawableCompat.create(getResources(), R.drawable.registration_checkbox_unchecked, null));
            checkBox.setButtonDrawable(checkBoxDrawable);
        }
        mFirstNameRegView = getFirstNameRegView(regView);
        mFirstNameEditText = (EditText) regView.findViewById(R.id.text_first_name);
        mFirstNameCheck = (CheckEditTextInterface) regView.findViewById(R.id.text_first_name);
        mSecondNameRegView = getSurNameRegView(regView);
        mSecondNameEditText = (EditText) regView.findViewById(R.id.text_second_name);
        mSecondNameCheck = (CheckEditTextInterface) regView.findViewById(R.id.text_second_name);
        mEmailTextView = (AutoCompleteTextView) regView.findViewById(R.id.text_login);
        // The login view is referenced three ways: as an auto-complete field, as an error display
        // and as a validation check.
        mEmailRegView = (ErrorCapable) regView.findViewById(R.id.text_login);
        mEmailCheck = (CheckEditTextInterface) regView.findViewById(R.id.text_login);
        mErrors = (ErrorsContainer) regView.findViewById(R.id.errors_container);
        mScrollView = (ScrollView) regView.findViewById(R.id.reg_scroll);
        mUserAgreementCheckBox = (CheckBox) regView.findViewById(R.id.reg_checkbox_for_rules);
        TextView agreementTextView = (TextView) regView.findViewById(R.id.reg_agreement_textView);
        // The agreement text is HTML built from a string resource formatted with the service name;
        // the movement method makes its links clickable.
        agreementTextView.setMovementMethod(SafeLinkMovementMethod.getInstance());
        agreementTextView.setText(Html.fromHtml(getResources().getString(R.string.rules_of_service, getString(R.string.mailru))));
        mNextButton = (Button) regView.findViewById(R.id.button_reg_next);
        // Must run after every field above is assigned, because the listener setup dereferences
        // all of them.
        initUIListeners();
        return regView;
    }

    /**
     * Overridable hooks that choose which view displays the error state for each name field.
     */
    protected ErrorCapable getSurNameRegView(View regView) {
        return (ErrorCapable) regView.findViewById(R.id.reg_sur_name_container);
    }

    protected ErrorCapable getFirstNameRegView(View regView) {
        return (ErrorCapable) regView.findViewById(R.id.reg_name_container);
    }

    /**
     * Each field gets a watcher and a validator-backed check; e-mail also gets the focus listener
     * that triggers server suggestions.
     */
    private void initUIListeners() {
        mFirstNameEditText.addTextChangedListener(mNamesWatcher);
        mFirstNameCheck.setOnCheck(new UserDataCheck(new NameValidator(getActivity())));
        mSecondNameEditText.addTextChangedListener(mNamesWatcher);
        mSecondNameCheck.setOnCheck(new UserDataCheck(new SurnameValidator(getActivity())));
        mEmailTextView.addTextChangedListener(mEmailWatcher);
        mEmailTextView.setOnFocusChangeListener(mFocusEmailChange);
        mEmailCheck.setOnCheck(new UserDataCheck(new EmailValidator(getActivity())));
        mUserAgreementCheckBox.setOnCheckedChangeListener(mCheckListener);
        mNextButton.setOnClickListener(mOnClickNext);
        initFocusListeners();
    }

    /**
     * Protected so subclasses can replace or extend focus handling; each name field clears its own
     * highlight on focus.
     */
    protected void initFocusListeners() {
        ErrorViewHolder nameErrorViewHolder = new ErrorViewHolder(mFirstNameRegView);
        ErrorViewHolder surNameErrorViewHolder = new ErrorViewHolder(mSecondNameRegView);
        mFirstNameEditText.setOnFocusChangeListener(nameErrorViewHolder);
        mSecondNameEditText.setOnFocusChangeListener(surNameErrorViewHolder);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CONFIRM) {
            if (resultCode == Activity.RESULT_OK) {
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    // Replaces the cached data with the copy returned by the confirmation screen,
                    // so later getAccountData calls update that object.
                    mAccountData = (AccountData) data.getSerializableExtra(AbstractRegistrationFragment.ACCOUNT_DATA);
                    ArrayList<ErrorValue> errors = (ArrayList<ErrorValue>) data.getSerializableExtra(AbstractRegistrationFragment.ERRORS_LIST);
                    if (errors != null) {
                        showResErrors(errors);
                    }
                }
            }
        }
    }

    /**
     * Clears all messages and highlights first, so only the new errors stay visible; an empty list
     * leaves the form cleared with the container not shown.
     */
    public void showResErrors(List<ErrorValue> errors) {
        hideErrorContainer();
        hideErrorViews();
        for (int i = 0; i < errors.size(); i++) {
            processError(errors.get(i));
        }
        if (!errors.isEmpty()) {
            showErrors();
        }
    }

    /**
     * Maps one server error onto the form. REACHED_ACCOUNTS on "auth_token" is checked first;
     * "domain" only highlights the e-mail field without a message; an INVALID "name.first" yields
     * the status text, the field's hint and the closing text; unknown keys fall back to the status
     * message alone. The error is then logged to analytics, but only while the fragment is
     * attached.
     */
    @Analytics
    protected void processError(ErrorValue error) {
        if (error.getErr().equals(ErrorStatus.REACHED_ACCOUNTS) && error.getKey().equals("auth_token")) {
            addError(getString(R.string.registration_device_reached_limit_of_children));
        } else if (error.getKey().equals("login") || error.getKey().equals("email")) {
            addError(getErrorMessage("e-mail", error));
            mEmailRegView.setError(true);
        } else if (error.getKey().equals("domain")) {
            mEmailRegView.setError(true);
        } else if (error.getKey().equals("name.first")) {
            addError(getErrorMessage(mFirstNameRegView.getHintText(), error));
            mFirstNameRegView.setError(true);
        } else if (error.getKey().equals("name.last")) {
            addError(getErrorMessage(mSecondNameRegView.getHintText(), error));
            mSecondNameRegView.setError(true);
        } else if (error.getKey().equals("password")) {
            processPasswordError(error);
        } else {
            addError(getString(error.getErr().getErrorMsg()));
        }
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Error", String.valueOf(error));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Registration_Error", map);
        }
    }

    /**
     * True for the keys that have a field-specific branch in processError; "auth_token" is not
     * among them.
     */
    public static boolean canProcessError(ErrorValue error)
    {
        return error.getKey().equals("login") || error.getKey().equals("email") || error.getKey().equals("domain") ||
                error.getKey().equals("name.first") || error.getKey().equals("name.last") || error.getKey().equals("password");
    }

    /**
     * Hook for subclasses that have a password field; the base form ignores password errors.
     */
    protected void processPasswordError(ErrorValue error) {

    }

    protected void hideErrorContainer() {
        mErrors.clearErrors();
    }

    protected void hideErrorViews() {
        mFirstNameRegView.setError(false);
        mSecondNameRegView.setError(false);
        mEmailRegView.setError(false);
    }

    /**
     * Only INVALID gets the field name appended: for INVALID on the first name the result is
     * "<invalid text> <hint> <invalid-end text>"; any other status returns just its own message.
     */
    protected String getErrorMessage(String message, ErrorValue error) {
        // message may be name, last name, e-mail
        StringBuffer errorMessage = new StringBuffer();
        errorMessage.append(getString(error.getErr().getErrorMsg()));
        if (error.getErr() == ErrorStatus.INVALID) {
            errorMessage.append(" ").append(message);
            errorMessage.append(" ").append(getString(ErrorStatus.INVALID_END.getErrorMsg()));
        }
        return errorMessage.toString();
    }


    /**
     * All three checks always run, not stopping at the first failure, so every bad field is
     * highlighted in one pass; the checks can add messages through UserDataCheck.addError.
     */
    protected boolean isAccountDataValid() {
        boolean isAllDataValid = true;
        hideErrorContainer();
        hideErrorViews();

        if (mFirstNameCheck.isCheck()) {
            mFirstNameRegView.setError(false);
        } else {
            firstNameValidatorFailed();
            isAllDataValid = false;
        }

        if (mSecondNameCheck.isCheck()) {
            mSecondNameRegView.setError(false);
        } else {
            secondNameValidatorFailed();
            isAllDataValid = false;
        }

        if (mEmailCheck.isCheck()) {
            mEmailRegView.setError(false);
        } else {
            emailValidatorFailed();
            isAllDataValid = false;
        }

        // A known-taken address adds a message but does not make the result false.
        if (mIsEmailExist) {
            mErrors.addError(getString(R.string.error_email_already_exists));
        }
        return isAllDataValid;
    }

    /**
     * Each local validator failure highlights its field and logs a distinct analytics event,
     * skipped when the fragment is detached.
     */
    @Analytics
    private void firstNameValidatorFailed () {
        mFirstNameRegView.setError(true);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Error", String.valueOf("first_name_local_validator_failed"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Registration_Error", map);
        }
    }

    @Analytics
    private void secondNameValidatorFailed () {
        mSecondNameRegView.setError(true);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Error", String.valueOf("second_name_local_validator_failed"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Registration_Error", map);
        }
    }

    @Analytics
    private void emailValidatorFailed () {
        mEmailRegView.setError(true);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Error", String.valueOf("email_local_validator_failed"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Registration_Error", map);
        }
    }

    /**
     * Only queues a message; showErrors must be called to display the container.
     */
    protected void addError(String error) {
        mErrors.addError(error);
    }

    protected void showErrors() {
        mErrors.showErrors();
        // An empty Rect asks the scroll view to bring the container's top-left corner on screen;
        // false lets the scroll animate.
        mScrollView.requestChildRectangleOnScreen((View) mErrors, new Rect(), false);
    }

    protected ErrorsContainer getErrors() {
        return mErrors;
    }

    /**
     * Order: local validation, then the network check, then the subclass hook; on failure the
     * queued messages are displayed.
     */
    private void startRegConfirmActivity() {
        if (isAccountDataValid()) {
            hideErrorContainer();
            if (DeviceUtils.isNetworkAvailable(getActivity())) {
                processNextButtonClicked();
            } else {
                Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
            }
        } else {
            showErrors();
        }
    }

    /**
     * Subclass step that runs once validation passed and the network is available.
     */
    protected abstract void processNextButtonClicked();

    /**
     * Builds the data object on first use; later calls overwrite its fields from the current
     * inputs and return the same instance.
     */
    public AccountData getAccountData() {
        if (null == mAccountData) {
            mAccountData = new AccountData(getUserName(),
                    getSurName(),
                    getBirthday(),
                    getSex(),
                    getLogin(),
                    getDomain(),
                    getPassword());
        } else {
            mAccountData.setAccountData(getUserName(),
                    getSurName(),
                    getBirthday(),
                    getSex(),
                    getLogin(),
                    getDomain(),
                    getPassword());
        }
        return mAccountData;
    }

    protected void putExtrasInConfirmationIntent(Intent intent) {
        intent.putExtra(ACCOUNT_DATA, getAccountData());
    }

    private String getUserName() {
        return mFirstNameEditText.getText().toString();
    }

    private String getSurName() {
        return mSecondNameEditText.getText().toString();
    }

    protected Calendar getBirthday() {
        return null;
    }

    protected AccountData.Sex getSex() {
        return null;
    }

    /**
     * Login is taken from the e-mail field, lowercased, and cannot be overridden.
     */
    protected final String getLogin() {
        return mEmailTextView.getText().toString().toLowerCase();
    }

    /**
     * Domain supplied by the subclass; it goes into AccountData and is compared with the domain
     * returned by the server.
     */
    protected abstract String getDomain();

    /**
     * Runs only when the e-mail passes local validation. The callback does nothing once the
     * fragment is detached or its activity is finishing.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void requestAlternativeEmails() {
        hideErrorContainer();
        if (mEmailCheck.isCheck() && !mFirstNameEditText.getText().equals("") && !mSecondNameEditText.getText().equals("")) {
            mAccountData = new AccountData(getUserName(), getSurName(), getBirthday(),
                    getSex(), getLogin(), getDomain(), getPassword());
            final CheckEmailCmd cmd = getCheckEmailCmd();
            new AsyncCommand2(cmd) {
                @Override
                protected void onAsyncCommandCompleted() {
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        CommandStatus status = (CommandStatus) cmd.getResult();
                        if (status instanceof CommandStatus.OK) {
                            final GetAltEmailByNameCmd.Result result = (GetAltEmailByNameCmd.Result) status.getData();
                            if (result.isEmailExist()) {
                                // The existence error is raised only when the returned login and
                                // domain match the current input; alternatives are offered either
                                // way.
                                if (result.getEmail().equals(getLogin()) && getDomain().equals(result.getDomain())) {
                                    setEmailExistsError(getString(R.string.error_email_already_exists));
                                }
                                setEmailSuggestions(result.getAlternatives());
                            }
                        } else if (status instanceof CommandStatus.ERROR && status.getData() != null) {
                            showErrorExistEmail((List<ErrorValue>) status.getData());
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Protected factory so subclasses can supply a different command; params wrap the refreshed
     * account data.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected CheckEmailCmd<CheckEmailCmd.Params> getCheckEmailCmd() {
        CheckEmailCmd.Params params = new CheckEmailCmd.Params(getAccountData());
        return new CheckEmailCmd(getActivity(), params);
    }

    /**
     * Shows the message right away and sets the flag, so the next isAccountDataValid call repeats
     * the message.
     */
    @Analytics
    protected void setEmailExistsError(String message) {
        mErrors.addError(message);
        setEmailExists(true);
        mErrors.showErrors();
        mEmailRegView.setError(true);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Error", String.valueOf("email_already_exists"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Registration_Error", map);
        }
    }

    /**
     * Results that arrive after the e-mail field lost focus are dropped.
     */
    protected void setEmailSuggestions(List<String> emails) {
        if (mEmailTextView.isFocused()) {
            showAltEmails(emails);
        }
    }

    /**
     * With more than three alternatives, the first three plus a "more" label are shown, and the
     * listener keeps the full list; for five inputs the "more" row is position 3.
     */
    private void showAltEmails(List<String> emails) {
        if (emails.size() > SHOW_EMAILS) {
            List<String> firstEmails = new ArrayList<>(emails.subList(0, SHOW_EMAILS));
            firstEmails.add(getActivity().getString(R.string.rce_more_emails));
            mEmailTextView.setOnItemClickListener(new EmailsSuggestShowMoreListener(emails));
            emails = firstEmails;
        } else {
            mEmailTextView.setOnItemClickListener(new EmailsSuggestClickListener());
        }
        ArrayAdapter<String> spinnerArrayAdapter = createSuggestsAdapter(emails);
        mEmailTextView.setAdapter(spinnerArrayAdapter);
        mEmailTextView.showDropDown();
    }

    /**
     * Keeps only the part before the first '@', because the domain comes from getDomain;
     * "ivan@host" becomes "ivan", and text without '@' is kept whole. The text change also resets
     * the exists flag.
     */
    protected void onEmailSuggestClicked(String email) {
        String[] strings = email.split("@");
        mEmailTextView.setText(strings[0]);
        mEmailTextView.setSelection(strings[0].length());

    }

    /**
     * Clears the text, which fires the e-mail watcher, and swaps in the full list with the plain
     * click listener.
     */
    private void onShowMoreClicked(List<String> emails) {
        ArrayAdapter<String> suggestsAdapter = createSuggestsAdapter(emails);
        mEmailTextView.setText("");
        mEmailTextView.setAdapter(suggestsAdapter);
        mEmailTextView.setOnItemClickListener(new EmailsSuggestClickListener());
        // The dropdown is reopened in a posted task, so it runs after the current item-click
        // handling has finished.
        mEmailTextView.getHandler().post(new Runnable() {
            @Override
            public void run() {
                mEmailTextView.showDropDown();
            }
        });

    }

    /**
     * Uses the platform spinner dropdown row layout and its text1 view for each address.
     */
    private ArrayAdapter<String> createSuggestsAdapter(List<String> emails) {
        return new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                android.R.id.text1,
                emails);
    }

    /**
     * A valid non-empty login is checked against the server for existence and alternatives;
     * otherwise suggestions are requested from the two names.
     */
    protected void getEmailSuggests() {
        if (mEmailCheck.isCheck() && !getLogin().equals("")) {
            requestAlternativeEmails();
        } else {
            requestEmailSuggestsByName();
        }
    }

    /**
     * Needs both names to be non-empty. BAD_REQUEST errors are shown only when a login has been
     * typed.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void requestEmailSuggestsByName() {
        hideErrorContainer();
        String firstName = mFirstNameEditText.getText().toString();
        String lastName = mSecondNameEditText.getText().toString();
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
            mAccountData = new AccountData(getUserName(), getSurName(), getBirthday(),
                    getSex(), getLogin(), getDomain(), getPassword());
            final GetAltEmailByNameCmd cmd = getGetAltEmailByNameCmd();
            new AsyncCommand2(cmd) {
                @Override
                protected void onAsyncCommandCompleted() {
                    if (isAdded()) {
                        CommandStatus status = (CommandStatus) cmd.getResult();
                        if (status instanceof CommandStatus.OK) {
                            final GetAltEmailByNameCmd.Result result = (GetAltEmailByNameCmd.Result) status.getData();
                            setEmailSuggestions(result.getAlternatives());
                        } else if (status instanceof CommandStatus.BAD_REQUEST) {
                            List<ErrorValue> errors = (List<ErrorValue>) status.getData();
                            if (!getLogin().equals("")) {
                                showErrorExistEmail(errors);
                            }
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Protected factory; the second parameter is passed as null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected GetAltEmailByNameCmd<GetAltEmailByNameCmd.Params> getGetAltEmailByNameCmd() {
        GetAltEmailByNameCmd.Params params = new GetAltEmailByNameCmd.Params(getAccountData(), null);
        return new GetAltEmailByNameCmd(getActivity(), params);
    }


    /**
     * Every error with key "e-mail" adds the message again, so duplicates in the list give
     * duplicate lines.
     */
    private void showErrorExistEmail(List<ErrorValue> status) {
        for (ErrorValue error : status) {
            if (error.getKey().equals(E_MAIL)) {
                setEmailExistsError(getString(R.string.email_already_exists));
            }
        }
    }

    /**
     * Creates the dialog lazily and reuses it; the user can cancel it.
     */
    protected void startProgress() {
        if (mRequestDialog == null) {
            mRequestDialog = new ProgressDialogHelper(getActivity());
        }
        mRequestDialog.setMessage(getResources().getString(R.string.loading));
        mRequestDialog.setCancelable(true);
        mRequestDialog.show();
    }

    /**
     * Does nothing if startProgress was never called.
     */
    protected void stopProgress() {
        if (mRequestDialog != null) {
            mRequestDialog.dismiss();
        }
    }

    /**
     * Focus listener bound to one error view; gaining focus clears that view's highlight and all
     * messages.
     */
    private class ErrorViewHolder implements View.OnFocusChangeListener {
        private final ErrorCapable mErrorView;

        public ErrorViewHolder(ErrorCapable errorView) {
            mErrorView = errorView;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                getErrorView().setError(false);
                hideErrorContainer();
            }
        }

        protected ErrorCapable getErrorView() {
            return mErrorView;
        }
    }

    /**
     * Connects a field validator to this fragment: its messages go into the fragment's container,
     * and its context is the host activity.
     */
    protected class UserDataCheck extends AbstractUserDataCheck {
        private final Log LOG = Log.getLog(UserDataCheck.class);

        public UserDataCheck(UserDataValidator userDataValidator) {
            super(userDataValidator);
        }

        @Override
        protected void addError(String error) {
            AbstractRegistrationFragment.this.addError(error);
        }

        @Override
        protected Context getContext() {
            return AbstractRegistrationFragment.this.getActivity();
        }
    }

    /**
     * Fills the e-mail field from the tapped suggestion.
     */
    private class EmailsSuggestClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
            onEmailSuggestClicked(parent.getAdapter().getItem(position).toString());
        }
    }

    /**
     * Used when the list was truncated; it keeps the full list so the "more" row can expand it.
     */
    private class EmailsSuggestShowMoreListener implements AdapterView.OnItemClickListener {
        private final List<String> mAllEmails;

        private EmailsSuggestShowMoreListener(List<String> allEmails) {
            mAllEmails = allEmails;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
            // The "more" label is always appended last, so only the final position opens the full
            // list.
            boolean isShowMoreClicked = position == parent.getAdapter().getCount() - 1;
            if (isShowMoreClicked) {
                onShowMoreClicked(mAllEmails);
            } else {
                onEmailSuggestClicked(parent.getAdapter().getItem(position).toString());
            }
        }
    }

}
