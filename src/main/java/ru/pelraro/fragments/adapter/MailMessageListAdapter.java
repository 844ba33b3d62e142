/*
 * Turns mail messages into list rows on top of MailMessagesObserverAdapter. Each of the four
 * display modes (avatar, avatar with snippet, plain and snippet) supplies its own row layout.
 * After the base binding, each mode adds the folder label, and the avatar and plain modes also add
 * the snippet. When access is denied, a mode shows a protected-folder notice instead. The open
 * message is matched by its message id, and sender details are read from each message's parsed
 * From data. The folder label is looked up on every bind through the AccessCallBackHolder given at
 * construction, then compared with the folder currently on screen.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.List;

import ru.pelraro.fragments.mailbox.HeadersListener;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.CountsListener;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailMessageIdMatcher;

public class MailMessageListAdapter extends MailMessagesObserverAdapter<MailMessage, MailMessageListAdapter.MessageViewHolder> {

    /**
     * Passed to every folder lookup in showFolderName; the same holder is used for the adapter's
     * whole lifetime.
     */
    @NonNull
    private final AccessCallBackHolder callBackHolder;

    public MailMessageListAdapter(@NonNull Context context, @Nullable CountsListener countsListener, @Nullable HeadersListener headersListener, AccessCallBackHolder callBackHolder) {
        super(context, countsListener, headersListener);
        this.callBackHolder = callBackHolder;
    }

    @Override
    protected MessageViewHolder createItemHolder(ViewGroup parent) {
        // Delegates to a separate protected hook, so a subclass can return its own
        // MessageViewHolder subtype while the base contract stays the same.
        return createMessageViewHolder(parent);
    }

    protected MessageViewHolder createMessageViewHolder(ViewGroup parent) {
        return new MessageViewHolder(parent);
    }

    @Override
    protected BaseMailMessagesAdapter.Matcher2 createMatcher(MailViewFragment.HeaderInfo contentInfo) {
        // Rows are matched against the open content by mail-message id, not by thread id as in the
        // thread list.
        return new MailMessageIdMatcher(contentInfo.getMailMessageId());
    }

    @Override
    protected MailboxDataObserver createObserver(HeadersListener callBack) {
        // Android content MIME types, in order: the folder collection, the mail-message collection
        // and a single mail message ("dir" marks a collection, "item" a single row).
        return new MailboxDataObserver(callBack,
                "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.folder",
                "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.mail_message",
                "vnd.android.cursor.item/vnd.gmail.google.mail.app.content.mail_message"
        );
    }

    /**
     * The four sender accessors forward to package-level helpers further down, each of which reads
     * the message's parsed From data.
     */
    @Override
    String getSenderName(MailMessage item) {
        return getSenderNameText(item);
    }

    @Override
    String getSenderEmail(MailMessage item) {
        return getSenderEmailText(item);
    }

    @Override
    List getSenderEmails(MailMessage item) {
        return getSenderEmailList(item);
    }

    @Override
    String getSenderAddrs(MailMessage item) {
        return getSenderAddressesConciseText(item);
    }

    @Override
    protected ViewMode<?> createAvatarMode() {
        return new AvatarMode() {

            @Override
            void bindItemDetails(View v, BaseMailMessagesAdapter.AvatarViewHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                // Base details come first, then the snippet and folder label; both views are
                // rewritten on every bind, so a recycled row does not keep the text or visibility
                // of the previous message.
                super.bindItemDetails(v, holder, item, position);
                showSnippet(holder, item);
                showFolderName(holder, item);
            }

            @Override
            void bindAccessDenied(View v, BaseMailMessagesAdapter.AvatarViewHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                // The snippet view is reused for the protected-folder notice and the folder label
                // is hidden, so a denied message shows neither its text nor its folder.
                super.bindAccessDenied(v, holder, item, position);
                showProtectedFolderText(holder);
                hideFolderLabel(holder);
            }

            @Override
            int getLayoutResId() {
                return R.layout.thread_mail_list_item_avatars;
            }

            // Left empty, so the base mode's subject binding does not run for message rows; all
            // four modes do the same.
            @Override
            void bindSubject(BaseMailMessagesAdapter.MailViewHolder holder, MailMessage item) {
            }
        };
    }

    @Override
    protected ViewMode<?> createAvatarSnippetMode() {
        return new AvatarSnippetMode() {

            @Override
            void bindItemDetails(View v, BaseMailMessagesAdapter.AvatarSnippetViewHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                // This mode does not call showSnippet, unlike the avatar and plain modes; it only
                // adds the folder label.
                super.bindItemDetails(v, holder, item, position);
                showFolderName(holder, item);
            }

            @Override
            void bindAccessDenied(View v, BaseMailMessagesAdapter.AvatarSnippetViewHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                super.bindAccessDenied(v, holder, item, position);
                showProtectedFolderText(holder);
                hideFolderLabel(holder);
            }

            @Override
            int getLayoutResId() {
                return R.layout.thread_mail_list_item_snippets_avatars;
            }

            @Override
            void bindSubject(BaseMailMessagesAdapter.MailViewHolder holder, MailMessage item) {
            }
        };
    }

    @Override
    protected ViewMode<?> createPlainMode() {
        return new PlainMode() {

            @Override
            void bindItemDetails(View v, BaseMailMessagesAdapter.MailViewHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                super.bindItemDetails(v, holder, item, position);
                showSnippet(holder, item);
                showFolderName(holder, item);
            }

            @Override
            void bindAccessDenied(View v, BaseMailMessagesAdapter.MailViewHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                super.bindAccessDenied(v, holder, item, position);
                showProtectedFolderText(holder);
                hideFolderLabel(holder);
            }

            @Override
            int getLayoutResId() {
                return R.layout.thread_mail_list_item;
            }

            @Override
            void bindSubject(BaseMailMessagesAdapter.MailViewHolder holder, MailMessage item) {
            }
        };
    }

    @Override
    protected ViewMode<?> createSnippetMode() {
        return new SnippetMode() {

            @Override
            void bindItemDetails(View v, BaseMailMessagesAdapter.SnippetViewHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                super.bindItemDetails(v, holder, item, position);
                showFolderName(holder, item);
            }

            @Override
            void bindAccessDenied(View v, BaseMailMessagesAdapter.SnippetViewHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                super.bindAccessDenied(v, holder, item, position);
                showProtectedFolderText(holder);
                hideFolderLabel(holder);
            }

            @Override
            int getLayoutResId() {
                return R.layout.thread_mail_list_item_snippets;
            }

            @Override
            void bindSubject(BaseMailMessagesAdapter.MailViewHolder holder, MailMessage item) {
            }
        };
    }

    /**
     * Reads the display name from the parsed From data; only the concise-address helper below
     * needs the adapter context.
     */
    String getSenderNameText(MailMessage item) {
        return item.getParsedFrom().getName();
    }

    String getSenderEmailText(MailMessage item) {
        return item.getParsedFrom().getEmail();
    }

    List<String> getSenderEmailList(MailMessage item) {
        return item.getParsedFrom().getEmails();
    }

    String getSenderAddressesConciseText(MailMessage item) {
        return item.getParsedFrom().getAddrsConcise(getContext());
    }

    /**
     * Uses GONE rather than INVISIBLE, so the label takes no layout space.
     */
    private void hideFolderLabel(BaseMailMessagesAdapter.MailViewHolder<MessageViewHolder, MailMessage> holder) {
        holder.views.folderView.setVisibility(View.GONE);
    }

    /**
     * Overwrites the snippet with a localized notice; every caller also hides the folder label.
     */
    private void showProtectedFolderText(BaseMailMessagesAdapter.MailViewHolder<MessageViewHolder, MailMessage> holder) {
        holder.views.snippetView.setText(getContext().getString(R.string.message_in_protected_folder));
    }

    private void showSnippet(BaseMailMessagesAdapter.MailViewHolder<MessageViewHolder, MailMessage> holder, @NonNull MailMessage item) {
        holder.views.snippetView.setText(item.getSnippet());
    }

    private void showFolderName(BaseMailMessagesAdapter.MailViewHolder<MessageViewHolder, MailMessage> holder, @NonNull MailMessage item) {
        // Looks up the message's own folder through the callback holder and reads the current
        // folder id from the same inflateItemLayout() result.
        long targetFolderId = item.getFolderId();
        final MailBoxFolder targetFolder = inflateItemLayout().getFolder(callBackHolder, targetFolderId);
        long currentFolderId = inflateItemLayout().getCurrentFolderId();

        // The label is hidden when the message is in the folder already on screen, when the lookup
        // returns no folder, or when its plain name is empty. For example, while viewing folder 5,
        // a message in folder 5 gets no label, and one in folder 7 named Work shows folder 7's
        // context-aware name.
        if (targetFolderId == currentFolderId || targetFolder == null ||
                TextUtils.isEmpty(targetFolder.getName())) {
            holder.views.folderView.setVisibility(View.GONE);
        } else {
            holder.views.folderView.setVisibility(View.VISIBLE);
            holder.views.folderView.setText(targetFolder.getName(getContext()));
        }
    }

    /**
     * Holder for message rows: every layout returned by the modes must contain R.id.snippet and
     * R.id.folder, because the binders call setText and setVisibility on both views.
     */
    public static class MessageViewHolder extends MailItemViewHolder {

        final TextView snippetView;

        final TextView folderView;

        public MessageViewHolder(View view) {
            super(view);
            snippetView = (TextView) view.findViewById(R.id.snippet);
            folderView = (TextView) view.findViewById(R.id.folder);
        }
    }

}
