/*
 * Builds a mail filter on a screen where the user picks sender addresses as chips, a target folder
 * and two options, then hands the result to a create-filter dialog. Sender chips come from launch
 * arguments, the address book activity, typed text with contact suggestions, or saved state. The
 * folder comes back from a folder picker dialog through onRequestResult. Any change to chips, text
 * or folder calls invalidateOptions, which re-runs onPrepareOptionsMenu so the save item follows
 * isSaveEnabled. Tapping save runs trySaveFilter, whose canSave refreshes selectedEmails before
 * saveFilter builds FilterParameters from that list and the checkboxes.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.ctrl.dialogs.ActionDialog;
import ru.pelraro.ctrl.dialogs.CreateFilterDialog;
import ru.pelraro.ctrl.dialogs.FolderSelectDialog;
import ru.pelraro.fragments.PlateCounters;
import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.fragments.adapter.AddressbookPermissionAdapter;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.fragments.mailbox.newmail.FragmentPermissionRequester;
import ru.pelraro.fragments.mailbox.newmail.RecipientChip;
import ru.pelraro.mailbox.addressbook.SuggestionAdapter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.AddressBookActivity;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.view.letterview.EditableLetterView;

public class NewFilterFragment extends AccessFragment {

    private CompoundLetterView fromView;
    private CheckBox markAsReadCheckBox;
    private CheckBox applyToInboxCheckBox;
    /**
     * Addresses copied into the filter. addFromEmails sets this list, and validateFromEmails
     * replaces it each time its check passes, so buildFilterParameters reads the list from the
     * latest successful check.
     */
    private List<String> selectedEmails;

    private TextView folderView;

    /**
     * Minus one means no folder has been picked yet. canSave refuses to save while it holds that
     * value, and the value is kept across recreation under "folder_id".
     */
    private long folderId = -1L;
    /**
     * Contact suggestion counter, created anew in each onResume before refreshAddressSuggestions
     * passes it to the suggestion adapter.
     */
    private ShowCounter counter;

    /**
     * Attached to the sender field's edit text in refreshAddressSuggestions, so every edit
     * re-evaluates the save item.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            invalidateOptions();
        }
    };

    /**
     * Opens the address book. The chosen contact comes back in onRequestResult under ADD_ADDRESS
     * as a "contact_email" extra.
     */
    private final CompoundLetterView.OnAddClickListener addressListener = new CompoundLetterView.OnAddClickListener() {
        @Override
        public void onAddClicked() {
            final Intent intent = new Intent(getActivity(), AddressBookActivity.class);
            startActivityWithCode(intent, RequestCode.ADD_ADDRESS);
        }
    };

    private EditableLetterView.OnChildrenChangedListener childrenListener = new EditableLetterView.OnChildrenChangedListener() {
        @Override
        public void onChildrenChanged() {
            invalidateOptions();
            updateFromHint();
        }
    };

    /**
     * Adds the folder picker as a fragment bound to this one with MOVE_TO_FOLDER, so its result
     * lands in onRequestResult. commitAllowingStateLoss lets the add go through even after
     * instance state has been saved.
     */
    private final View.OnClickListener moveToFolderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final FolderSelectDialog dialog = FolderPickerDialog.newInstance(getArguments().getString("account_name"), R.string.action_move_to_folder, 0L);
            dialog.bindTarget(NewFilterFragment.this, RequestCode.MOVE_TO_FOLDER);
            getFragmentManager().beginTransaction().add(dialog, "FOLDER_SELECTION_DIALOG").commitAllowingStateLoss();
        }
    };

    /**
     * Makes the whole row act as a toggle for its checkbox; the apply-to-inbox row below does the
     * same.
     */
    private final View.OnClickListener markAsReadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            markAsReadCheckBox.setChecked(!markAsReadCheckBox.isChecked());
        }
    };

    private final View.OnClickListener applyToInboxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            applyToInboxCheckBox.setChecked(!applyToInboxCheckBox.isChecked());
        }
    };

    private final EditableLetterView.OnTextChangeListener textChangeListener = new EditableLetterView.OnTextChangeListener() {
        @Override
        public void onTextChange() {
            updateFromHint();
        }
    };

    /**
     * Saves only after canSave passes. canSave also refreshes selectedEmails, which
     * buildFilterParameters depends on.
     */
    protected void trySaveFilter() {
        if (canSave()) {
            saveFilter();
        }
    }

    /**
     * Below API 16 the hint is toggled directly: it is shown when there are no chips and cleared
     * once a chip exists. From API 16 on, when there are no chips and no pending text, the edit
     * text is reset to empty. The view's own watcher is detached during the reset so the reset
     * does not reach it, then it is reattached.
     */
    private void updateFromHint() {
        if (Build.VERSION.SDK_INT < 16) {
            if (fromView.getBubbleCount() == 0) {
                fromView.getEditText().setHint(getString(R.string.filter_from_hint));
            } else {
                fromView.getEditText().setHint(null);
            }
        } else {
            if ((fromView.getBubbleCount() == 0) && TextUtils.isEmpty(fromView.getPendingText()) ) {
                fromView.getEditText().removeTextChangedListener(fromView.getTextWatcher());
                fromView.getEditText().setText("");
                fromView.getEditText().addTextChangedListener(fromView.getTextWatcher());
            }
        }
    }

    private static final String PARAM_FROM_EMAILS = "from_emails";

    /**
     * "account_name" is read again by the folder picker and by saveFilter. The optional email
     * array preloads sender chips in onCreateView.
     */
    public static Fragment newInstance(final String account, String[] emails) {
        final Fragment result = new NewFilterFragment();
        final Bundle p = new Bundle();
        p.putString("account_name", account);
        p.putStringArray(PARAM_FROM_EMAILS, emails);
        result.setArguments(p);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * The checks short-circuit left to right. The email loop, with its toast and its update of
     * selectedEmails, therefore runs only once the input is valid and a folder is chosen.
     */
    private boolean canSave() {
        return !fromView.hasInvalidInput() && (folderId != -1) && validateFromEmails();
    }

    private boolean validateFromEmails() {
        List<String> fromEmails = fromView.getRecipientAddresses();
        for (String curEmail : fromEmails) {
            if (!FileSizeFormatter.isValidEmail(curEmail)) {
                Toast.makeText(getActivity(), getString(R.string.invalid_email, curEmail), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        selectedEmails = new ArrayList<String>();
        selectedEmails.addAll(fromEmails);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The fragment installs its own toolbar into the host activity, which must be a
        // BaseMailActivity for the cast to succeed.
        final View view = inflater.inflate(R.layout.new_filter, viewGroup, false);
        final BaseMailActivity activity = ((BaseMailActivity) getActivity());
        activity.setSupportActionBar((Toolbar) view.findViewById(R.id.toolbar));
        activity.getSupportActionBar().setTitle(getTitleResId());

        fromView = (CompoundLetterView) view.findViewById(R.id.from);
        fromView.addBubble((SuggestionAdapter) null);
        fromView.setChildrenListener(addressListener);
        fromView.setChildrenListener(childrenListener);
        fromView.setTextChangeListener(textChangeListener);
        fromView.setAddressSelectionListener(new FragmentPermissionRequester(this));
        view.findViewById(R.id.moveTo).setOnClickListener(moveToFolderListener);
        folderView = (TextView) view.findViewById(R.id.folder);
        markAsReadCheckBox = (CheckBox) view.findViewById(R.id.mark_as_read);
        applyToInboxCheckBox = (CheckBox) view.findViewById(R.id.apply_to_inbox);
        view.findViewById(R.id.mark_as_read_container).setOnClickListener(markAsReadClickListener);
        view.findViewById(R.id.apply_to_messages_container).setOnClickListener(applyToInboxClickListener);
        // Argument emails are added before restoreState, so chips from saved state are appended
        // after them.
        final String[] fromEmails = getArguments().getStringArray(PARAM_FROM_EMAILS);
        if (fromEmails != null && fromEmails.length > 0) {
            addFromEmails(fromEmails);
        }
        restoreState(savedInstanceState);
        return view;
    }

    @StringRes
    protected int getTitleResId() {
        return R.string.add_filter;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counter and suggestions are rebuilt on every resume. The suggestion adapter also uses
        // the text currently typed in the sender field.
        counter = PlateCounters.createAutocompleteContactsCounter(getActivity());
        refreshAddressSuggestions();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has added the argument and restored chips, so the save item's
        // enabled state matches them from the start.
        invalidateOptions();
    }

    private void addFromEmails(String[] fromEmails) {
        selectedEmails = new ArrayList<String>();
        for (String curEmail : fromEmails) {
            if (FileSizeFormatter.isValidEmail(curEmail)) {
                selectedEmails.add(curEmail);
                fromView.addBubble(new RecipientChip(curEmail));
            }
        }
    }

    /**
     * Null on first creation. Otherwise the folder is restored first, then the sender chips
     * written by onSaveInstanceState.
     */
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            restoreFolder(savedInstanceState);
            restoreFromEmails(savedInstanceState);
        }
    }

    /**
     * The displayed name prefers a fresh lookup by the saved id. It falls back to the label saved
     * with that id when the lookup returns null.
     */
    private void restoreFolder(Bundle savedInstanceState) {
        folderId = savedInstanceState.getLong("folder_id");
        final String nameById = MailBoxFolder.getName(getActivity(), folderId);
        folderView.setText(nameById == null ? savedInstanceState.getString("folder_name") : nameById);
    }

    private void restoreFromEmails(Bundle savedInstanceState) {
        final ArrayList<String> fromEmails = savedInstanceState.getStringArrayList(PARAM_FROM_EMAILS);
        for (String curEmail : fromEmails) {
            fromView.addBubble(new RecipientChip(curEmail));
        }
    }

    /**
     * Writes the three keys restoreState reads: folder id, folder label and chip addresses.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("folder_id", folderId);
        outState.putString("folder_name", folderView.getText().toString());
        outState.putStringArrayList(PARAM_FROM_EMAILS, fromView.getRecipientAddresses());
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onRequestResult(requestCode, resultCode, data);
        // Only OK results matter. Folder and address results also need data, but
        // FILTER_ADDED_SUCCESS finishes the activity even without data. That is how the
        // create-filter dialog bound in saveFilter reports back.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (requestCode == RequestCode.MOVE_TO_FOLDER) {
                    // A result without "folder_id" puts folderId back to minus one, which blocks
                    // saving.
                    folderId = data.getLongExtra("folder_id", -1L);
                    folderView.setText(data.getStringExtra("folder_name"));
                    invalidateOptions();
                } else if (requestCode == RequestCode.ADD_ADDRESS) {
                    String newEmail = data.getStringExtra("contact_email");
                    if (!TextUtils.isEmpty(newEmail)) {
                        fromView.addBubble(new RecipientChip(newEmail));
                    }
                }
            }
            if (requestCode == RequestCode.FILTER_ADDED_SUCCESS) {
                getActivity().finish();
            }
        }
    }

    /**
     * Gives the sender field a suggestion adapter filtered by its current text, which is empty
     * when the field has no edit text. It also listens for edits and asks for an urgent contacts
     * sync. Called on resume, and again once contacts permission no longer needs requesting.
     */
    private void refreshAddressSuggestions() {
        final String filter = fromView.getEditText() != null ? fromView.getEditText().getText().toString() : "";
        final SuggestionAdapter adapter = AddressbookPermissionAdapter.create(getActivity(), counter, filter);
        fromView.addBubble(adapter);
        fromView.getEditText().addTextChangedListener(textWatcher);
        CommonDataManager.from(getContext()).requestUrgentSync("gmail.google.mail.app.contacts");
    }

    protected void invalidateOptions() {
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.filter_new, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Only enables or disables the save item. The full checks, including folder id and address
        // format, run when the item is tapped.
        menu.findItem(R.id.toolbar_action_save_filter).setEnabled(isSaveEnabled());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Items are offered to the base class first, and only unhandled ones reach this switch.
        // Unknown ids return false.
        if (!super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    getActivity().finish();
                    break;
                case R.id.toolbar_action_save_filter:
                    trySaveFilter();
                    break;
                default:
                    result = false;
                    break;
            }
        }
        return result;
    }

    /**
     * Looser than canSave: it needs a non-empty folder label and at least one chip, but not a
     * valid folder id or valid addresses.
     */
    protected boolean isSaveEnabled() {
        return !TextUtils.isEmpty(folderView.getText()) &&
                fromView.getRecipientAddresses().size() != 0;
    }

    /**
     * Shows the create-filter dialog bound with FILTER_ADDED_SUCCESS, then logs a
     * "Settings_Filters_Action" event with both option states. When the fragment is not attached,
     * the NullContextWrapper branch skips logging.
     */
    @Analytics
    protected void saveFilter() {
        final String accountName = getArguments().getString("account_name");
        final ActionDialog dialog = CreateFilterDialog.newInstance(buildFilterParameters(), accountName);
        dialog.bindTarget(this, RequestCode.FILTER_ADDED_SUCCESS);
        dialog.show(getFragmentManager(), "progress_dialog");
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Add"));
        params.put("MarkAsRead", String.valueOf(isMarkAsRead()));
        params.put("ApplyToAll", String.valueOf(isApplyToInbox()));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Settings_Filters_Action", params);
        }
    }

    /**
     * Uses selectedEmails as left by the last validateFromEmails or addFromEmails call. When
     * apply-to-inbox is checked, the apply list holds the single folder id 0; otherwise no apply
     * list is set.
     */
    protected FilterParameters buildFilterParameters() {
        final FilterParameters.Builder filterParamsBuilder = new FilterParameters.Builder();
        filterParamsBuilder.setFromEmails(selectedEmails).setFolderId(folderId).setMarkAsRead(markAsReadCheckBox.isChecked());
        if (applyToInboxCheckBox.isChecked()) {
            filterParamsBuilder.setApplyToFolders(new Long[]{0L});
        }
        return filterParamsBuilder.build();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!Permission.READ_CONTACTS.shouldBeRequested(getActivity())) {
            refreshAddressSuggestions();
        }
    }

    /**
     * Protected accessors let subclasses reach the views and set the folder id without going
     * through the picker.
     */
    protected CompoundLetterView getFromView() {
        return fromView;
    }

    protected CheckBox getMarkAsReadCheckBox() {
        return markAsReadCheckBox;
    }

    protected TextView getFolderView() {
        return folderView;
    }

    protected void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    /**
     * The annotation keeps this method from being removed by code shrinking. saveFilter reads it,
     * and isMarkAsRead below, for its analytics params.
     */
    @Keep
    protected boolean isApplyToInbox() {
        return applyToInboxCheckBox.isChecked();
    }

    @Keep
    protected boolean isMarkAsRead() {
        return markAsReadCheckBox.isChecked();
    }
}
