/*
 * Runs phone-based account registration inside RegistrationPhoneActivity, with an optional avatar.
 * Registration goes processNextButtonClicked → RegistrationByPhoneCmd → handleRegistrationSuccess,
 * which hands the password and account data to the host activity. The avatar goes avatar click →
 * source dialog → SELECT_AVATAR_SOURCE result → launchPhotoSource → photo result →
 * CropAvatarActivity → CROP_AVATAR result → resizeAvatar, which sets compressedPath. Later,
 * finishRegistration stores the SMS phone on the account and either uploads the avatar or
 * completes registration at once. Upload results come back through FragmentCallback, which
 * completes registration or switches the screen to a retry state. selectedPath, compressedPath and
 * added survive restarts through the saved-instance bundle.
 */
package ru.pelraro.fragments.mailbox;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.android.mytracker.b_2;
import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.request.registration.RegistrationResult;
import ru.pelraro.connectivity.DeviceUtils;
import ru.pelraro.fragments.settings.AccountAvatarAndNameFragment;
import ru.pelraro.fragments.settings.ChoosePhotoActions;
import ru.pelraro.fragments.settings.PhotoListener;
import ru.pelraro.fragments.settings.ProfileActionsDialog;
import ru.pelraro.mailapp.RegistrationPhoneActivity;
import ru.pelraro.mailbox.cmd.AsyncCommand2;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.resize.FileInputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.InputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.UriInputStreamWrapper;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PermissionAccess;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.request.CheckEmailCmd;
import ru.pelraro.registration.request.GetAltEmailByNameCmd;
import ru.pelraro.registration.request.RegistrationByPhoneCmd;
import ru.pelraro.registration.ui.AbstractRegistrationFragment;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.BaseRegistrationConfirmActivity;
import ru.pelraro.registration.ui.ErrorValue;
import ru.pelraro.ui.CropAvatarActivity;
import ru.pelraro.ui.PictureBackgroundLoader;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageTarget;
import ru.pelraro.uikit.dialog.ProgressDialogHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "RegistrationMyComFragment")
public class RegistrationMyComFragment extends AbstractRegistrationFragment implements PhotoListener {

    /**
     * Created anew for each avatar upload and told about detachment in onDetach. It stays null
     * until the first upload.
     */
    protected ProgressHandler progressHandler;

