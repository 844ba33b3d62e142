/*
 * Fragment screen that lists the device's mail accounts and lets the user change each account's
 * avatar and first or last name. List clicks open dialogs or child activities, and their answers
 * come back through onRequestResult. Each step that needs mailbox access is wrapped in a
 * FragmentAccessEvent subclass and posted with postAccessEvent; the event's onComplete later calls
 * back into the fragment with the finished command. The avatar path goes source dialog, then photo
 * action, then crop screen, then upload, and relies on the profile and photoFilePath fields, which
 * survive recreation through the saved instance state. Name edits are written to AccountManager
 * first, sent to the server, and rolled back if the server reports an error.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.connectivity.DeviceUtils;
import ru.pelraro.ctrl.dialogs.NameInputDialog;
import ru.pelraro.fragments.mailbox.AccessFragment;
import ru.pelraro.fragments.mailbox.PermissionCheckEvent;
import ru.pelraro.fragments.utils.PackageRequests;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.mailbox.cmd.ChangeAvatarTask;
import ru.pelraro.mailbox.cmd.resize.FileInputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.InputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.UriInputStreamWrapper;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.validator.NameValidator;
import ru.pelraro.registration.validator.SurnameValidator;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.share.attach.ShareParametersParser;
import ru.pelraro.uikit.dialog.ProgressDialogHelper;
import ru.pelraro.ui.CropAvatarActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.ErrorTracker;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.widget.FileSendingProgressDialog;

/**
 * Screen controller for name and avatar editing; it implements PhotoListener so picked photos,
 * whether from the camera, the gallery or another app, all funnel into the same crop step.
 */
@LogConfig(logTag = "AccountAvatarAndNameFragment", logLevel = Level.D)
public class AccountAvatarAndNameFragment extends AccessFragment implements PhotoListener {

    /**
     * Created in onCreate from the fragment context; used to build the adapter from getAccounts().
     */
    protected CommonDataManager dataManager;
    /**
     * Built in setupAccountsList; notifyAccountsChanged redraws it after refreshes and name or
     * avatar changes.
     */
    private AccountsAdapter accountsAdapter;
    /**
     * Non-null only while an avatar upload dialog is showing; dismissProgressDialog clears it, so
     * a null value means no dialog is open.
     */
    protected ProgressDialogHelper progressDialog;
    private AccountManager accountManager;
    /**
     * Account chosen in the avatar source dialog; uploadAvatar and getDomain read its login, so it
     * must be set by onPhotoActionChosen before an upload starts.
     */
    private MailboxProfile profile;
    /**
     * Camera output path, read when the TAKE_PHOTO result arrives; kept in the saved state because
     * the fragment may be recreated while the camera activity runs.
     */
    private String photoFilePath;

    @Override
    public void onPhotoRemoved(String filePath) {
        // Records the given path as the one the TAKE_PHOTO branch of onRequestResult will hand to
        // onPhotoPicked.
        photoFilePath = filePath;
    }

