/*
 * Loads one MailBoxFolder for an account on the DATABASE pool. request replaces the inherited
 * path: it fetches every folder whose account matches the params tag, then scans them in memory
 * for the id held in the params value. When none matches, it returns a new empty MailBoxFolder.
 * createFolder is the one factory for that fallback, used by both request and createDefault, so
 * overriding it changes both.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

@ExecutionPool(pool = "DATABASE")
public class LoadFolder extends LoadEntity<Long, MailBoxFolder> {

	@Override
	protected MailBoxFolder createDefault() {
		return createFolder();
	}

	public LoadFolder(Context context, AccountIdParams<Long> account) {
		super(context, MailBoxFolder.class, account);
	}

	@Override
	public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> daoType)
	        throws SQLException {
		List<MailBoxFolder> folders = queryFolders(daoType);
		// getValue is unboxed into the long parameter, so a null id throws before the scan starts.
		MailBoxFolder folder = findFolderById(folders, getParams().getValue());
		MailBoxFolder result = folder == null? createFolder() : folder;
		return new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(result);
	}

	@Override
    protected QueryBuilder<MailBoxFolder, Integer> buildQuery(
            Dao<MailBoxFolder, Integer> daoType) throws SQLException {
		QueryBuilder<MailBoxFolder, Integer> builder = daoType.queryBuilder();
		builder.where().eq("account", getParams().getTag());
		return builder;
    }

	protected MailBoxFolder createFolder() {
		return new MailBoxFolder();
	}

	/**
	 * Linear scan that returns the first folder with a matching id, or null when there is none.
	 */
	private MailBoxFolder findFolderById(List<MailBoxFolder> folders, long id) {
		for (MailBoxFolder folder : folders) {
			if (folder.getId() == id) {
				return folder;
			}
		}
		return null;
	}
	
	private List<MailBoxFolder> queryFolders(Dao<MailBoxFolder, Integer> daoType)
	        throws SQLException {
		QueryBuilder<MailBoxFolder, Integer> builder = buildQuery(daoType);
		List<MailBoxFolder> list = daoType.query(builder.prepare());
		return list;
	}
}
