package ru.pelraro.mailbox.content.cache;

import android.net.Uri;

import java.util.List;

import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.ResourceObservable;
import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;

/**
 * The mail filters of all accounts; getAll answers for the account last set.
 */
public class FiltersCache extends BufferedCacheImpl<Filter, Integer> {

    private String mAccountName;

    public FiltersCache(MailboxContext context, ResourceObservable resourceObservable) {
        super(context, resourceObservable);
    }

    public synchronized void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    public synchronized List<Filter> getAll() {
        final String account = mAccountName;
        return getElements(new SimpleCacheImpl.SelectCondition<Filter>() {
            @Override
            public boolean suits(Filter filter) {
                return account != null && account.equals(filter.getAccountName());
            }
        });
    }

    @Override
    protected void notifyChanged() {
        notifyResourceChanged(new UriBuilder() {
            @Override
            public Uri getUri() {
                return Filter.getContentUri(getContext().getProfile().getLogin());
            }
        });
    }
}
