package ru.pelraro.fragments.mailbox.newmail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.nobu_games.android.view.web.MailMessageContainer;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import gmail.google.mail.app.R;
import ru.pelraro.ctrl.dialogs.BaseActionDialog;
import ru.pelraro.ctrl.dialogs.ProgressDialogFragment;
import ru.pelraro.ctrl.dialogs.ScaleAttachDialog;
import ru.pelraro.ctrl.dialogs.SendErrorDialog;
import ru.pelraro.filemanager.FileBrowserActivity;
import ru.pelraro.filemanager.GalleryActivity;
import ru.pelraro.filemanager.GalleryBaseFragment;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.PlateCounters;
import ru.pelraro.fragments.adapter.AccountSpinnerAdapter;
import ru.pelraro.fragments.adapter.AddressbookPermissionAdapter;
import ru.pelraro.fragments.adapter.AttachInfoAdapter;
import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.fragments.adapter.ClickableAttachmentAdapter;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.LoginPreference;
import ru.pelraro.fragments.view.OverflowPopupWindow;
import ru.pelraro.mailbox.addressbook.SuggestionAdapter;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.mailbox.cmd.attachments.AttachmentEvents.AttachmentProgress;
import ru.pelraro.mailbox.cmd.sendmessage.ForwardSendParamsFactory;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.SendParamsFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.share.attach.ShareParametersParser;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.DateFormatter;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.email.EmailAddress;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The compose screen every write activity hosts: recipients (To, and Cc/Bcc behind a collapsible
 * header), the sending account, subject, body with the account's signature and attachments. It
 * validates and sends the mail through the data manager, offers to keep a draft when the user
 * leaves with unsaved content, and tells the host ({@link OnCloseListener}) once the mail is sent.
 * <p>
 * Used as is for a new mail (optionally filled from {@link NewMailParameters} in the arguments,
 * under "extra_new_mail_params"); the reply, forward, draft and sharing screens extend it through
 * its hooks: {@link #readArguments()}, {@link #initForm(Bundle)}, {@link #fillForm()},
 * {@link #showBody(String)}, {@link #getHtmlBody()}, {@link #fillSendParameters},
 * {@link #createSendParamsFactory(ProgressDetachable)}, {@link #hasAttachments()} and others.
 */
@LogConfig(logLevel = Level.D, logTag = "NewMailFragment")
public class NewMailFragment extends AbstractWebViewHandlerFragment {

    private static final Log LOG = Log.getLog(NewMailFragment.class);

    private static final String STATE_ATTACHMENTS = "state_attachments_editor";
    private static final String STATE_TO = "state_to";
    private static final String STATE_COPY = "state_copy";
    private static final String STATE_BLIND_COPY = "state_blind_copy";
    private static final String STATE_COPY_BLIND_COPY = "state_copy_blind_copy";
    private static final String STATE_HEADER_EXPANDED = "state_header_expanded";
    private static final String STATE_LOGIN = "state_login";
    private static final String STATE_MODIFIED = "state_modified";
    private static final String STATE_PRISTINE = "state_pristine";
    private static final String STATE_PENDING_SOURCE = "state_pending_attach_source";
    private static final String TAG_PROGRESS = "send_progress_dialog";
    private static final String TAG_SAVE_DRAFT = "save_draft_dialog";

    /**
     * Told once the mail has been sent (or the draft saved on leaving), so the host can close.
     */
    public interface OnCloseListener {
        void onSuccessClose();
    }

    protected EditText bodyEdit;
    protected EditText subjectEdit;
    protected CompoundLetterView toLetterView;
    protected CompoundLetterView copyLetterView;
    protected CompoundLetterView blindCopyLetterView;
    /**
     * Cc and Bcc together, shown while the header is collapsed.
     */
    protected CompoundLetterView copyBlindCopyLetterView;
    protected AttachmentsEditor attachmentsEditor;
    protected CommonDataManager dataManager;
    /**
     * The account the mail is sent from.
     */
    protected String login;
    /**
     * The recipients the form starts with (from the arguments, or set by a subclass).
     */
    protected EmailAddress[] to;
    protected EmailAddress[] cc;
    protected EmailAddress[] bcc;
    protected String subject;
    protected String body;
    /**
     * The message this mail starts from (the one replied to, forwarded or edited) once it is
     * loaded; null for a new mail.
     */
    protected MailMessageContent initialBody;

    private View mRootView;
    private NewMailHeaderView mHeader;
    private Spinner mSenderView;
    private AccountSpinnerAdapter mAccountsAdapter;
    private RecyclerView mAttachmentsList;
    private AttachInfoAdapter<MailAttacheEntry, ?> mAttachmentsAdapter;
    private final List<SuggestionAdapter> mSuggestionAdapters = new ArrayList<>();
    private OverflowPopupWindow<AttachSource> mAttachPopup;
    private transient Cancelable mSendCommand;
    private boolean mModified;
    private String mPristineState;
    private AttachSource mPendingSource;
    private boolean mSending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        dataManager = CommonDataManager.from(getActivity());
        if (savedInstanceState != null && savedInstanceState.getSerializable(STATE_ATTACHMENTS) != null) {
            attachmentsEditor = new AttachmentsEditor((AttachmentsEditor.State) savedInstanceState.getSerializable(STATE_ATTACHMENTS));
        } else {
            attachmentsEditor = new AttachmentsEditor();
        }
        if (savedInstanceState != null) {
            login = savedInstanceState.getString(STATE_LOGIN);
            mModified = savedInstanceState.getBoolean(STATE_MODIFIED);
            mPristineState = savedInstanceState.getString(STATE_PRISTINE);
            mPendingSource = (AttachSource) savedInstanceState.getSerializable(STATE_PENDING_SOURCE);
        }
        if (login == null) {
            login = getCurrentLogin();
        }
    }

    private String getCurrentLogin() {
        MailboxProfile profile = dataManager.getMailboxContext() == null ? null : dataManager.getMailboxContext().getProfile();
        return profile == null ? null : profile.getLogin();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutRes(), container, false);
        mRootView = root;
        bodyEdit = (EditText) root.findViewById(R.id.mailbox_create_new_body);
        subjectEdit = (EditText) root.findViewById(R.id.subject);
        toLetterView = (CompoundLetterView) root.findViewById(R.id.to);
        copyLetterView = (CompoundLetterView) root.findViewById(R.id.copy);
        blindCopyLetterView = (CompoundLetterView) root.findViewById(R.id.blind_copy);
        copyBlindCopyLetterView = (CompoundLetterView) root.findViewById(R.id.copy_blind_copy);
        bindLetterView(toLetterView, RequestCode.SELECT_ADDRESS_FOR_TO_FIELD);
        bindLetterView(copyLetterView, RequestCode.SELECT_ADDRESS_FOR_CC_FIELD);
        bindLetterView(blindCopyLetterView, RequestCode.SELECT_ADDRESS_FOR_BCC_FIELD);
        bindLetterView(copyBlindCopyLetterView, RequestCode.SELECT_ADDRESS_FOR_CC_BCC_FIELD);

        mHeader = (NewMailHeaderView) root.findViewById(R.id.new_mail_header);
        configureHeader(mHeader);

        mSenderView = (Spinner) root.findViewById(R.id.from_account);
        if (mSenderView != null) {
            bindSenderView();
        }

        mAttachmentsList = (RecyclerView) root.findViewById(R.id.attachments_list);
        mAttachmentsAdapter = createAttachmentsAdapter();
        if (mAttachmentsList != null) {
            mAttachmentsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            mAttachmentsList.setAdapter(mAttachmentsAdapter);
        }
        View attachButton = root.findViewById(R.id.add_attach_btn);
        if (attachButton != null) {
            attachButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAttachPopup(v, 0, 0);
                }
            });
        }
        attachmentsEditor.setChangeListener(new AttachmentsEditor.ChangeListener() {
            @Override
            public void onChanged() {
                updateAttachmentsUi();
            }
        });

        if (savedInstanceState == null) {
            // The signature goes below the space left for typing; screens with their own starting
            // text (feedback, replies once loaded) replace it.
            bodyEdit.setText(getSignatureBlock());
        } else {
            restoreRecipients(savedInstanceState);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readArguments();
        initForm(savedInstanceState);
        updateAttachmentsUi();
    }

    /**
     * The layout of the form; the reply and forward screens use theirs.
     */
    protected int getLayoutRes() {
        return R.layout.new_mail;
    }

    private void bindLetterView(final CompoundLetterView view, final RequestCode pickCode) {
        if (view == null) {
            return;
        }
        setSuggestions(view);
        view.setAddressSelectionListener(new FragmentPermissionRequester(this));
        view.setChildrenListener(new CompoundLetterView.OnAddClickListener() {
            @Override
            public void onAddClicked() {
                startActivityWithCode(new Intent(getActivity(), ru.pelraro.ui.AddressBookActivity.class), pickCode);
            }
        });
    }

    /**
     * Gives the view address book suggestions (with the contacts permission offer while it is
     * needed); the adapters are kept for {@link #getSuggestionAdapters()}.
     */
    private void setSuggestions(CompoundLetterView view) {
        SuggestionAdapter adapter = AddressbookPermissionAdapter.create(getActivity(),
                PlateCounters.createAutocompleteContactsCounter(getActivity()), "");
        mSuggestionAdapters.add(adapter);
        view.addBubble(adapter);
    }

    /**
     * Sets up the collapsible part of the header: Cc and Bcc rows shown when expanded, their
     * combined row when collapsed, and To as the row above them.
     */
    protected void configureHeader(NewMailHeaderView header) {
        if (header == null) {
            return;
        }
        header.setToViewId(R.id.copy);
        header.setCcViewId(R.id.blind_copy);
        header.setSubjectViewId(R.id.copy_blind_copy);
        header.setDividerId(R.id.gray_line_divider_4);
        header.setAnchorId(R.id.to);
        header.bindViews();
    }

    private void bindSenderView() {
        mAccountsAdapter = new AccountSpinnerAdapter(getActivity());
        mSenderView.setAdapter(mAccountsAdapter);
        int position = mAccountsAdapter.findPositionByLogin(login);
        if (position >= 0) {
            mSenderView.setSelection(position);
            mAccountsAdapter.setSelectedPosition(position);
        }
        mSenderView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MailboxProfile profile = mAccountsAdapter.getItem(position);
                if (profile != null) {
                    login = profile.getLogin();
                    mAccountsAdapter.setSelectedPosition(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // The sending account stays the one chosen last.
                mAccountsAdapter.setSelectedPosition(mAccountsAdapter.findPositionByLogin(login));
            }
        });
    }

    /**
     * The combined Cc and Bcc row of the collapsed header; the To row stays apart from it, as the
     * redirect form, which locks this one, is addressed through To.
     */
    protected CompoundLetterView getRecipientsView() {
        return copyBlindCopyLetterView;
    }

    /**
     * The view choosing the account the mail is sent from.
     */
    protected View getSenderView() {
        return mSenderView;
    }

    /**
     * The account the mail is sent from.
     */
    protected String getFromLetter() {
        return login;
    }

    /**
     * Allows only the sending account in the account chooser (the mail must go out from the
     * account its original belongs to).
     */
    protected void restoreAccountSelection() {
        if (mAccountsAdapter != null) {
            int position = mAccountsAdapter.findPositionByLogin(login);
            mAccountsAdapter.setDisabledPosition(position);
            mAccountsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Lets the mail be sent from any authorized account again.
     */
    protected void clearAccountSelection() {
        if (mAccountsAdapter != null) {
            mAccountsAdapter.setDisabledPosition(-1);
            mAccountsAdapter.notifyDataSetChanged();
        }
    }

    protected List<SuggestionAdapter> getSuggestionAdapters() {
        return mSuggestionAdapters;
    }

    /**
     * The attachments row; tapping an attachment offers to remove it.
     */
    protected AttachInfoAdapter<MailAttacheEntry, ?> createAttachmentsAdapter() {
        return new ClickableAttachmentAdapter<>(getActivity(), new ArrayList<MailAttacheEntry>(),
                new ClickableAttachmentAdapter.OnAttachmentClickListener() {
                    @Override
                    public void onAttachmentClick(int position) {
                        confirmAttachmentRemoval(position);
                    }
                });
    }

    private void confirmAttachmentRemoval(int position) {
        if (isContentLocked()) {
            return;
        }
        final MailAttacheEntry entry = mAttachmentsAdapter.getItem(position);
        new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.remove_attachment_question, entry.getFullName()))
                .setPositiveButton(R.string.remove_attachment, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        attachmentsEditor.removeAttachment(entry);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Shows the attachments the mail carries and hides the row while there are none.
     */
    protected void updateAttachmentsUi() {
        if (mAttachmentsAdapter == null || mRootView == null) {
            return;
        }
        List<MailAttacheEntry> attachments = attachmentsEditor.getAttachments();
        mAttachmentsAdapter.setItems(attachments);
        int visibility = attachments.isEmpty() ? View.GONE : View.VISIBLE;
        if (mAttachmentsList != null) {
            mAttachmentsList.setVisibility(visibility);
        }
        View topLine = mRootView.findViewById(R.id.attachments_top_line);
        if (topLine != null) {
            topLine.setVisibility(visibility);
        }
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Whether the mail carries attachments: sending then shows the upload progress.
     */
    protected boolean hasAttachments() {
        return !attachmentsEditor.getAttachments().isEmpty();
    }

    /**
     * Whether the form cannot be changed (a redirected mail is sent as it is).
     */
    public boolean isContentLocked() {
        return false;
    }

    /**
     * Whether this is a message not stored anywhere yet (no draft of it exists): content put into
     * it counts as unsaved.
     */
    protected boolean isNewMessage() {
        return true;
    }

    /**
     * Reads the starting content from the {@link NewMailParameters} of the arguments, if any.
     */
    protected void readArguments() {
        NewMailParameters parameters = getArguments() == null ? null
                : (NewMailParameters) getArguments().getSerializable("extra_new_mail_params");
        if (parameters == null) {
            return;
        }
        to = AttachmentFormFragment.toRecipients(parameters.getTo());
        cc = AttachmentFormFragment.toRecipients(parameters.getCc());
        bcc = AttachmentFormFragment.toRecipients(parameters.getBcc());
        subject = parameters.getSubject();
        body = parameters.getBody() == null ? null : parameters.getBody().toString();
    }

    /**
     * Loads the message this mail starts from; a new message has none (the screens that start
     * from a message load it when their view is created).
     */
    protected void loadOriginalMessage() {
        LOG.d("no original message to load for a new mail");
    }

    /**
     * The header info of the message this mail answers, forwards or edits, from the arguments;
     * null for a new mail.
     */
    protected MailViewFragment.HeaderInfo<?> getMessageParameters() {
        NewMailParameters parameters = getArguments() == null ? null
                : (NewMailParameters) getArguments().getSerializable("extra_new_mail_params");
        return parameters == null ? null : parameters.getHeaderInfo();
    }

    /**
     * Fills the form on a fresh start and marks prefilled content of a new message as unsaved; a
     * recreated form keeps what its views restored.
     */
    protected void initForm(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            fillForm();
            setModified(isNewMessage() && !isFormEmpty());
        }
    }

    /**
     * Puts the starting recipients, subject and body into the form and focuses where typing
     * starts.
     */
    protected void fillForm() {
        setRecipients(to, toLetterView);
        setRecipients(cc, copyLetterView);
        setRecipients(bcc, blindCopyLetterView);
        EmailAddress[] copies = FileSizeFormatter.concat(cc == null ? new EmailAddress[0] : cc,
                bcc == null ? new EmailAddress[0] : bcc);
        setRecipients(copies, copyBlindCopyLetterView);
        if (!TextUtils.isEmpty(subject) && subjectEdit != null) {
            subjectEdit.setText(subject);
        }
        if (!TextUtils.isEmpty(body)) {
            showBody(body);
        }
        requestInitialFocus();
    }

    /**
     * Puts the starting body into the editor, above the signature.
     */
    protected void showBody(String body) {
        bodyEdit.setText(body + getSignatureBlock());
    }

    /**
     * Adds the addresses as bubbles of the view; null or empty adds nothing.
     */
    protected void setRecipients(EmailAddress[] addresses, CompoundLetterView view) {
        if (addresses == null || view == null) {
            return;
        }
        for (EmailAddress address : addresses) {
            if (address != null && !TextUtils.isEmpty(address.getEmail())) {
                view.addBubble(new RecipientChip(address.getEmail(), address.getName()));
            }
        }
    }

    protected void requestInitialFocus() {
        if (TextUtils.isEmpty(getInitialTo())) {
            toLetterView.requestFocus();
        } else {
            bodyEdit.requestFocus();
            bodyEdit.setSelection(0);
        }
    }

    /**
     * The To the form started with, as text.
     */
    protected String getInitialTo() {
        return to == null ? "" : TextUtils.join(", ", to);
    }

    /**
     * The Cc the form started with, as text.
     */
    protected String getInitialCc() {
        return cc == null ? "" : TextUtils.join(", ", cc);
    }

    // ---- body, quote and signature ----

    protected String getBodyText() {
        return bodyEdit.getText().toString();
    }

    protected Locale getLocale() {
        return getResources().getConfiguration().locale;
    }

    /**
     * The plain body as sent: the typed text without the spaces and empty lines it ends with.
     */
    protected String transformBody(String body) {
        int end = body.length();
        while (end > 0 && Character.isWhitespace(body.charAt(end - 1))) {
            end--;
        }
        return body.substring(0, end);
    }

    /**
     * The HTML body as sent: the plain body as HTML, ending in a break, so that a quote or footer
     * a reply or forward appends starts on a line of its own.
     */
    protected String getHtmlBody() {
        return MailTextHelper.toHtml(transformBody(getBodyText())) + "<br>";
    }

    /**
     * The typed text as HTML with the account's signature set apart below it (the typed text
     * without the plain signature block the editor shows).
     */
    protected String formatHtmlMessage() {
        String text = getBodyText();
        String block = getSignatureBlock();
        if (!TextUtils.isEmpty(block) && text.endsWith(block)) {
            text = text.substring(0, text.length() - block.length());
        }
        String html = MailTextHelper.toHtml(transformBody(text));
        String subscription = getSubscription();
        return subscription == null ? html
                : MailTextHelper.wrapSubscription(html, formatSubscription(subscription, getActivity(), getSubscriptionOptions()));
    }

    /**
     * The text the editor starts with for a mail that quotes its original: the signature, then
     * the original's header line and plain body.
     */
    protected String getQuotedBody() {
        StringBuilder sb = new StringBuilder(getSignatureBlock());
        if (initialBody != null) {
            sb.append("\n\n\n")
                    .append(buildQuoteHeader(DateFormatter.formatDate(initialBody.getFullDate()),
                            initialBody.getFromFull(), initialBody.getTo()))
                    .append("\n\n")
                    .append(initialBody.getBodyPlain());
        }
        return sb.toString();
    }

    /**
     * The line above a quoted original.
     */
    protected String buildQuoteHeader(String fullDate, String fullSender, String receiver) {
        return buildDefaultQuoteHeader(fullDate, fullSender, receiver);
    }

    /**
     * "date, sender wrote:" (the receiver is not named).
     */
    protected String buildDefaultQuoteHeader(String fullDate, String fullSender, String receiver) {
        return getString(R.string.reply_quote_header, fullDate, fullSender == null ? "" : fullSender);
    }

    protected static String htmlEscape(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    /**
     * The signature of the sending account, or null when it is set to nothing.
     */
    protected String getSubscription() {
        String subscription = readSubscription(getActivity(), login);
        return TextUtils.isEmpty(subscription) ? null : subscription;
    }

    protected SubscriptionOptions getSubscriptionOptions() {
        return new SubscriptionOptions(true);
    }

    /**
     * The signature as HTML; with the options' delimiter the HTML starts with the "--" line
     * {@link MailTextHelper#wrapSubscription} already writes, so it is not repeated.
     */
    protected static String formatSubscription(String subscription, Context context, SubscriptionOptions options) {
        String html = MailTextHelper.toHtml(subscription);
        return options != null && options.isDelimited() ? html : "<br>" + html;
    }

    /**
     * The signature block the editor shows below the text: an empty line, the "--" delimiter and
     * the signature; empty when the account's signature is set to nothing.
     */
    protected String getSignatureBlock() {
        return buildSignatureBlock(getActivity(), login);
    }

    /**
     * The signature block of the given account (see {@link #getSignatureBlock()}).
     */
    public static String buildSignatureBlock(Context context, String login) {
        String subscription = readSubscription(context, login);
        return TextUtils.isEmpty(subscription) ? "" : "\n\n--\n" + subscription;
    }

    private static String readSubscription(Context context, String login) {
        if (context == null || login == null) {
            return null;
        }
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(LoginPreference.getSubscriptKey(login), LoginPreference.buildSubscript(context, login));
    }

    /**
     * How the signature is written into the HTML body.
     */
    public static class SubscriptionOptions implements Serializable {
        private static final long serialVersionUID = 1L;
        private final boolean mDelimited;

        public SubscriptionOptions(boolean delimited) {
            mDelimited = delimited;
        }

        /**
         * Whether the signature follows the "--" delimiter line.
         */
        public boolean isDelimited() {
            return mDelimited;
        }
    }

    /**
     * The quote container of the reply and forward layouts.
     */
    protected MailMessageContainer getMailMessageContainer() {
        return (MailMessageContainer) mRootView.findViewById(R.id.mailbox_mailmessage_content_view);
    }

    // ---- leaving, drafts ----

    /**
     * Whether the form can be left without asking: true when nothing was put in or changed since
     * it was filled (or the content cannot be changed); false when a draft may be worth keeping.
     */
    public boolean onPrimaryAction() {
        return isContentLocked() || !isModified();
    }

    /**
     * Marks the form as changed (true) or takes its current content as the unchanged state
     * (false).
     */
    protected void setModified(boolean modified) {
        mModified = modified;
        if (!modified) {
            mPristineState = describeForm();
        }
    }

    protected boolean isModified() {
        return mModified || (mPristineState != null && !mPristineState.equals(describeForm()))
                || attachmentsEditor.hasChanges();
    }

    private boolean isFormEmpty() {
        return toLetterView.getRecipients().isEmpty() && copyLetterView.getRecipients().isEmpty()
                && blindCopyLetterView.getRecipients().isEmpty()
                && (subjectEdit == null || subjectEdit.getText().length() == 0)
                && transformBody(getBodyText()).equals(transformBody(getSignatureBlock()))
                && attachmentsEditor.getAttachments().isEmpty();
    }

    private String describeForm() {
        if (mRootView == null) {
            return null;
        }
        return toLetterView.getRecipientsText() + '\u0000' + copyLetterView.getRecipientsText() + '\u0000'
                + blindCopyLetterView.getRecipientsText() + '\u0000'
                + (subjectEdit == null ? "" : subjectEdit.getText().toString()) + '\u0000' + getBodyText();
    }

    /**
     * Asks whether to keep the mail as a draft: yes saves it and closes, no closes without it.
     */
    public void showSaveDraftDialog() {
        BaseActionDialog dialog = BaseActionDialog.newInstance(R.string.save_draft_title, R.string.save_draft_message,
                R.string.save_draft_ok, R.string.save_draft_discard);
        dialog.bindTarget(this, RequestCode.SAVE_DRAFT);
        getFragmentManager().beginTransaction().add(dialog, TAG_SAVE_DRAFT).commitAllowingStateLoss();
    }

    // ---- sending ----

    /**
     * The checks a mail must pass before it is sent, in the order their errors are shown.
     */
    protected List<UserDataValidator.Result> getSendValidations() {
        RecipientsData recipients = collectRecipients();
        List<UserDataValidator.Result> results = new ArrayList<>();
        results.add(validateInternetConnection());
        results.add(new RecipientsValidator().getValidationResult(recipients));
        results.add(new EmailAddressesValidator().getValidationResult(recipients));
        results.add(new AttachmentsSizeValidator().getValidationResult(
                attachmentsEditor.totalSize(attachmentsEditor.getAddedAttachments())));
        return results;
    }

    protected UserDataValidator.Result validateInternetConnection() {
        return new InternetConnectionValidator(getActivity()).getValidationResult(null);
    }

    /**
     * The recipients as they will be sent. While the header is collapsed the combined row holds
     * Cc and Bcc: its addresses that are in the Bcc row stay blind copies, the others are copies.
     */
    protected RecipientsData collectRecipients() {
        List<EmailAddress> toList = toLetterView.getRecipients();
        List<EmailAddress> ccList;
        List<EmailAddress> bccList;
        if (mHeader == null || mHeader.isExpanded()) {
            ccList = copyLetterView.getRecipients();
            bccList = blindCopyLetterView.getRecipients();
        } else {
            List<String> blind = new ArrayList<>();
            for (EmailAddress address : blindCopyLetterView.getRecipients()) {
                blind.add(address.getEmail());
            }
            ccList = new ArrayList<>();
            bccList = new ArrayList<>();
            for (EmailAddress address : copyBlindCopyLetterView.getRecipients()) {
                (blind.contains(address.getEmail()) ? bccList : ccList).add(address);
            }
        }
        return new RecipientsData(toList, ccList, bccList);
    }

    /**
     * Validates and sends the mail.
     */
    protected void sendMessage() {
        if (mSending) {
            return;
        }
        for (UserDataValidator.Result result : getSendValidations()) {
            if (result.isError()) {
                onValidationFailed(result);
                return;
            }
        }
        SendProgress progress = new SendProgress(this);
        SendMailParameters.Builder builder = createSendParamsFactory(progress).buildSendParams();
        fillSendParameters(builder);
        startSending(builder, progress, false);
    }

    private void saveDraft() {
        SendProgress progress = new SendProgress(this);
        SendMailParameters.Builder builder = createSendParamsFactory(progress).buildEditParams();
        fillSendParameters(builder);
        startSending(builder, progress, true);
    }

    private void startSending(SendMailParameters.Builder builder, SendProgress progress, boolean draft) {
        mSending = true;
        addDetachable(progress);
        showProgress(draft);
        onSendStarted();
        postAccessEvent(new SendEvent(this, builder, draft));
    }

    /**
     * Fills the parameters of the mail from the form.
     */
    protected void fillSendParameters(SendMailParameters.Builder builder) {
        RecipientsData recipients = collectRecipients();
        builder.setAttachmentsEditor(attachmentsEditor)
                .setTo(TextUtils.join(", ", recipients.getTo()))
                .setCc(TextUtils.join(", ", recipients.getCc()))
                .setBcc(TextUtils.join(", ", recipients.getBcc()))
                .setSubject(subjectEdit.getText().toString())
                .setMessageBodyPlain(transformBody(getBodyText()))
                .setMessageBodyHtml(getHtmlBody());
    }

    /**
     * The parameters factory of this kind of mail: a new message is sent as such and kept as a
     * new draft.
     */
    @SuppressWarnings("unchecked")
    protected SendParamsFactory createSendParamsFactory(ProgressDetachable progressDetachable) {
        // The new-draft builder is package-private in cmd.sendmessage; ForwardSendParamsFactory's
        // edit builder is that one (a forward, too, is saved as a new draft).
        final SendParamsFactory<AttachmentProgress> drafts = new ForwardSendParamsFactory<AttachmentProgress>(progressDetachable, null);
        return new SendParamsFactory<AttachmentProgress>(progressDetachable, null) {
            @Override
            public SendMailParameters.Builder<AttachmentProgress> createEditBuilder() {
                return drafts.createEditBuilder();
            }

            @Override
            public SendMailParameters.Builder<AttachmentProgress> createSendBuilder() {
                return new SendMailParameters.Builder<AttachmentProgress>();
            }
        };
    }

    private void showProgress(boolean draft) {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        String title = getString(draft ? R.string.saving_draft : R.string.sending_mail);
        dialog.setArguments(hasAttachments() ? ProgressDialogFragment.createArgumentsWithMax(title, 100)
                : ProgressDialogFragment.createArguments(title));
        dialog.setTargetFragment(this, RequestCode.PROGRESS.id());
        getFragmentManager().beginTransaction().add(dialog, TAG_PROGRESS).commitAllowingStateLoss();
    }

    private void dismissProgress() {
        ProgressDialogFragment dialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    void onUploadProgress(AttachmentProgress progress) {
        ProgressDialogFragment dialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS);
        if (dialog == null || !dialog.isShowingDialog()) {
            return;
        }
        dialog.setMessage(progress.getFileName());
        long total = progress.hasTotalBytes() ? progress.getTotalBytes()
                : attachmentsEditor.totalSize(attachmentsEditor.getAttachments());
        if (total > 0) {
            dialog.setProgress((int) Math.min(100, progress.getBytesUploaded() * 100 / total));
        }
    }

    /**
     * A check failed: its message is shown and nothing is sent.
     */
    protected void onValidationFailed(UserDataValidator.Result errorResult) {
        Toast.makeText(getActivity(), errorResult.getErrorMessage(getActivity()), Toast.LENGTH_LONG).show();
    }

    /**
     * The send (or draft save) has been started.
     */
    protected void onSendStarted() {
        LOG.d("sending started from " + login);
    }

    /**
     * The send (or draft save) has finished: on success the host is told to close, otherwise the
     * error is shown and the form stays.
     */
    protected void onCommandComplete(BaseCommand command) {
        mSending = false;
        mSendCommand = null;
        dismissProgress();
        if (command.isCancelled()) {
            return;
        }
        if (command.getResult() instanceof CommandStatus.OK) {
            setModified(false);
            closeAfterSuccess();
        } else {
            SendErrorDialog.withMessage(getString(R.string.send_mail_error))
                    .show(getFragmentManager(), "send_error_dialog");
        }
    }

    private void closeAfterSuccess() {
        Activity activity = getActivity();
        if (activity instanceof OnCloseListener) {
            ((OnCloseListener) activity).onSuccessClose();
        } else if (activity != null) {
            activity.finish();
        }
    }

    void setSendCommand(Cancelable command) {
        mSendCommand = command;
    }

    // ---- menu ----

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.new_mail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.toolbar_action_send) {
            sendMessage();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ---- attachments ----

    /**
     * Shows where attachments can be taken from, next to the anchor.
     */
    protected void showAttachPopup(View anchor, int offsetX, int offsetY) {
        if (anchor == null || isContentLocked()) {
            return;
        }
        if (mAttachPopup != null) {
            mAttachPopup.dismiss();
        }
        final List<AttachSource> sources = Arrays.asList(AttachSource.values());
        mAttachPopup = new OverflowPopupWindow<>(getActivity(), sources, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAttachPopup.dismiss();
                mAttachPopup = null;
                pickAttachments(sources.get(position));
            }
        });
        mAttachPopup.showAsDropDown(anchor, offsetX, offsetY);
    }

    private void pickAttachments(AttachSource source) {
        if (source.needsStorage() && !Permission.WRITE_EXTERNAL_STORAGE.isGranted(getActivity())) {
            mPendingSource = source;
            Permission.WRITE_EXTERNAL_STORAGE.request(this, RequestCode.LOAD_ATTACH_PERMISSION);
            return;
        }
        startActivityWithCode(source.createIntent(getActivity()), source.getRequestCode());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (RequestCode.from(requestCode) == RequestCode.GET_PERMISSIONS_FOR_FRAGMENT && mRootView != null
                && !Permission.READ_CONTACTS.shouldBeRequested(getActivity())) {
            // Contacts are readable now: the suggestions drop the permission offer and the
            // address book is synced so they are current.
            mSuggestionAdapters.clear();
            for (CompoundLetterView view : new CompoundLetterView[]{toLetterView, copyLetterView, blindCopyLetterView, copyBlindCopyLetterView}) {
                if (view != null) {
                    setSuggestions(view);
                }
            }
            dataManager.requestUrgentSync("gmail.google.mail.app.contacts");
        }
        if (RequestCode.from(requestCode) == RequestCode.LOAD_ATTACH_PERMISSION && mPendingSource != null) {
            AttachSource source = mPendingSource;
            mPendingSource = null;
            if (Permission.WRITE_EXTERNAL_STORAGE.isGranted(getActivity())) {
                startActivityWithCode(source.createIntent(getActivity()), source.getRequestCode());
            }
        }
    }

    private void addLocalFiles(Collection<String> paths) {
        List<MailAttacheEntry> entries = new ArrayList<>();
        for (String path : paths) {
            File file = new File(path);
            if (file.isFile()) {
                entries.add(new MailAttacheEntryLocalFile(file.length(), file.getName(), file.getAbsolutePath(),
                        Uri.fromFile(file).toString(), null));
            }
        }
        if (!entries.isEmpty()) {
            attachmentsEditor.addAttachments(entries);
        }
    }

    /**
     * Where attachments can be taken from.
     */
    enum AttachSource implements ScaleAttachDialog.DialogActionItem {
        GALLERY(R.string.attach_from_gallery, R.drawable.ic_attach_gallery, RequestCode.GET_ATTACH_FROM_GALLERY_BROWSER) {
            @Override
            Intent createIntent(Context context) {
                return new Intent(context, GalleryActivity.class)
                        .putExtra(GalleryActivity.EXTRA_PARAMS, new GalleryBaseFragment.GalleryParams(true, true));
            }
        },
        FILES(R.string.attach_from_files, R.drawable.ic_attach_file, RequestCode.GET_ATTACH_FROM_FILE_BROWSER) {
            @Override
            Intent createIntent(Context context) {
                return new Intent(context, ru.pelraro.ui.MailFileBrowserActivity.class);
            }
        },
        OTHER_APP(R.string.attach_from_other_app, R.drawable.ic_attach_other, RequestCode.GET_ATTACH_FROM_ANOTHER_APP) {
            @Override
            Intent createIntent(Context context) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
                return Intent.createChooser(intent, context.getString(R.string.attach_from_other_app));
            }

            @Override
            boolean needsStorage() {
                return false;
            }
        };

        private final int mTitle;
        private final int mIcon;
        private final RequestCode mRequestCode;

        AttachSource(int title, int icon, RequestCode requestCode) {
            mTitle = title;
            mIcon = icon;
            mRequestCode = requestCode;
        }

        abstract Intent createIntent(Context context);

        boolean needsStorage() {
            return true;
        }

        RequestCode getRequestCode() {
            return mRequestCode;
        }

        @Override
        public String toString(Context context) {
            return context.getString(mTitle);
        }

        @Override
        public String getTag(Context context) {
            return name();
        }

        @Override
        public int getIconResId() {
            return mIcon;
        }
    }

    // ---- results ----

    @Override
    public void onRequestResult(RequestCode code, int resultCode, Intent data) {
        super.onRequestResult(code, resultCode, data);
        onActivityResult(code, resultCode, data);
    }

    /**
     * Results of the screens and dialogs the form started, with a typed request code.
     */
    @SuppressWarnings("unchecked")
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCode.PROGRESS) {
            // The progress dialog reports 0 when the user cancels the send.
            if (resultCode == 0 && mSendCommand != null) {
                mSendCommand.cancel();
            }
            return;
        }
        if (requestCode == RequestCode.SAVE_DRAFT) {
            if (resultCode == Activity.RESULT_OK) {
                saveDraft();
            } else if (resultCode == Activity.RESULT_CANCELED && getActivity() != null) {
                getActivity().finish();
            }
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case SELECT_ADDRESS_FOR_TO_FIELD:
                addPickedAddress(toLetterView, data);
                break;
            case SELECT_ADDRESS_FOR_CC_FIELD:
                addPickedAddress(copyLetterView, data);
                break;
            case SELECT_ADDRESS_FOR_BCC_FIELD:
                addPickedAddress(blindCopyLetterView, data);
                break;
            case SELECT_ADDRESS_FOR_CC_BCC_FIELD:
                addPickedAddress(copyBlindCopyLetterView, data);
                // The collapsed row shows Cc and Bcc; what is picked into it is a copy, which the
                // expanded header reads from the Cc row.
                addPickedAddress(copyLetterView, data);
                break;
            case GET_ATTACH_FROM_FILE_BROWSER:
            case GET_ATTACH_FROM_GALLERY_BROWSER:
                Serializable files = data.getSerializableExtra(FileBrowserActivity.EXTRA_FILE_SET);
                if (files instanceof Collection) {
                    addLocalFiles((Collection<String>) files);
                }
                break;
            case GET_ATTACH_FROM_ANOTHER_APP:
                NewMailParameters picked = ShareParametersParser.createSharingParser(getActivity()).parse(data);
                if (picked.getAttachments() != null && !picked.getAttachments().isEmpty()) {
                    attachmentsEditor.addAttachments(new ArrayList<MailAttacheEntry>(picked.getAttachments()));
                }
                break;
            default:
                break;
        }
    }

    private void addPickedAddress(CompoundLetterView view, Intent data) {
        String email = data.getStringExtra("contact_email");
        if (view != null && !TextUtils.isEmpty(email)) {
            RecipientChip chip = new RecipientChip(email, data.getStringExtra("contact_display_name"));
            if (!view.containsRecipient(chip)) {
                view.addBubble(chip);
            }
        }
    }

    // ---- state ----

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_ATTACHMENTS, attachmentsEditor.toState());
        outState.putString(STATE_LOGIN, login);
        outState.putBoolean(STATE_MODIFIED, mModified);
        outState.putString(STATE_PRISTINE, mPristineState);
        outState.putSerializable(STATE_PENDING_SOURCE, mPendingSource);
        if (mRootView != null) {
            outState.putStringArrayList(STATE_TO, toStrings(toLetterView));
            outState.putStringArrayList(STATE_COPY, toStrings(copyLetterView));
            outState.putStringArrayList(STATE_BLIND_COPY, toStrings(blindCopyLetterView));
            outState.putStringArrayList(STATE_COPY_BLIND_COPY, toStrings(copyBlindCopyLetterView));
            outState.putBoolean(STATE_HEADER_EXPANDED, mHeader != null && mHeader.isExpanded());
        }
    }

    private static ArrayList<String> toStrings(CompoundLetterView view) {
        ArrayList<String> result = new ArrayList<>();
        if (view != null) {
            for (EmailAddress address : view.getRecipients()) {
                result.add(new RecipientChip(address.getEmail(), address.getName()).toString());
            }
        }
        return result;
    }

    private void restoreRecipients(Bundle savedInstanceState) {
        restoreRecipients(savedInstanceState.getStringArrayList(STATE_TO), toLetterView);
        restoreRecipients(savedInstanceState.getStringArrayList(STATE_COPY), copyLetterView);
        restoreRecipients(savedInstanceState.getStringArrayList(STATE_BLIND_COPY), blindCopyLetterView);
        restoreRecipients(savedInstanceState.getStringArrayList(STATE_COPY_BLIND_COPY), copyBlindCopyLetterView);
        if (mHeader != null && savedInstanceState.getBoolean(STATE_HEADER_EXPANDED)) {
            mHeader.setExpanded(true);
        }
    }

    private static void restoreRecipients(List<String> values, CompoundLetterView view) {
        if (values == null || view == null) {
            return;
        }
        for (String value : values) {
            view.addBubble(new RecipientChip(value));
        }
    }

    @Override
    public void onDestroyView() {
        if (mAttachPopup != null) {
            mAttachPopup.dismiss();
            mAttachPopup = null;
        }
        attachmentsEditor.setChangeListener(null);
        super.onDestroyView();
    }

    // ---- events ----

    /**
     * Uploads the attachments' progress into the progress dialog of the fragment it is attached to.
     */
    private static class SendProgress extends ProgressDetachable<NewMailFragment, AttachmentProgress> {

        private static final long serialVersionUID = 6237771234823364091L;

        SendProgress(NewMailFragment fragment) {
            super(fragment);
        }

        @Override
        protected void onProgressUpdate(AttachmentProgress progress) {
            NewMailFragment fragment = getProgressTarget();
            if (fragment != null && fragment.isAdded()) {
                fragment.onUploadProgress(progress);
            }
        }
    }

    /**
     * Sends the built mail (or saves it as a draft) from the sending account, once access is
     * granted; completion goes to the fragment it is attached to.
     */
    private static class SendEvent extends FragmentAccessEvent<NewMailFragment> {

        private static final long serialVersionUID = -2718352958430125784L;

        /**
         * Not kept across process death: an event restored without it has nothing to send.
         */
        private final transient SendMailParameters.Builder mBuilder;
        private final String mLogin;
        private final boolean mDraft;

        SendEvent(NewMailFragment fragment, SendMailParameters.Builder builder, boolean draft) {
            super(fragment);
            mBuilder = builder;
            mLogin = fragment.login;
            mDraft = draft;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            if (mBuilder == null) {
                onEventComplete();
                return;
            }
            Cancelable command = getDataManagerOrThrow().startSendingMailMessage(mLogin, holder, mBuilder, this);
            NewMailFragment fragment = getFragment();
            if (fragment != null) {
                fragment.setSendCommand(command);
            }
        }

        @Override
        public void onComplete(NewMailFragment fragment, BaseCommand cmd) {
            LOG.d((mDraft ? "draft saved: " : "mail sent: ") + cmd.getResult());
            fragment.onCommandComplete(cmd);
        }
    }
}
