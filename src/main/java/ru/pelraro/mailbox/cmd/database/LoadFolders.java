/*
 * Loads all folders of one account, given as the command's String params, as an unmodifiable list
 * on the DATABASE pool. request builds the query in a fixed order. customizeBuilder may first
 * adjust the builder, then the account condition is added, and customizeWhere may extend the where
 * clause before the query runs.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

@ExecutionPool(pool = "DATABASE")
public class LoadFolders extends AbstractDaoCommand<String, MailBoxFolder, Integer> {

    public LoadFolders(Context context, String account) {
        super(context, MailBoxFolder.class, account);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> daoType)
            throws SQLException {
        QueryBuilder<MailBoxFolder, Integer> builder = customizeBuilder(daoType.queryBuilder());
        Where<MailBoxFolder, Integer> where = builder.where();
        where.eq("account", getParams());
        List<MailBoxFolder> list = Collections.unmodifiableList(customizeWhere(where).query());
        return new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(list);
    }

    protected QueryBuilder<MailBoxFolder, Integer> customizeBuilder(
            QueryBuilder<MailBoxFolder, Integer> builder) {
        return builder;
    }

    /**
     * Receives the where clause already holding the account condition, so any added condition must
     * be joined to it with and() or or().
     */
    protected Where<MailBoxFolder, Integer> customizeWhere(Where<MailBoxFolder, Integer> where)
            throws SQLException {
        return where;
    }

}
