package ru.pelraro.mailbox.content.cache;

import android.net.Uri;

import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.ResourceObservable;
import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;
import ru.pelraro.mailbox.content.impl.UriMapper;

/**
 * The folders of all accounts, keyed by row id; lookups without a login answer for the account of
 * the current context.
 */
public class FoldersCache extends BufferedCacheImpl<MailBoxFolder, Integer> {

    public FoldersCache(MailboxContext context, ResourceObservable resourceObservable) {
        super(context, resourceObservable);
    }

    private String currentLogin() {
        MailboxProfile profile = getContext().getProfile();
        return profile != null ? profile.getLogin() : null;
    }

    /**
     * The folders of the current account, in server order.
     */
    public List<MailBoxFolder> getAll() {
        return getAll(currentLogin());
    }

    public synchronized List<MailBoxFolder> getAll(final String login) {
        return getElements(new SimpleCacheImpl.SelectCondition<MailBoxFolder>() {
            @Override
            public boolean suits(MailBoxFolder folder) {
                return login != null && login.equals(folder.getAccountName());
            }
        });
    }

    public MailBoxFolder get(long folderId) {
        return get(folderId, currentLogin());
    }

    public synchronized MailBoxFolder get(long folderId, String login) {
        if (login == null) {
            return null;
        }
        for (MailBoxFolder folder : getItems().values()) {
            if (folder.getId() == folderId && login.equals(folder.getAccountName())) {
                return folder;
            }
        }
        return null;
    }

    @Override
    protected void notifyChanged() {
        notifyResourceChanged(new UriBuilder() {
            @Override
            public Uri getUri() {
                return UriMapper.getFolderContentUri(currentLogin());
            }
        });
    }

    @Override
    public void clear() {
        super.clear();
        notifyResourceInvalidated(new UriBuilder() {
            @Override
            public Uri getUri() {
                return UriMapper.getFolderContentUri(currentLogin());
            }
        });
    }
}
