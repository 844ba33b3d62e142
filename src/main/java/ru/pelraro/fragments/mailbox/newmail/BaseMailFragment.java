/*
 * Loads an existing message for a compose screen and prefills recipients, subject, body and
 * attachments from it. restoreState posts a LoadMessageEvent that requests the message and adds a
 * loading dialog. On completion the dialog is dismissed if showing, and onMessageLoaded either
 * stores the message and fills the fields through updateSignature and prepareContent, or shows a
 * retry block. Subclasses shape the prefill through hooks such as getInitialTo, getInitialCc,
 * createSubject and formatBodyHtml, and supply updateAttachmentsVisibility, which enables the send
 * action. onPrimaryAction compares the current fields against that same prefill to tell whether
 * anything was edited.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gmail.google.mail.app.R;
import ru.pelraro.ctrl.dialogs.LoadingDialog;
import ru.pelraro.ctrl.dialogs.ProgressDialogFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.GetMailMessageCmd;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailAttacheEntryVirtual;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.writemail.FilledMailActivity;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.email.AddressParser;
import ru.pelraro.util.email.EmailAddress;

public abstract class BaseMailFragment extends NewMailFragment implements NewMailHeaderView.OnVisibilityChangeListener {

    /**
     * Bundle keys. Body and subject hold the editor text saved across recreation; the content-type
     * key holds the enum names written by createArguments.
     */
    private static final String EXTRA_CONTENT_TYPE = "extra_content_type_params";
    private static final String EXTRA_BODY = "body";
    private static final String EXTRA_SUBJECT = "subject";
    private View retryBlock;
    private View unableToLoadMessage;
    private View retryButton;

    /**
     * Content types requested when loading, kept so the retry button can repeat the same request.
     * The array is empty until restoreState parses the arguments.
     */
    private SelectMailContent.ContentType[] contentTypes = new SelectMailContent.ContentType[0];
    private MailViewFragment.HeaderInfo<?> headerInfo;
    /**
     * Bundle passed to createContentView. Non-null means the fragment is being recreated, which
     * makes updateSignature leave the restored fields alone.
     */
    private Bundle savedState;
    /**
     * Values derived from the loaded message by prepareContent. bccAddresses is not assigned in
     * this class, so it keeps whatever a subclass sets.
     */
    protected EmailAddress[] toAddresses;
    protected EmailAddress[] ccAddresses;
    protected EmailAddress[] bccAddresses;
    protected String subject;
    protected String body;

    /**
     * Loaded message, null until a successful load; onPrimaryAction and subclasses test it before
     * using message data.
     */
    protected MailMessageContent message;

    public static NewMailFragment createFragment(NewMailParameters parameters, SelectMailContent.ContentType... types) {
        NewMailFragment result = new NewMailFragment();
        result.setArguments(createArguments(parameters, types));
        return result;
    }

    /**
     * Content types are stored as a string array of enum names and turned back into constants by
     * parseContentTypes. The parameters must carry the header info that restoreState reads.
     */
    protected static Bundle createArguments(NewMailParameters parameters,
                                            SelectMailContent.ContentType... types) {
        Bundle arguments = new Bundle(1);
        arguments.putSerializable("extra_new_mail_params", parameters);
        arguments.putStringArray(EXTRA_CONTENT_TYPE, toNames(types));
        return arguments;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Stored before anything else so that updateSignature, which runs after the load
        // completes, can tell a fresh start from a recreation.
        this.savedState = savedState;
        View root = super.createContentView(inflater, container, savedState);
        retryBlock = root.findViewById(R.id.retry_block);
        unableToLoadMessage = root.findViewById(R.id.unable_to_load_message);
        retryButton = root.findViewById(R.id.retry);
        // Error views start hidden; onMessageLoaded shows them only when the load fails.
        unableToLoadMessage.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(retryListener);
        // Runs on every view creation, so each new view issues a fresh load of the message.
        restoreState(savedState);
        return root;
    }

    @Override
    protected void configureHeader(NewMailHeaderView header) {
        super.configureHeader(header);
        // Lets onVisibilityChanged rebuild the merged cc/bcc field when the header collapses.
        header.setVisibilityListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Persists the current editor text; onViewStateRestored reads it back into subject and
        // body.
        outState.putString(EXTRA_BODY, bodyEdit.getText().toString());
        outState.putString(EXTRA_SUBJECT, subjectEdit.getText().toString());
        super.onSaveInstanceState(outState);
    }

    public MailViewFragment.HeaderInfo<?> getHeaderInfo() {
        return headerInfo;
    }

    /**
     * Reads the arguments written by createArguments rather than savedState, then starts the load.
     * headerInfo must be set before loadMessage because the event captures it at construction.
     */
    protected void restoreState(Bundle savedState) {
        NewMailParameters params = (NewMailParameters) getArguments().getSerializable("extra_new_mail_params");
        contentTypes = parseContentTypes(getArguments().getStringArray(EXTRA_CONTENT_TYPE));
        headerInfo = params.getHeaderInfo();
        loadMessage(contentTypes);
    }

    /**
     * Reverses toNames. valueOf throws IllegalArgumentException for a name that matches no
     * constant.
     */
    private static SelectMailContent.ContentType[] parseContentTypes(String[] typesNames) {
        SelectMailContent.ContentType[] result = new SelectMailContent.ContentType[typesNames.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = SelectMailContent.ContentType.valueOf(typesNames[i]);
        }
        return result;
    }

    /**
     * Example: two constants A and B become the strings "A" and "B", and parseContentTypes maps
     * them back to the same constants in the same order.
     */
    private static String[] toNames(SelectMailContent.ContentType[] types) {
        String[] result = new String[types.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = types[i].name();
        }
        return result;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedState) {
        super.onViewStateRestored(savedState);
        // Runs only on recreation. getString falls back to the current value when a key is absent,
        // so a missing entry leaves subject or body unchanged.
        if (savedState != null) {
            subject = savedState.getString(EXTRA_SUBJECT, subject);
            body = savedState.getString(EXTRA_BODY, body);
        }
    }

    /**
     * Requires message to be non-null, so it runs only after a successful load. Overrides may
     * adjust body after calling this.
     */
    protected void prepareContent() {
        toAddresses = getTo();
        ccAddresses = getCc();
        subject = message.getSubject();
        body = message.getBodyPlain();
        updateEmojiButtonVisibility();
    }

    /**
     * Restores or clears the account selection according to requestContactsSync. That returns
     * false here, so by default the selection is cleared.
     */
    protected void updateEmojiButtonVisibility() {
        if (requestContactsSync()) {
            restoreAccountSelection();
        } else {
            clearAccountSelection();
        }
    }

    protected boolean requestContactsSync() {
        return false;
    }

    /**
     * Reply-all branch: taken when the intent asks for reply-all, the original From contains the
     * current login, and the screen was not opened from drafts. To then becomes the single login
     * address, looked up in the original To, then CC, then From. Otherwise the getInitialTo text
     * is parsed.
     */
    private EmailAddress[] getTo() {
        final FilledMailActivity activity = (FilledMailActivity) getActivity();
        final boolean replyAll = getActivity().getIntent().getBooleanExtra("reply_all", false);
        final boolean fromDrafts = activity.isFromDrafts();
        return (!replyAll || !addCurrentAccountToCopies() || fromDrafts) ?
                AddressParser.parse(getInitialTo())
                : pickReplyAddress(AddressParser.parse(message.getFromFull()),
                                   AddressParser.parse(message.getTo()),
                                   AddressParser.parse(message.getCC()),
                                   getFromLetter());
    }

    /**
     * Uses the same condition as getTo. Example: original To {A}, CC {me, B}, login me. To without
     * me is {A} and CC without me is {B}, which merge into {A, B}. Otherwise getInitialCc is
     * parsed.
     */
    private EmailAddress[] getCc() {
        final FilledMailActivity activity = (FilledMailActivity) getActivity();
        final boolean replyAll = getActivity().getIntent().getBooleanExtra("reply_all", false);
        final boolean fromDrafts = activity.isFromDrafts();
        if (replyAll && addCurrentAccountToCopies() && !fromDrafts) {
            EmailAddress[] to = AddressParser.parse(message.getTo());
            EmailAddress[] cc = AddressParser.parse(message.getCC());
            String login = getFromLetter();
            EmailAddress[] ccWithoutLogin = removeAddress(cc, login);
            return mergeAddresses(removeAddress(to, login), ccWithoutLogin);
        }
        return AddressParser.parse(getInitialCc());
    }

    /**
     * A substring test on the raw From text, so a From that holds the login inside a longer string
     * also matches.
     */
    private boolean addCurrentAccountToCopies() {
        String login = getFromLetter();
        return message.getFrom().contains(login);
    }

    /**
     * Fields are written only on a fresh start; after recreation the views keep their restored
     * content. The combined copy view receives cc and bcc joined through FileSizeFormatter.concat.
     */
    protected void updateSignature() {
        prepareContent();
        if (savedState == null) {
            setRecipients(toAddresses, toLetterView);
            setRecipients(ccAddresses, copyLetterView);
            setRecipients(bccAddresses, blindCopyLetterView);
            setRecipients(FileSizeFormatter.concat(ccAddresses, bccAddresses), copyBlindCopyLetterView);
            setSubject(subject);
            setBodyContent(body);
            requestInitialFocus();
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Only hiding triggers a rebuild: the merged view is emptied, then refilled with the cc
        // recipients followed by the bcc recipients. It returns early if either source view is
        // missing.
        if (!visible) {
            if (copyLetterView == null || blindCopyLetterView == null) {
                return;
            }
            copyBlindCopyLetterView.removeAllBubbles();
            ArrayList<EmailAddress> addresses = new ArrayList<>();
            addresses.addAll(copyLetterView.getRecipients());
            addresses.addAll(blindCopyLetterView.getRecipients());
            EmailAddress[] copyAddresses = addresses.toArray(new EmailAddress[addresses.size()]);
            setRecipients(copyAddresses, copyBlindCopyLetterView);
        }
    }

    /**
     * Finds the dialog added by refreshAccountsIfChanged through the shared tag.
     * dismissAllowingStateLoss avoids the exception a normal dismiss throws once state has been
     * saved.
     */
    private void dismissTooManyDialog() {
        ProgressDialogFragment dialogFragment =
                (ProgressDialogFragment) getFragmentManager().findFragmentByTag("loading_progress_dialog");
        if (dialogFragment != null && dialogFragment.isShowingDialog()) {
            dialogFragment.dismissAllowingStateLoss();
        }
    }

    protected void setupHeader() {
        attachmentsEditor.setAttachments(wrapAttachments(Attach.Disposition.ATTACHMENT));
    }

    /**
     * Creates one virtual entry per attachment of the given disposition, in the message's order.
     * The list is empty when there are none.
     */
    @NonNull
    protected List<MailAttacheEntryVirtual> wrapAttachments(Attach.Disposition disposition) {
        List<MailAttacheEntryVirtual> list = new ArrayList<>();
        for (Attach attach : message.getAttachList(disposition)) {
            MailAttacheEntryVirtual entry = new MailAttacheEntryVirtual(attach);
            list.add(entry);
        }
        return list;
    }

    /**
     * Adds the loading dialog under the tag that dismissTooManyDialog searches for. Its target
     * request code lets onActivityResult close the activity when the dialog reports RESULT_OK.
     */
    void refreshAccountsIfChanged() {
        LoadingDialog dialog = new LoadingDialog();
        dialog.setTargetFragment(this, RequestCode.CANCEL_LOADING.id());
        getFragmentManager().beginTransaction()
                .add(dialog, "loading_progress_dialog")
                .commitAllowingStateLoss();
    }

    /**
     * Posts an event rather than calling directly; the event runs access against the data manager
     * and later delivers onComplete to this fragment.
     */
    private void loadMessage(SelectMailContent.ContentType... types) {
        postAccessEvent(new LoadMessageEvent(this, headerInfo, types));
    }

    /**
     * Success path: shows the body, hides the retry views, stores the message both here and in
     * initialBody, sends the read mark, then prefills the fields. Failure path: shows a toast
     * chosen by network availability, hides the body and shows the error views.
     */
    void onMessageLoaded(GetMailMessageCmd cmd) {
        if (cmd.statusOK()) {
            bodyEdit.setVisibility(View.VISIBLE);
            retryBlock.setVisibility(View.GONE);
            unableToLoadMessage.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            message = initialBody = (MailMessageContent) ((CommandStatus.OK) cmd.getResult()).getData();
            validateAttachmentsSize();
            updateSignature();
        } else {
            boolean connected = FileSizeFormatter.isNetworkAvailable(getActivity());
            // Resource id of the toast text, not the loaded message; in this branch it shadows the
            // field.
            final int message = connected ? R.string.operation_unsuccess : R.string.mapp_restore_inet;
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            bodyEdit.setVisibility(View.GONE);
            retryBlock.setVisibility(View.VISIBLE);
            unableToLoadMessage.setVisibility(View.VISIBLE);
            // For a NO_MSG result the retry button stays hidden, leaving only the error text.
            if (!(cmd.getResult() instanceof MailCommandStatus.NO_MSG)) {
                retryButton.setVisibility(View.VISIBLE);
            }
        }
        // Forces onPrepareOptionsMenu to run again, so the send action reflects the new state.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The send action is enabled or disabled by the subclass's updateAttachmentsVisibility
        // result.
        menu.findItem(R.id.toolbar_action_send).setEnabled(updateAttachmentsVisibility());
    }

    abstract protected boolean updateAttachmentsVisibility();

    /**
     * Acts only when the header is flagged new: it posts a mark event that clears the unread flag
     * for that message id.
     */
    private void validateAttachmentsSize() {
        if (headerInfo.isNew()) {
            postAccessEvent(new MailViewFragment.MarkMessageEvent(this, MarkOperation.UNREAD_UNSET, headerInfo.getMailMessageId()));
        }
    }

    protected void requestInitialFocus() {
        toLetterView.requestFocus();
    }

    protected String getInitialTo() {
        return message.getTo();
    }

    protected String getInitialCc() {
        return message.getCC();
    }

    protected void setSubject(String subject) {
        subjectEdit.setText(subject);
    }

    protected void setBodyContent(String body) {
        bodyEdit.setText(formatBody(body), TextView.BufferType.SPANNABLE);
    }

    /**
     * Appends the signature block. Returning toString drops any spans, so the editor receives
     * plain text. onPrimaryAction relies on this producing the same text that setBodyContent
     * wrote.
     */
    protected String formatBody(String body) {
        SpannableStringBuilder builder = new SpannableStringBuilder(body);
        builder.append(getSignatureBlock());
        return builder.toString();
    }

    /**
     * Identity hooks. An override changes both the prefilled text and what onPrimaryAction expects
     * to find unchanged.
     */
    protected String createSubject(String subject) {
        return subject;
    }

    protected String formatBodyHtml(String changeHtml) {
        return changeHtml;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean onPrimaryAction() {
        if (message == null) {
            return true;
        }
        if (!areRecipientsEqual(toLetterView.getRecipientsText(), getInitialTo())) {
            return false;
        }
        if (!areRecipientsEqual(copyLetterView.getRecipientsText(), getInitialCc())) {
            return false;
        }
        if (!subjectEdit.getText().toString().equals(createSubject(subject))) {
            return false;
        }
        if (!bodyEdit.getText().toString().equals(formatBody(formatBodyHtml(body)))) {
            return false;
        }
        if (attachmentsEditor.hasChanges()) {
            return false;
        }
        return true;
    }

    /**
     * The comparison depends on order and checks only the email part, so display names may differ.
     * Example: "a, b" against "b, a" fails at index 0, and two addresses against three fail on
     * length.
     */
    private boolean areRecipientsEqual(String actual, String expected) {
        EmailAddress[] expectedAddresses = AddressParser.parse(expected);
        EmailAddress[] actualAddresses = AddressParser.parse(actual);
        if (expectedAddresses.length != actualAddresses.length) {
            return false;
        }
        for (int i = 0; i < expectedAddresses.length; i++) {
            if (!expectedAddresses[i].getEmail().equals(actualAddresses[i].getEmail())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes only the first entry whose email equals the value. The break is needed because
     * removing inside a for-each loop would throw ConcurrentModificationException on the next
     * step. It works on a copy, so the input array is untouched.
     */
    private static EmailAddress[] removeAddress(EmailAddress[] recipients, String addressValue) {
        List<EmailAddress> addresses = new ArrayList<EmailAddress>(Arrays.asList(recipients));
        for (EmailAddress address : addresses) {
            if (address.getEmail().equals(addressValue)) {
                addresses.remove(address);
                break;
            }
        }
        return addresses.toArray(new EmailAddress[addresses.size()]);
    }

    /**
     * Selects the entry matching <code>addressValue</code>. It is taken from <code>copyAll</code> if present there, <br/>
     * otherwise from <code>copies</code> if present there, otherwise from <code>vocabulary</code>. <br/>
     *
     * @param vocabulary reply email address vocabulary
     * @param copyAll    recipients from reply all field
     * @param copies     copied recipients
     * @param addressValue value to be searched
     * @return best matched address
     */
    private static EmailAddress[] pickReplyAddress(EmailAddress[] vocabulary, EmailAddress[] copyAll, EmailAddress[] copies, String addressValue) {
        // Always returns a one-element array. As getTo calls it, vocabulary is the original From,
        // copyAll the To, and copies the CC.
        EmailAddress[] result = new EmailAddress[1];
        if (containsAddress(copyAll, addressValue)) {
            result[0] = copyAll[indexOfAddress(copyAll, addressValue)];
        } else if (containsAddress(copies, addressValue)) {
            result[0] = copies[indexOfAddress(copies, addressValue)];
        } else {
            result[0] = vocabulary[indexOfAddress(vocabulary, addressValue)];
        }
        return result;
    }

    /**
     * Linear scan by exact email string; the first match wins, and -1 means the address is absent.
     */
    private static int indexOfAddress(EmailAddress[] destination, String addressValue) {
        for (int i = 0; i < destination.length; i++) {
            if (destination[i].getEmail().equals(addressValue)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps addresses1 in order and appends each entry of addresses2 whose email is not in
     * addresses1. Example: {A, B} and {B, C} give {A, B, C}. Duplicates inside addresses2 itself
     * are kept, because the check looks only at addresses1.
     */
    private static EmailAddress[] mergeAddresses(EmailAddress[] addresses1, EmailAddress[] addresses2) {
        List<EmailAddress> result = new ArrayList<EmailAddress>(Arrays.asList(addresses1));
        for (EmailAddress address : addresses2) {
            if (!containsAddress(addresses1, address.getEmail())) {
                result.add(address);
            }
        }
        return result.toArray(new EmailAddress[result.size()]);
    }

    private static boolean containsAddress(EmailAddress[] addresses, String addressValue) {
        return indexOfAddress(addresses, addressValue) != -1;
    }

    @Override
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        // RESULT_OK from the loading dialog finishes the whole activity. Every result is still
        // passed to super.
        if (requestCode == RequestCode.CANCEL_LOADING && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the body again and repeats the load with the same content types; onMessageLoaded then
     * updates the error views.
     */
    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            bodyEdit.setVisibility(View.VISIBLE);
            loadMessage(contentTypes);
        }
    };

    /**
     * Holds the header info and content types in fields, because access runs after construction
     * and needs them to build the request.
     */
    private static class LoadMessageEvent extends FragmentAccessEvent<BaseMailFragment> {

        private static final long serialVersionUID = 1090290304854364475L;

        private final MailViewFragment.HeaderInfo mHeaderInfo;
        private final SelectMailContent.ContentType[] mTypes;

        protected LoadMessageEvent(BaseMailFragment fragment, MailViewFragment.HeaderInfo headerInfo, SelectMailContent.ContentType... types) {
            super(fragment);
            mHeaderInfo = headerInfo;
            mTypes = types;
        }

        @Override
        public void access(AccessCallBackHolder ach) throws AccessibilityException {
            getDataManagerOrThrow().getMailMessage(ach, mHeaderInfo, true, this, RequestInitiator.MANUAL, mTypes);
            getFragmentOrThrow().refreshAccountsIfChanged();
        }

        @Override
        public void onComplete(BaseMailFragment target, BaseCommand cmd) {
            target.dismissTooManyDialog();
            target.onMessageLoaded((GetMailMessageCmd) cmd);
        }
    }
}
