/*
 * Adapts DbMergerDelegate to mailbox folders of the account named in the MergeFolders parameters;
 * the untyped callbacks cast to MailBoxFolder and delegate to typed methods. The stored range is
 * the account's folder list in ascending id order, and field mapping goes through
 * MailBoxFolder.map. Removal at either end deletes the account's folders before or after a given
 * element, or all of them when the element is null, and adds the count to mRemoved.
 */
package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MailboxFolderIntegerDbMergerDelegate", logLevel = Level.I)
class MailboxFolderMergerDelegate extends DbMergerDelegate {

	private MergeFolders mergeFolders;

	public MailboxFolderMergerDelegate(MergeFolders mergeFolders, Dao<MailBoxFolder, Integer> dao, Comparator<MailBoxFolder> elementComparator) {
		super(dao, elementComparator);
		this.mergeFolders = mergeFolders;
	}

	public void mapFolderFields(MailBoxFolder source, MailBoxFolder target) {
		MailBoxFolder.map(source, target);
	}

	@Override
	protected PreparedQuery prepareCorrespondingRangeQuery(QueryBuilder qb, Identifier remoteTopElement, Identifier remoteLastElement, List storedElements) throws SQLException {
		return buildRangeQuery(qb, (MailBoxFolder) remoteTopElement, (MailBoxFolder) remoteLastElement, storedElements);
	}

	protected PreparedQuery<MailBoxFolder> buildRangeQuery(QueryBuilder<MailBoxFolder, Integer> qb, MailBoxFolder remoteTopElement, MailBoxFolder remoteLastElement, List<MailBoxFolder> storedElements) throws SQLException {
		// Only the account filters this range; the remote bounds do not narrow the query.
		Where<MailBoxFolder, Integer> where = qb.orderBy("_id", true).where();
		where.eq("account", mergeFolders.getParams().getAccount());
		return qb.prepare();
	}

	@Override
	public int removeTop(Identifier element) {
		return deleteUpToIndex((MailBoxFolder) element);
	}

	/**
	 * With an element, deletes the account's folders whose _id is at most the element's index,
	 * except the element's own id. A null element deletes all of the account's folders. A SQL
	 * failure counts as 0 deleted.
	 */
	public int deleteUpToIndex(MailBoxFolder element) {
		int deleted;
		try {
			if (element == null) {
				deleted = deleteAllForAccount();
			} else {
				deleted = getDao().delete(getDao().queryBuilder().orderBy("_id", true).where()
						.eq("account", mergeFolders.getParams().getAccount())
						.and().le("_id", element.getIndex())
						.and().ne("_id", element.getId()).query());
			}
		} catch (SQLException e) {
			e.printStackTrace();
			deleted = 0;
		}
		// Runs after either branch, so a failure adds 0.
		mRemoved += deleted;
		return deleted;
	}

	/**
	 * Returns the number of folders deleted for the account, or 0 if the query or the delete
	 * fails.
	 */
	private int deleteAllForAccount() {
		try {
			return getDao().delete(getDao().queryForEq("account", mergeFolders.getParams().getAccount()));
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public int removeBottom(Identifier element) {
		return deleteAfterIndex((MailBoxFolder) element);
	}

	/**
	 * With an element, deletes the account's folders whose _id is greater than the element's id; a
	 * null element deletes all of the account's folders.
	 */
	public int deleteAfterIndex(MailBoxFolder element) {
		int deleted;
		try {
			if (element == null) {
				deleted = deleteAllForAccount();
			} else {
				deleted = getDao().delete(getDao().queryBuilder().orderBy("_id", true).where().eq("account", mergeFolders.getParams().getAccount())
						.and().gt("_id", element.getId())
						.and().ne("_id", element.getId()).query());
			}
		} catch (SQLException e) {
			e.printStackTrace();
			deleted = 0;
		}
		mRemoved += deleted;
		return deleted;
	}

	@Override
	public boolean hasElement(Identifier element) {
		return isStored((MailBoxFolder) element);
	}

	public boolean isStored(MailBoxFolder element) {
		return true;
	}

	@Override
	public void mapFrom(Object source, Object target) {
		mapFolderFields((MailBoxFolder) source, (MailBoxFolder) target);
	}
}