    @Override
    @Analytics
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both managers must exist before loadAccountsAndRefresh posts its event, because the
        // refresh completion notifies the adapter and name handling uses accountManager.
        dataManager = CommonDataManager.from(getContext());
        accountManager = AccountManager.get(getActivity().getApplicationContext());
        loadAccountsAndRefresh();
        // On recreation this restores the selected account and camera path, so a camera or crop
        // result that comes back after a process restart still finds its target.
        if (savedInstanceState != null) {
            profile = (MailboxProfile) savedInstanceState.getSerializable("state_profile");
            photoFilePath = savedInstanceState.getString("photo_file_path");
        }
        // The analytics event is only logged when the fragment is attached; a NullContextWrapper
        // marks the detached case and suppresses logging.
        Context context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<>();
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Settings_NameAvatar_View", params);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.account_avatar_name_fragment, container, false);
        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.name_and_avatar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        final ListView userDataListView = (ListView) view.findViewById(R.id.accounts_list);
        // The footer row is built by ChooseAccountActivity with the change-avatar label and added
        // below the account rows.
        setupAccountsList(userDataListView, ChooseAccountActivity.createFooterView(getActivity(),
                getString(R.string.change_avatar_label), 0));
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onCreate; MailboxProfile is stored as a Serializable.
        outState.putSerializable("state_profile", profile);
        outState.putString("photo_file_path", photoFilePath);
    }

    private void setupAccountsList(final ListView accountsList, View footerView) {
        // The adapter gets the account collection once; later changes only redraw it via
        // notifyDataSetChanged.
        accountsAdapter = new AccountsAdapter(getActivity(), dataManager.getAccounts());
        accountsAdapter.setListener(new AccountsAdapter.ProfileActionListener() {
            @Override
            public void onAvatarClick(MailboxProfile profile) {
                showAvatarSourceDialog(profile);
            }

            @Override
            public void onFirstNameClick(MailboxProfile profile, String name) {
                // Both name dialogs share one path and differ only in title, request code and
                // validator; the request code decides which name field handleNameInput updates.
                showChangeNameDialog(R.string.first_name_title, profile, name,
                        RequestCode.INPUT_FIRST_NAME, new NameValidator(getActivity()));
            }

            @Override
            public void onLastNameClick(MailboxProfile profile, String surname) {
                showChangeNameDialog(R.string.last_name_title, profile, surname,
                        RequestCode.INPUT_LAST_NAME, new SurnameValidator(getActivity()));
            }
        });
        // The footer is added before setAdapter, the order ListView has long required for header
        // and footer views.
        accountsList.addFooterView(footerView);
        accountsList.setAdapter(accountsAdapter);
    }

    private void showChangeNameDialog(int titleResId , MailboxProfile profile, String value,
                                       RequestCode requestCode, UserDataValidator requestValidator) {
        // A null current value is shown as an empty field; the login travels with the dialog and
        // comes back as the "arg_login" extra.
        NameInputDialog dialog = NameInputDialog.newInstance(titleResId, profile.getLogin(), value == null ? "" : value, requestValidator);
        dialog.bindTarget(this, requestCode);
        dialog.show(getFragmentManager(), "tag_change_name_dialog");
    }

    private void notifyAccountsChanged() {
        // Results can arrive after the fragment is detached, so the adapter is only redrawn while
        // the fragment is added.
        if (isAdded()) {
            accountsAdapter.notifyDataSetChanged();
        }
    }

    public static boolean hasBackCamera(Context context) {
        // Asks the package manager for the feature; if the request fails, onErrorReturn makes the
        // answer false instead of throwing.
        return (Boolean) PackageRequests.createPackageRequests(context)
                .hasSystemFeature("android.hardware.camera")
                .onErrorReturn(false)
                .get();
    }

    public static boolean hasFrontCamera(Context context) {
        return (Boolean) PackageRequests.createPackageRequests(context)
                .hasSystemFeature("android.hardware.camera.front")
                .onErrorReturn(false)
                .get();
    }

    private void showAvatarSourceDialog(MailboxProfile profile) {
        // The action list offered depends on which cameras exist, so devices without a camera do
        // not get camera entries.
        ProfileActionsDialog profileActionsDialog = ProfileActionsDialog.newInstance(R.string.mapp_choose_photo, profile,
                ChoosePhotoActions.getActions(hasBackCamera(getActivity()), hasFrontCamera(getActivity())));
        profileActionsDialog.setTargetFragment(this, RequestCode.SELECT_AVATAR_SOURCE.id());
        // commitAllowingStateLoss lets the dialog be added even if the fragment state was already
        // saved, at the cost of losing it if the state is restored.
        getFragmentManager().beginTransaction().add(profileActionsDialog, "TAG_SELECT_AVATAR_COURCE").commitAllowingStateLoss();
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onRequestResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code; none of these branches
        // run unless the result is RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SELECT_AVATAR_SOURCE:
                    // The dialog returns both the chosen action and the profile it was opened for;
                    // onPhotoActionChosen keeps the profile for the later upload.
                    ChoosePhotoActions action = (ChoosePhotoActions) data.getSerializableExtra("extra_item_click_action");
                    MailboxProfile profile = (MailboxProfile) data.getSerializableExtra("EXTRA_PROFILE");
                    onPhotoActionChosen(action, profile);
                    break;
                case TAKE_PHOTO:
                    // The camera returns no file data here; the path was recorded earlier in
                    // photoFilePath.
                    onPhotoPicked(photoFilePath);
                    break;
                case FILE_FROM_GALLERY_BROWSER:
                    onFilesSelected((HashSet<String>) data.getSerializableExtra("EXT_FILE_SET"));
                    break;
                case FILE_FROM_ANOTHER_APP:
                    handleSharedFiles(data, getActivity(), this);
                    break;
                case CROP_AVATAR:
                    // The crop screen returns the path of the cropped image, which goes on to the
                    // upload.
                    handleCroppedFile(data.getStringExtra("extra_file_path"));
                    break;
                case INPUT_FIRST_NAME:
                case INPUT_LAST_NAME:
                    handleNameInput(requestCode, data);
                    break;
            }
        }
    }

    private void onFilesSelected(HashSet<String> files) {
        if (files != null && files.size() > 0) {
            // Only one file is used; since the set is a HashSet, which file wins when several are
            // selected is not defined.
            onPhotoPicked(files.iterator().next());
        }
    }

    private void handleCroppedFile(String filePath) {
        // A null or empty path from the crop screen is treated as a failed crop and only a toast
        // is shown.
        if (!TextUtils.isEmpty(filePath)) {
            uploadAvatar(filePath);
        } else {
            Toast.makeText(getActivity(), R.string.avatar_operation_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void handleNameInput(RequestCode requestCode, Intent data) {
        final String key;
        String login = data.getStringExtra("arg_login");
        String name = data.getStringExtra("arg_name");
        final String prevName = data.getStringExtra("arg_prev_name");
        // Without a network nothing is stored or sent, so the local account data stays unchanged
        // when the request could not be made.
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.changing_name_operation_fail, Toast.LENGTH_SHORT).show();
        } else {
            switch (requestCode) {
                case INPUT_FIRST_NAME:
                    // The new value is written to AccountManager before the server confirms it, so
                    // the list shows it at once; onNameChangeError writes the previous value back
                    // if the request fails.
                    key = "account_key_first_name";
                    setUserData(login, key, name);
                    // saveFirstName reads the last name from AccountManager, which setUserData did
                    // not touch, so the request carries the new first name with the stored last
                    // name.
                    saveFirstName(login, name, prevName);
                    break;
                case INPUT_LAST_NAME:
                    key = "account_key_last_name";
                    setUserData(login, key, name);
                    saveLastName(login, name, prevName);
                    break;
            }
            notifyAccountsChanged();
        }
    }

    /**
     * Static so other screens can reuse it with any PhotoListener. A null parse result is turned
     * into an empty list and nothing is called; each attachment calls the listener once, so
     * several shared files start several crop requests.
     */
    public static void handleSharedFiles(Intent intent, Context context, PhotoListener listener) {
        NewMailParameters params = ShareParametersParser.getInstance(context).parse(intent);
        List<MailAttacheEntry> files = params == null ? new ArrayList<MailAttacheEntry>() : params.getAttachments();
        for (MailAttacheEntry file : files) {
            // A local file path takes precedence over a URI; attachments that have neither are
            // skipped.
            if (!TextUtils.isEmpty(file.getFilePath())) {
                listener.onPhotoPicked(file.getFilePath());
            } else if (!TextUtils.isEmpty(file.getUri())) {
                listener.onPhotoPickedAt(file.getUri(), file.getFileSizeInBytes());
            }
        }
    }

    @Override
    public void onPhotoPicked(String filePath) {
        // Both pick paths wrap the source in an InputStreamWrapper so the crop activity can read
        // either a file or a content URI the same way.
        cropAvatar(new FileInputStreamWrapper(filePath));
    }

    @Override
    public void onPhotoPickedAt(String uri, long fileSizeInBytes) {
        cropAvatar(new UriInputStreamWrapper(uri, fileSizeInBytes));
    }

    private void cropAvatar(InputStreamWrapper streamWrapper) {
        // Posted as an access event so PIN access is checked before the crop screen opens.
        postAccessEvent(new CropAvatarEvent(this, streamWrapper));
    }

    void uploadAvatar(String filePath) {
        // The upload is only posted when a network is available; otherwise the cropped file is
        // dropped after a toast.
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.send_avatar_restore_inet, Toast.LENGTH_SHORT).show();
        } else {
            postAccessEvent(new SendAvatarEvent(this, profile.getLogin(), filePath));
        }
    }

    private void saveFirstName(String login, final String firstName, final String prevFirstName) {
        String lastName = getUserData(login, "account_key_last_name");
        // The current last name is passed as both new and previous value, so NameChangeTracker
        // sees only the first name as changed. Example: first name "Ann" becomes "Anna" with last
        // name "Lee", which gives first "Anna", prev first "Ann", last and prev last both "Lee",
        // and the tracker reports FirstNameChanged.
        submitName(login, firstName, prevFirstName, lastName, lastName);
    }

    private void saveLastName(String login, final String lastName, final String preLastName) {
        String firstName = getUserData(login, "account_key_first_name");
        // Mirror of saveFirstName: the stored first name fills both new and previous first name,
        // so only the last name can count as changed.
        submitName(login, firstName, firstName, lastName, preLastName);
    }

    private void submitName(String login, String newFirstName, String prevFirstName, String newLastName, String prevLastName) {
        // The previous values travel with the request so the result handler can roll back or
        // classify the change without reading AccountManager again.
        AccountNameInfo accountInfo = new AccountNameInfo();
        accountInfo.setLogin(login);
        accountInfo.setFirstName(newFirstName);
        accountInfo.setLastName(newLastName);
        accountInfo.setPrevFirstName(prevFirstName);
        accountInfo.setPrevLastName(prevLastName);
        postAccessEvent(new ChangeNameEvent(this, accountInfo));
    }

    /**
     * Sends both names for one login through the data manager and passes the command result to
     * onNameChangeResult.
     */
    private static class ChangeNameEvent extends FragmentAccessEvent<AccountAvatarAndNameFragment> {

        private static final long serialVersionUID = 158913435985876474L;
        /**
         * Held so the same new and previous values reach onComplete for tracking or rollback.
         */
        private final AccountNameInfo mAccountInfo;

        protected ChangeNameEvent(AccountAvatarAndNameFragment fragment, AccountNameInfo accountInfo) {
            super(fragment);
            mAccountInfo = accountInfo;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            CommonDataManager dataManager = getDataManagerOrThrow();
            // The event itself is passed as the callback, so its onComplete receives the finished
            // command.
            dataManager.changeName(mAccountInfo.getLogin(), accessCallBackHolder,
                    mAccountInfo.getFirstName(), mAccountInfo.getLastName(), this);
        }

        @Override
        public void onComplete(AccountAvatarAndNameFragment fragment, BaseCommand command) {
            fragment.onNameChangeResult(mAccountInfo, command);
        }
    }

    private void onNameChangeResult(AccountNameInfo accountInfo, BaseCommand command) {
        // A failed status goes to onNameChangeError, which undoes the optimistic AccountManager
        // write made in handleNameInput.
        if (CommandStatusHelper.statusOK(command.getResult())) {
            trackNameChange(accountInfo);
        } else {
            onNameChangeError(accountInfo, command.getResult());
        }
    }

    @Analytics
    private void trackNameChange(AccountNameInfo accountInfo) {
        notifyAccountsChanged();
        Context context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<>();
        // The change is classified from new and previous values; when nothing differs no action
        // event is logged.
        NameChangeTracker changeTracker = new NameChangeTracker();
        params.put("Action", String.valueOf(changeTracker.analyzeChange(accountInfo)));
        boolean isUnchanged = changeTracker.isUnchanged();
        if (!(context instanceof NullContextWrapper) && !isUnchanged) {
            AnalyticsHolder.getLogger(context).logEvent("Settings_NameAvatar_Action", params);
        }
    }

    @Analytics
    private void onNameChangeError(AccountNameInfo accountInfo, final Object error) {
        // Only fields that were part of the request are restored to their previous values; a null
        // new value means that field was not sent.
        if (accountInfo.getFirstName() != null) {
            setUserData(accountInfo.getLogin(), "account_key_first_name", accountInfo.getPrevFirstName());
        }
        if (accountInfo.getLastName() != null) {
            setUserData(accountInfo.getLogin(), "account_key_last_name", accountInfo.getPrevLastName());
        }
        if (isAdded()) {
            Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
        }
        Context context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<>();
        // The domain comes from the profile field, which holds the account last chosen in the
        // avatar dialog, not necessarily the one whose name was edited.
        params.put("Domain", String.valueOf(getDomain()));
        params.put("Error", String.valueOf(error));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Settings_NameAvatar_Error", params);
        }
    }

    private void setUserData(String login, String key, String value) {
        // The Account is built from the login and the fixed account type string, so reads and
        // writes reach the same stored account for the same login.
        Account account = new Account(login, "gmail.google.mail.app");
        accountManager.setUserData(account, key, value);
    }

    private String getUserData(String login, String key) {
        Account account = new Account(login, "gmail.google.mail.app");
        return accountManager.getUserData(account, key);
    }

    private void onPhotoActionChosen(ChoosePhotoActions action, MailboxProfile selectedProfile) {
        // Remembered for the rest of the avatar flow, across camera, crop and upload, and saved
        // with the instance state.
        profile = selectedProfile;
        // The photo action runs inside a PermissionCheckEvent, so the needed permission check
        // happens before the camera or picker starts.
        postAccessEvent(new TakePhotoEvent(this, action));
    }

    @Keep
    private String getDomain() {
        return Authenticator.extractDomain(profile.getLogin());
    }

    private void loadAccountsAndRefresh() {
        postAccessEvent(new RefreshUserDataEvent(this));
    }

    /**
     * For each account whose mailbox context supports USER_DATA, asks the data manager to reload
     * the user data; accounts without that feature are skipped.
     */
    private static class RefreshUserDataEvent extends FragmentAccessEvent<AccountAvatarAndNameFragment> {

        private static final long serialVersionUID = -3389445571407097832L;

        protected RefreshUserDataEvent(AccountAvatarAndNameFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            CommonDataManager dataManager = getDataManagerOrThrow();
            Collection<MailboxProfile> profiles = dataManager.getAccounts();
            for (MailboxProfile profile : profiles) {
                BaseMailboxContext profileContext = new BaseMailboxContext(profile);
                if (profileContext.isFeatureSupported(MailFeature.USER_DATA)) {
                    dataManager.refreshUserData(profileContext, this);
                }
            }
        }

        @Override
        public void onComplete(AccountAvatarAndNameFragment fragment, BaseCommand command) {
            // Redraws the list so refreshed names and avatars appear.
            fragment.notifyAccountsChanged();
        }
    }

    /**
     * Starts the avatar upload for one login and file, shows a cancelable progress dialog, and
     * routes progress and completion back to the fragment.
     */
    private static class SendAvatarEvent extends FragmentAccessEvent<AccountAvatarAndNameFragment> {

        private static final long serialVersionUID = 4584502788038919899L;
        /**
         * Created with the event and attached and detached along with it, so progress updates
         * reach whichever fragment instance is currently attached.
         */
        private final AvatarProgressHandler mProgressHandler;
        private final String mLogin;
        private final String mFilePath;

        protected SendAvatarEvent(AccountAvatarAndNameFragment fragment, String login, String filePath) {
            super(fragment);
            mProgressHandler = new AvatarProgressHandler(fragment);
            mLogin = login;
            mFilePath = filePath;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            CommonDataManager dataManager = getDataManagerOrThrow();
            // The returned Cancelable is wired to the dialog's cancel button, so the dialog is
            // shown only after the upload has started.
            Cancelable cancelable = dataManager.startSendingAvatarImage(mLogin, accessCallBackHolder,
                    mFilePath, mProgressHandler, this);
            AccountAvatarAndNameFragment fragment = getFragmentOrThrow();
            fragment.showProgressDialog(fragment.getResources().getText(R.string.mailbox_sending_avatar), cancelable);
        }

        @Override
        public void onComplete(AccountAvatarAndNameFragment fragment, BaseCommand command) {
            // The data manager hands back the upload command as a ChangeAvatarTask; the cast
            // relies on that.
            fragment.onAvatarCommandComplete((ChangeAvatarTask) command);
        }

        @Override
        public void onAttach(AccountAvatarAndNameFragment fragment) {
            super.onAttach(fragment);
            // Forwarding attach and detach keeps the progress handler's target in step with the
            // event's own fragment reference.
            mProgressHandler.onAttach(fragment);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mProgressHandler.onDetach();
        }
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showProgressDialog(CharSequence message, final Cancelable task) {
        // Any open dialog is dismissed first, so at most one progress dialog is held in the field.
        if (progressDialog != null) {
            dismissProgressDialog();
        }
        // The cancel button cancels the running upload task; the dialog is then closed by the
        // completion path.
        progressDialog = new FileSendingProgressDialog(getActivity(), message.toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                task.cancel();
            }
        });
        progressDialog.show();
    }

    private void updateProgress(long progress, long total) {
        // Updates are dropped when no dialog is open. Example: 500000 of 2000000 bytes sets max
        // 2000000 and progress 500000, drawing a quarter-full bar.
        if (progressDialog != null) {
            progressDialog.setMax((int)total);
            progressDialog.setProgress((int) progress);
        }
    }

    @Analytics
    private void trackAvatarChanged() {
        // A successful upload closes the dialog and redraws the list before logging.
        dismissProgressDialog();
        notifyAccountsChanged();
        Context context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("AvatarChanged"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Settings_NameAvatar_Action", params);
        }
    }

    private void onAvatarCommandResult(ChangeAvatarTask command) {
        dismissProgressDialog();
        // A specific error code from the server takes precedence; otherwise the generic failure
        // path decides from the command result.
        if (command.getErrorCode() != null) {
            showAvatarError(command.getErrorCode());
        } else {
            onAvatarCommandFailed(command);
        }
    }

    @Analytics
    private void showAvatarError(ChangeAvatarCommand.DetailErrorCode error) {
        // Each detail error code carries its own message resource, which is shown as is.
        int resId = error.getResId();
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
        Context context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Domain", String.valueOf(getDomain()));
        params.put("Error", String.valueOf(error.name()));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Settings_NameAvatar_Error", params);
        }
    }

    @Analytics
    private void onAvatarCommandFailed(ChangeAvatarTask command) {
        Object result = command.getResult();
        // A connection timeout gets its own message; every other failure shows the generic avatar
        // error.
        if (result instanceof CommandStatus.ERROR_CONNECTION_TIMEOUT) {
            Toast.makeText(getActivity(), R.string.avatar_operation_timeout, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.avatar_operation_fail, Toast.LENGTH_SHORT).show();
        }
        Context context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Domain", String.valueOf(getDomain()));
        ErrorTracker errorTracker = new ErrorTracker();
        params.put("Error", String.valueOf(errorTracker.analyzeError(command)));
        // ErrorTracker classifies the command's error, and silent errors are not logged as
        // analytics events.
        boolean isSilentError = errorTracker.isSilent();
        if (!(context instanceof NullContextWrapper) && !isSilentError) {
            AnalyticsHolder.getLogger(context).logEvent("Settings_NameAvatar_Error", params);
        }
    }

    private void onAvatarCommandComplete(ChangeAvatarTask command) {
        // Completion is the single entry point for the upload result: OK goes to success tracking,
        // anything else goes to error reporting, and both close the progress dialog.
        if (CommandStatusHelper.statusOK(command.getResult())) {
            trackAvatarChanged();
        } else {
            onAvatarCommandResult(command);
        }
    }

    /**
     * Receives upload progress from the command and forwards the current and total counts to the
     * fragment's progress dialog.
     */
    protected static class AvatarProgressHandler extends ProgressDetachable<AccountAvatarAndNameFragment, ChangeAvatarCommand.UploadProgress> {

        private static final long serialVersionUID = -5891099423199282629L;

        public AvatarProgressHandler(AccountAvatarAndNameFragment target) {
            super(target);
        }

        @Override
        protected void onProgressUpdate(ChangeAvatarCommand.UploadProgress progress) {
            // The target is the fragment currently attached through the owning SendAvatarEvent.
            AccountAvatarAndNameFragment fragment = getProgressTarget();
            fragment.updateProgress(progress.getCurrent(), progress.getTotal());
        }
    }

    /**
     * Opens the crop screen for the picked image after the PIN access check; the cropped result
     * returns through onRequestResult as CROP_AVATAR.
     */
    private static class CropAvatarEvent extends FragmentAccessEvent<AccountAvatarAndNameFragment> {
        private static final long serialVersionUID = 726511433465721411L;
        /**
         * Must be passable as an Intent extra, since it is handed to CropAvatarActivity as is.
         */
        InputStreamWrapper streamWrapper;

        protected CropAvatarEvent(AccountAvatarAndNameFragment fragment, InputStreamWrapper streamWrapper) {
            super(fragment);
            this.streamWrapper = streamWrapper;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // The PIN check runs first, so the crop screen is not opened unless the data manager
            // allows access.
            getDataManagerOrThrow().checkPinAccess();
            startCropActivity(streamWrapper, getFragmentOrThrow());
            // No command runs here, so the event marks itself done right after launching the
            // activity.
            onEventComplete();
        }

        private void startCropActivity(InputStreamWrapper streamWrapper, AccountAvatarAndNameFragment fragment) {
            Intent intent = new Intent(fragment.getActivity(), CropAvatarActivity.class);
            intent.putExtra("extra_input_stream_wrapper", streamWrapper);
            // Started with the fragment's request code so the result is delivered to this
            // fragment's onRequestResult.
            fragment.startActivityWithCode(intent, RequestCode.CROP_AVATAR);
        }

        @Override
        public void onComplete(AccountAvatarAndNameFragment fragment, BaseCommand command) {
        }
    }

    private static class TakePhotoEvent extends PermissionCheckEvent<AccountAvatarAndNameFragment> {
        private ChoosePhotoActions mAction;

        protected TakePhotoEvent(AccountAvatarAndNameFragment fragment, ChoosePhotoActions action) {
            super(fragment);
            mAction = action;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // Runs the chosen photo action with the fragment, then completes at once; the picked
            // image comes back later as an activity result.
            mAction.takePhoto(getFragmentOrThrow(), getFragmentOrThrow());
            onEventComplete();
        }
    }

    /**
     * Serializable because it is stored in ChangeNameEvent, which itself declares a
     * serialVersionUID.
     */
    private static class AccountNameInfo implements Serializable {
        private static final long serialVersionUID = 4395207482865150840L;
        private String mLogin;
        private String mFirstName;
        private String mLastName;
        private String mPrevFirstName;
        private String mPrevLastName;

        public void setLogin(String login) {
            mLogin = login;
        }

        public void setFirstName(String firstName) {
            mFirstName = firstName;
        }

        public void setLastName(String lastName) {
            mLastName = lastName;
        }

        public String getLogin() {
            return mLogin;
        }

        public String getFirstName() {
            return mFirstName;
        }

        public String getLastName() {
            return mLastName;
        }

        public String getPrevFirstName() {
            return mPrevFirstName;
        }

        public void setPrevFirstName(String prevFirstName) {
            mPrevFirstName = prevFirstName;
        }

        public String getPrevLastName() {
            return mPrevLastName;
        }

        public void setPrevLastName(String prevLastName) {
            mPrevLastName = prevLastName;
        }
    }

    /**
     * Classifies a name change for analytics: the first name is checked before the last name, so
     * when both differ only FirstNameChanged is reported.
     */
    static class NameChangeTracker {
        /**
         * True means no change was found; isUnchanged returns it, and analyzeChange resets it on
         * each call.
         */
        private boolean changed;

        public String analyzeChange(AccountNameInfo accountInfo) {
            changed = false;
            String action;
            // A null new value counts as not changed, since the field was not part of the request.
            if (accountInfo.getFirstName() != null && !accountInfo.getFirstName().equals(accountInfo.getPrevFirstName())) {
                action = "FirstNameChanged";
            } else if (accountInfo.getLastName() != null && !accountInfo.getLastName().equals(accountInfo.getPrevLastName())) {
                action = "LastNameChanged";
            } else {
                // With neither name different the action is empty and the flag tells
                // trackNameChange to skip logging.
                changed = true;
                action = "";
            }
            return action;
        }

        public boolean isUnchanged() {
            return changed;
        }
    }
}
