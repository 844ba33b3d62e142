package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Loads the folders of an account ordered by the given column, ascending.
 */
@ExecutionPool(pool = "DATABASE")
public class LoadFolderOrdered extends LoadFolders {

    private final String mOrderColumn;

    public LoadFolderOrdered(Context context, String account, String orderColumn) {
        super(context, account);
        mOrderColumn = orderColumn;
    }

    @Override
    protected QueryBuilder<MailBoxFolder, Integer> customizeBuilder(QueryBuilder<MailBoxFolder, Integer> builder) {
        return builder.orderBy(mOrderColumn, true);
    }
}
