/*
 * Shows mail search results, whose messages can come from different folders. Each of the four view
 * modes is subclassed so that, on top of the base binding, a row shows its message's folder name
 * and a sender label. That label falls back from the author to the parsed From name and address.
 * The folder name comes from the application's DataManager, using the AccessCallBackHolder given
 * at construction. The observer watches only the message list and single-message content types.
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

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.HeadersListener;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.CountsListener;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailMessageIdMatcher;
import ru.pelraro.util.bitmapfun.upgrade.CrossFadeImageViewTarget;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SearchMailMessagesAdapter")
public class SearchMailMessagesAdapter extends MailMessagesObserverAdapter<MailMessage, SearchMailMessagesAdapter.FolderViewHolder> {

    /**
     * Taken from the application at construction; the constructor casts the application context to
     * MailApplication, so it must be one.
     */
    private DataManager dataManager;
    /**
     * Passed into every folder lookup made by bindFolder.
     */
    private AccessCallBackHolder accessCallBackHolder;

    @Override
    protected FolderViewHolder createItemHolder(ViewGroup parent) {
        // Goes through newViewHolder, which a subclass can override to supply a different holder.
        return newViewHolder(parent);
    }

    public SearchMailMessagesAdapter(Context context, CountsListener counter, AccessCallBackHolder accessCallBackHolder, HeadersListener listener) {
        super(context, counter, listener);
        this.dataManager = ((MailApplication) context.getApplicationContext()).getDataManager();
        this.accessCallBackHolder = accessCallBackHolder;
    }

    @Override
    protected MailboxDataObserver createObserver(HeadersListener listener) {
        // Unlike in the regular adapter, folder content changes are not observed, only changes to
        // the message list and to single messages.
        return new MailboxDataObserver(listener, "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.mail_message",
                "vnd.android.cursor.item/vnd.gmail.google.mail.app.content.mail_message");
    }

    @Override
    protected Matcher2<MailMessage> createMatcher(MailViewFragment.HeaderInfo<?> headerInfo) {
        return new MailMessageIdMatcher(headerInfo.getMailMessageId());
    }

    @Override
    protected ViewMode<?> createAvatarMode() {
        // In every view mode, bindFolder runs after the base binding of the details and of the
        // access-denied row. In the avatar modes, the date step loads the avatar instead of
        // binding a date.
        return new AvatarMode() {
            @Override
            void bindItemDetails(View convertView, @Nullable AvatarViewHolder<FolderViewHolder, MailMessage> holder, @NonNull MailMessage item, int position) {
                super.bindItemDetails(convertView, holder, item, position);
                bindFolder(holder, item);
            }

            @Override
            void bindDate(AvatarViewHolder<FolderViewHolder, MailMessage> holder, @NonNull MailMessage item) {
                loadAvatar(holder, item);
            }

            @Override
            void bindSender(AvatarViewHolder<FolderViewHolder, MailMessage> holder, @NonNull MailMessage item) {
                // Qualified with the outer class because this mode has its own bindSender; an
                // unqualified call would resolve to the mode's own method and recurse.
                SearchMailMessagesAdapter.this.bindSender(holder, item);
            }

            @Override
            void bindAccessDenied(View convertView, @Nullable AvatarViewHolder<FolderViewHolder, MailMessage> holder, @NonNull MailMessage item, int position) {
                super.bindAccessDenied(convertView, holder, item, position);
                bindFolder(holder, item);
            }
        };
    }

    @Override
    protected ViewMode<?> createAvatarSnippetMode() {
        return new AvatarSnippetMode() {
            @Override
            void bindItemDetails(View convertView, @Nullable AvatarSnippetViewHolder<FolderViewHolder, MailMessage> holder, @NonNull MailMessage item, int position) {
                super.bindItemDetails(convertView, holder, item, position);
                bindFolder(holder, item);
            }

            @Override
            void bindDate(AvatarSnippetViewHolder<FolderViewHolder, MailMessage> holder, @NonNull MailMessage item) {
                loadAvatar(holder, item);
            }

            @Override
            void bindSender(AvatarSnippetViewHolder<FolderViewHolder, MailMessage> holder, @NonNull MailMessage item) {
                SearchMailMessagesAdapter.this.bindSender(holder, item);
            }

            @Override
            void bindAccessDenied(View convertView, @Nullable AvatarSnippetViewHolder<FolderViewHolder, MailMessage> holder, @NonNull MailMessage item, int position) {
                super.bindAccessDenied(convertView, holder, item, position);
                bindFolder(holder, item);
            }
        };
    }

    @Override
    protected ViewMode<?> createPlainMode() {
        return new PlainMode() {
            @Override
            void bindItemDetails(View convertView, @Nullable MailViewHolder<FolderViewHolder, MailMessage> holder, @NonNull MailMessage item, int position) {
                // In plain mode the details step goes through the local bindAccessDenied, which
                // runs the base details binding and then bindFolder.
                bindAccessDenied(convertView, holder, item, position);
            }

            @Override
            void bindSender(MailViewHolder<FolderViewHolder, MailMessage> holder, @NonNull MailMessage item) {
                // The raw-typed helper lets the generic holder reach the outer bindSender, which
                // takes a raw MailViewHolder.
                bindSenderHelper(holder, item);
            }

            @SuppressWarnings("unchecked")
            void bindSenderHelper(MailViewHolder holder, @NonNull MailMessage item) {
                SearchMailMessagesAdapter.this.bindSender(holder, item);
            }

            @SuppressWarnings("unchecked")
            void bindAccessDenied(View convertView, @Nullable MailViewHolder<FolderViewHolder, MailMessage> holder, @NonNull MailMessage item, int position) {
                super.bindItemDetails(convertView, holder, item, position);
                bindFolder(holder, item);
            }
        };
    }

    @Override
    protected ViewMode<?> createSnippetMode() {
        return new SnippetMode() {
            @Override
            void bindItemDetails(View convertView, @Nullable SnippetViewHolder<FolderViewHolder, MailMessage> holder, @NonNull MailMessage item, int position) {
                super.bindItemDetails(convertView, holder, item, position);
                bindFolder(holder, item);
            }

            @Override
            void bindSender(SnippetViewHolder<FolderViewHolder, MailMessage> holder, @NonNull MailMessage item) {
                // Same raw-type path as in plain mode: the cast drops the generic parameters
                // before the outer bindSender is called.
                bindSenderHelper((SnippetViewHolder) holder, item);
            }

            @SuppressWarnings("unchecked")
            void bindSenderHelper(SnippetViewHolder holder, @NonNull MailMessage item) {
                SearchMailMessagesAdapter.this.bindSender(holder, item);
            }

            @Override
            @SuppressWarnings("unchecked")
            void bindAccessDenied(View convertView, @Nullable SnippetViewHolder<FolderViewHolder, MailMessage> holder, @NonNull MailMessage item, int position) {
                super.bindAccessDenied(convertView, holder, item, position);
                bindFolder(holder, item);
            }
        };
    }

    protected FolderViewHolder newViewHolder(ViewGroup root) {
        return new FolderViewHolder(root);
    }

    /**
     * Prefers the author. When it is empty, the label becomes "N <E>" if the parsed From header
     * has a name N with address E, or the bare address E otherwise.
     */
    private String getSenderLabel(MailMessage mail) {
        String name = mail.getAuthor();
        if (TextUtils.isEmpty(name)) {
            if (!TextUtils.isEmpty(mail.getParsedFrom().getName())) {
                name = mail.getParsedFrom().getName() + " <" + mail.getParsedFrom().getEmail() + ">";
            } else {
                name = mail.getParsedFrom().getEmail();
            }
        }
        return name;
    }

    private void bindFolder(MailViewHolder<FolderViewHolder, MailMessage> holder, @NonNull MailMessage item) {
        // Looks up the message's folder by its folder id; a null folder hides the label.
        MailBoxFolder folder = dataManager.getFolder(accessCallBackHolder, item.getFolderId());
        // Emptiness is tested on getName(), while the text shown comes from getName(getContext()).
        if (folder != null && !TextUtils.isEmpty(folder.getName())) {
            holder.views.folderView.setVisibility(View.VISIBLE);
            holder.views.folderView.setText(folder.getName(getContext()));
        } else {
            // Set to GONE explicitly so that a recycled row that last showed a folder does not
            // keep the old label.
            holder.views.folderView.setVisibility(View.GONE);
        }
    }

    private void bindSender(MailViewHolder holder, @NonNull MailMessage item) {
        String sender = getSenderLabel(item);
        //noinspection unchecked
        holder.views.senderView.setText(sender);
    }

    private void loadAvatar(AvatarViewHolder holder, @NonNull MailMessage item) {
        // Loads the avatar for the parsed From address and name into avatarView, using a
        // cross-fade image target.
        getImageLoader2().loadAvatar(
                holder.avatarView,
                item.getParsedFrom().getEmail(),
                item.getParsedFrom().getName(),
                getContext(),
                new CrossFadeImageViewTarget(holder.avatarView));
    }

    /**
     * Mail row holder that also holds the folder label; the row layout must contain a view with
     * the folder id for bindFolder to work.
     */
    public static class FolderViewHolder extends MailItemViewHolder {

        final TextView folderView;

        @SuppressWarnings("unchecked")
        public FolderViewHolder(View rootView) {
            super(rootView);
            folderView = (TextView) rootView.findViewById(R.id.folder);
        }
    }
}