    /**
     * Hardware enter (IME_NULL), Done and Next on the email field all submit the form, just like
     * the Next button.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT) {
                onNextButtonClicked();
                return true;
            }
            return false;
        }
    };

    /**
     * Installed on the Next button by showAvatarErrorState. It re-uploads the same compressedPath
     * rather than asking for a new picture.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            uploadAvatar(compressedPath);
        }
    };

    private View.OnClickListener avatarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showAvatarSourceDialog();
        }
    };

    private ChoosePhotoActions photoActions;
    /**
     * Set by onPhotoRemoved. When a TAKE_PHOTO result arrives, this path is treated as the
     * camera's output file.
     */
    private String selectedPath;
    /**
     * Path of the cropped image once resizeAvatar has decoded it. A non-empty value means an
     * avatar was chosen: it is sent in the confirmation intent and uploaded by finishRegistration.
     */
    private String compressedPath;
    private int avatarSize;
    private RegistrationPhoneActivity phoneActivity;
    private ImageView avatarView;
    /**
     * Set to true by finishRegistration and kept across restarts. Once true, a restored view goes
     * straight into the avatar retry state.
     */
    private boolean added = false;
    private ProgressDialogHelper progressDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a RegistrationPhoneActivity; any other activity makes this cast throw
        // ClassCastException.
        phoneActivity = (RegistrationPhoneActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Tells a pending upload's progress handler that the fragment is gone before the activity
        // reference is cleared.
        if (progressHandler != null) {
            progressHandler.onDetach();
        }
        phoneActivity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One dimension serves as both width and height for decoding the avatar and for reloading
        // its thumbnail.
        avatarSize = getResources().getDimensionPixelSize(R.dimen.registration_add_account_size);
        if (savedInstanceState != null) {
            selectedPath = savedInstanceState.getString("selected_path");
            compressedPath = savedInstanceState.getString("compressed_path");
            added = savedInstanceState.getBoolean("added");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        rootView.findViewById(R.id.add_account_avatar).setOnClickListener(avatarClickListener);
        avatarView = (ImageView) rootView.findViewById(R.id.account_avatar);
        ((EditText) rootView.findViewById(R.id.email)).setOnEditorActionListener(editorActionListener);
        PictureBackgroundLoader.create(getContext(), (ImageView) rootView.findViewById(R.id.picture_background),
                R.color.main_background_color).loadBackground();
        return rootView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // After a restore with registration already finished, the thumbnail is reloaded from
        // compressedPath when there is one. The error state with the Retry button is then shown
        // either way.
        if (added) {
            if (compressedPath != null) {
                MailApplication app = (MailApplication) getActivity().getApplicationContext();
                app.getImageLoader().loadImage(compressedPath, new AvatarImageTarget(
                        avatarView), avatarSize, avatarSize, getActivity());
                showEditAvatarText();
            }
            showAvatarErrorState();
        }
    }

    @Override
    protected void setEmailSuggestions(List<String> emails) {
        List<String> shortNames = new ArrayList<>();
        for (String email : emails) {
            // Suggestions in the main domain are shown as bare names, so "ivan@" plus the main
            // domain becomes "ivan". Other domains pass through unchanged, and replace() removes
            // every occurrence.
            shortNames.add(email.replace("@" + getString(R.string.main_domain), ""));
        }
        super.setEmailSuggestions(shortNames);
    }

    @Override
    protected String getDomain() {
        return getString(R.string.main_domain);
    }

    private void showPreparingDialog() {
        progressDialog = ProgressDialogHelper.show(getActivity(), "", getString(R.string.registration_avatar_prepare));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCode.TAKE_PHOTO.id()) {
                // The camera does not return a path here; the stored selectedPath is cropped
                // instead.
                onPhotoPicked(selectedPath);
            } else if (requestCode == RequestCode.FILE_FROM_ANOTHER_APP.id()) {
                AccountAvatarAndNameFragment.handleSharedFiles(data, getActivity(), this);
            } else if (requestCode == RequestCode.FILE_FROM_GALLERY_BROWSER.id()) {
                // The gallery returns a set of paths, and only the first element the iterator
                // yields is used. A HashSet has no order, so when several files are returned any
                // one of them may be picked.
                HashSet<String> files = (HashSet<String>) data.getSerializableExtra("EXT_FILE_SET");
                if (files != null && files.size() > 0) {
                    String path = files.iterator().next();
                    onPhotoPicked(path);
                }
            } else if (requestCode == RequestCode.SELECT_AVATAR_SOURCE.id()) {
                // The source dialog returns the chosen action, which is kept so launchPhotoSource
                // can run it again after a permission grant.
                photoActions = (ChoosePhotoActions) data.getSerializableExtra("extra_item_click_action");
                launchPhotoSource();
            } else if (requestCode == RequestCode.CROP_AVATAR.id()) {
                // The crop screen returns the path of the cropped file, which is then decoded at
                // avatarSize.
                resizeAvatar(data.getStringExtra("extra_file_path"));
            }
        }
    }

    private void launchPhotoSource() {
        // A missing storage permission surfaces as an exception. The permission is then requested,
        // and onRequestPermissionsResult calls this method again once it is granted.
        try {
            if (photoActions != null) {
                photoActions.takePhoto(this, this);
            }
        } catch (PermissionAccess.PermissionException e) {
            List<Permission> permissions = new ArrayList<>();
            permissions.add(Permission.WRITE_EXTERNAL_STORAGE);
            requestPermissions(Permission.permissionsToNames(getActivity(), permissions),
                    RequestCode.GET_EXTERNAL_STORAGE_PERMISSION.id());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a result for exactly the single storage permission is accepted, and any other
        // result throws IllegalStateException. If the permission is denied, nothing further
        // happens.
        if (permissions.length == 1 && Permission.WRITE_EXTERNAL_STORAGE.getName().equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchPhotoSource();
            }
        } else {
            throw new IllegalStateException("Expected: Permission.WRITE_EXTERNAL_STORAGE, but was: " + TextUtils.join(",", permissions));
        }
    }

    @Override
    protected void processNextButtonClicked() {
        // The host's progress dialog stays up on success and is dismissed here only on failure,
        // leaving the success path to the host.
        startProgress();

        final RegistrationByPhoneCmd registerCmd = new RegistrationByPhoneCmd(getActivity(), getAccountData(), getPhoneToken());
        new AsyncCommand2(registerCmd) {
            @Override
            protected void onAsyncCommandCompleted() {
                // The result is dropped if the fragment was removed while the command ran.
                if (!isAdded()) {
                    return;
                }
                CommandStatus result = registerCmd.getResult();
                if (result instanceof CommandStatus.OK) {
                    handleRegistrationSuccess(registerCmd);
                } else {
                    stopProgress();
                    if (result instanceof CommandStatus.ERROR) {
                        // On ERROR the data is cast to a list of ErrorValue. A null or empty list
                        // falls back to the generic unknown-error toast, as does any status other
                        // than OK or ERROR.
                        List<ErrorValue> messages = (List<ErrorValue>) result.getData();
                        if (messages != null && !messages.isEmpty()) {
                            showResErrors(messages);
                        } else {
                            showUnknownError();
                        }
                    } else {
                        showUnknownError();
                    }
                }
            }
        }.execute();
    }

    @Analytics
    private void handleRegistrationSuccess(RegistrationByPhoneCmd registerCmd) {

        // The OK result's data is cast to RegistrationResult. The password is copied into the
        // account data before the host activity is notified.
        final RegistrationResult registrationResult = (RegistrationResult) registerCmd.getResult().getData();

        AccountData accountData = getAccountData();
        accountData.setPassword(registrationResult.getPassword());
        phoneActivity.onAccountRegistered(registrationResult.getPassword(), accountData, Authenticator.Type.SMS.toString());

        // Same pattern as the other analytics methods: the event is logged only while the fragment
        // is attached.
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        final Map<String , String> props = new LinkedHashMap<>();
        props.put("Result", String.valueOf("Success"));
        if (!(context instanceof NullContextWrapper)){
            AnalyticsHolder.getLogger(context).logEvent("RegistrationMycom_Result", props);
        }
    }

    @Override
    protected CheckEmailCmd<CheckEmailCmd.Params> getCheckEmailCmd() {
        CheckEmailCmd.Params params = new CheckEmailCmd.Params(getAccountData(), getPhoneToken());
        return new CheckEmailCmd<>(getActivity(), params);
    }

    @Analytics
    @Override
    protected void processError(ErrorValue errorValue) {
        super.processError(errorValue);
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        final Map<String , String> props = new LinkedHashMap<>();
        // String.valueOf turns a null errorValue into the text "null" rather than throwing.
        props.put("Error", String.valueOf(errorValue));
        if (!(context instanceof NullContextWrapper)){
            AnalyticsHolder.getLogger(context).logEvent("RegistrationMycom_Error", props);
        }
    }

    @Override
    protected GetAltEmailByNameCmd<GetAltEmailByNameCmd.Params> getGetAltEmailByNameCmd() {
        GetAltEmailByNameCmd.Params params = new GetAltEmailByNameCmd.Params(getAccountData(), getPhoneToken());
        return new GetAltEmailByNameCmd<>(getActivity(), params);
    }

    @Analytics
    private void showUnknownError() {
        Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        final Map<String , String> props = new LinkedHashMap<>();
        props.put("Error", String.valueOf("Unknown"));
        if (!(context instanceof NullContextWrapper)){
            AnalyticsHolder.getLogger(context).logEvent("RegistrationMycom_Error", props);
        }
    }

    @Override
    public void onPhotoPicked(String path) {
        // A plain file path is wrapped as a file stream for the crop screen.
        startCrop(new FileInputStreamWrapper(path));
    }

    @Override
    public void onPhotoPickedAt(String path, long positionMs) {
        // The URI and the position in milliseconds travel together to the crop screen inside the
        // wrapper.
        startCrop(new UriInputStreamWrapper(path, positionMs));
    }

    private void startCrop(InputStreamWrapper wrapper) {
        Intent intent = new Intent(getActivity(), CropAvatarActivity.class);
        intent.putExtra("extra_input_stream_wrapper", wrapper);
        // The result comes back to onActivityResult as CROP_AVATAR.
        startActivityForResult(intent, RequestCode.CROP_AVATAR.id());
    }

    private void resizeAvatar(final String path) {
        // When the fragment is detached, the crop result is discarded and no dialog is shown.
        if (isAdded()) {
            showPreparingDialog();
            Context appContext = getActivity().getApplicationContext();
            final BitmapLoadCommand command = new BitmapLoadCommand(appContext,
                    new BitmapLoadCommand.Params(avatarSize, path));

            new AsyncCommand2(command) {
                @Override
                protected void onAsyncCommandCompleted() {
                    // compressedPath is set only after the bitmap has loaded, so an interrupted
                    // resize leaves the previous avatar, or none, in place.
                    progressDialog.dismiss();
                    compressedPath = path;
                    avatarView.setImageBitmap(command.getResult().getBitmap());
                    showEditAvatarText();
                }
            }.execute();
        }
    }

    private void showEditAvatarText() {
        // Needs the fragment's view to exist, so it is valid only between onCreateView and
        // onDestroyView.
        Button avatarText = (Button) getView().findViewById(R.id.account_avatar_text_button);
        avatarText.setText(R.string.edit_avatar);
    }

    @Analytics
    private void showAvatarSourceDialog() {
        ProfileActionsDialog dialog = ProfileActionsDialog.newInstance(R.string.mapp_choose_photo, null,
                ChoosePhotoActions.getActions(AccountAvatarAndNameFragment
                        .hasBackCamera(getActivity()), AccountAvatarAndNameFragment.hasFrontCamera(getActivity())));
        dialog.bindTarget(this, RequestCode.SELECT_AVATAR_SOURCE);
        // commitAllowingStateLoss lets the dialog be added even after state has been saved, where
        // a plain commit would throw.
        getFragmentManager().beginTransaction().add(dialog, "TAG_SELECT_AVATAR_SOURCE")
                .commitAllowingStateLoss();
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        final Map<String , String> props = new LinkedHashMap<>();
        props.put("Action", String.valueOf("AddAvatar"));
        if (!(context instanceof NullContextWrapper)){
            AnalyticsHolder.getLogger(context).logEvent("RegistrationMycom_Action", props);
        }
    }

    @Override
    public void onPhotoRemoved(String photoPath) {
        // Only records the path; selectedPath is then read when a TAKE_PHOTO result arrives.
        selectedPath = photoPath;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selected_path", selectedPath);
        outState.putString("compressed_path", compressedPath);
        outState.putBoolean("added", added);
    }

    @Override
    protected void putExtrasInConfirmationIntent(Intent confirmationIntent) {
        super.putExtrasInConfirmationIntent(confirmationIntent);
        // Passes the cropped avatar path on, or null when no avatar was chosen.
        confirmationIntent.putExtra("avatar_path", compressedPath);
    }

    /**
     * Called from outside once the account exists. It stores the SMS phone as the "phone_number"
     * token and then checks in order: no avatar completes registration; a missing service token
     * shows a toast and completes; a network connection starts the upload; otherwise a
     * no-connection toast and completion. For example, with a cropped avatar and a token but no
     * network, registration finishes without the avatar.
     */
    public void finishRegistration() {
        added = true;
        b_2.d();
        Bundle extras = getActivity().getIntent().getExtras();
        String smsPhone = extras.getString("sms_phone");

        // The account is built from the registered email and this app's account type, so it must
        // match the account the host registered.
        Account account = new Account(getAccountData().getEmail(), "gmail.google.mail.app");
        AccountManagerFacade accountManager = Authenticator.getAccountManager(getActivity().getApplicationContext());
        accountManager.setAuthTokenForAccount(account, "phone_number", smsPhone);
        String serviceToken = accountManager.getUserData2(account, "ru.pelraro");

        if (TextUtils.isEmpty(compressedPath)) {
            phoneActivity.completeRegistration();
        } else if (TextUtils.isEmpty(serviceToken)) {
            Toast.makeText(phoneActivity, R.string.registration_error_avatar, Toast.LENGTH_SHORT).show();
            phoneActivity.completeRegistration();
        } else if (DeviceUtils.isNetworkAvailable(phoneActivity)) {
            uploadAvatar(compressedPath);
        } else {
            Toast.makeText(phoneActivity, R.string.registration_error_avatar_no_connection, Toast.LENGTH_SHORT).show();
            phoneActivity.completeRegistration();
        }
    }

    /**
     * The Cancel button aborts the upload and finishes registration without the avatar.
     */
    private void showAvatarProgress(final Cancelable cancelable) {
        phoneActivity.showProgress(getString(R.string.registration_title), getString(R.string.mailbox_sending_avatar),
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelable.cancel();
                        phoneActivity.completeRegistration();
                    }
                }
        );
    }

    /**
     * The account is already registered at this point, so the input fields are locked and Next
     * becomes Retry. The errors are cleared and replaced by a single avatar hint; they must be
     * hidden, then added, then shown, in that order.
     */
    private void showAvatarErrorState() {
        View rootView = getView();
        rootView.findViewById(R.id.username).setEnabled(false);
        rootView.findViewById(R.id.last_name).setEnabled(false);
        rootView.findViewById(R.id.email).setEnabled(false);
        rootView.findViewById(R.id.email_layout).setEnabled(false);
        View errorContainer = rootView.findViewById(R.id.reg_erros);
        errorContainer.setEnabled(false);
        errorContainer.findViewById(R.id.linear_container).setBackgroundResource(R.drawable.login_error_bg);
        Button nextButton = (Button) rootView.findViewById(R.id.next);
        nextButton.setOnClickListener(retryClickListener);
        nextButton.setText(R.string.retry);
        hideErrorContainer();
        hideErrorViews();
        addError(getString(R.string.registration_error_avatar_hint));
        showErrors();
    }

    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();
        // The top divider shows whenever the error container is hidden.
        getView().findViewById(R.id.up_divider1).setVisibility(View.VISIBLE);
    }

    @Override
    protected void showErrors() {
        super.showErrors();
        // The top divider hides whenever errors are shown, the reverse of hideErrorContainer.
        getView().findViewById(R.id.up_divider1).setVisibility(View.GONE);
    }

    /**
     * Uploads for the account found by the registered email. A fresh ProgressHandler and callback
     * are made for each attempt, so a retry does not reuse the earlier ones.
     */
    private void uploadAvatar(String file) {
        CommonDataManager dataManager = CommonDataManager.from(getActivity());
        BaseMailboxContext mailboxContext = new BaseMailboxContext(dataManager.getAccount(getAccountData().getEmail()));
        progressHandler = new ProgressHandler(this);
        Cancelable cancelable = dataManager.addAvatar(mailboxContext, file, progressHandler, new FragmentCallback(this));
        showAvatarProgress(cancelable);
    }

    @Override
    protected void startProgress() {
        phoneActivity.showProgress(getString(R.string.reg_dialog_text));
    }

    @Override
    protected void stopProgress() {
        phoneActivity.dismissProgress();
    }

    private String getPhoneToken() {
        return getActivity().getIntent().getStringExtra("phone_token");
    }

    /**
     * Holds the fragment only weakly, so a pending upload does not keep it alive. If the fragment
     * is gone or detached when the upload ends, the result is dropped.
     */
    private static class FragmentCallback implements CommandCompleteListener2 {

        private final WeakReference<RegistrationMyComFragment> fragmentRef;

        public FragmentCallback(RegistrationMyComFragment fragment) {
            fragmentRef = new WeakReference<RegistrationMyComFragment>(fragment);
        }

        @Override
        public void onCommandComplete(BaseCommand cmd) {
            RegistrationMyComFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.phoneActivity != null) {
                // The completed command is assumed to be an AvatarChangeResult; any other type
                // throws ClassCastException.
                AvatarChangeResult command = ((AvatarChangeResult) cmd);
                fragment.phoneActivity.dismissProgress();
                if (command.statusOK()) {
                    fragment.phoneActivity.completeRegistration();
                } else {
                    fragment.showAvatarErrorState();
                }
            }
        }
    }

    /**
     * Forwards upload progress as current/total to the host activity, which must be a
     * BaseRegistrationConfirmActivity.
     */
    protected static class ProgressHandler extends ProgressDetachable<RegistrationMyComFragment, ChangeAvatarCommand.UploadProgress> {

        private static final long serialVersionUID = 5978458733746673937L;

        public ProgressHandler(RegistrationMyComFragment fragment) {
            super(fragment);
        }

        @Override
        protected void onProgressUpdate(ChangeAvatarCommand.UploadProgress progress) {
            ((BaseRegistrationConfirmActivity) getProgressTarget().getActivity())
                    .updateProgress(progress.getCurrent(), progress.getTotal());
        }
    }

    /**
     * Reports whether finishRegistration has run, not whether an avatar was chosen.
     */
    public boolean isAvatarAdded() {
        return added;
    }
}
