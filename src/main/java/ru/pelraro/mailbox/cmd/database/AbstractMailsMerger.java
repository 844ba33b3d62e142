/*
 * Adapts the generic DbMergerDelegate to the mail messages of one account. The untyped callbacks
 * (range query, corresponding range, removal at either end, presence, change, add and mapping)
 * cast to MailMessage and delegate to typed methods. Stored-message queries are narrowed by the
 * subclass's getBaseWhere clause and the account. When a stored range is collected, the ids of
 * messages whose thread representation has nonzero changes go into changedIds, and later change
 * callbacks skip them. Removal keeps messages marked in the changes column, and merging server
 * data keeps local values such as the content flag, generated id, thread, snippet and locally
 * changed state.
 */
package ru.pelraro.mailbox.cmd.database;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MailsMerger", logLevel = Level.V)
public abstract class AbstractMailsMerger extends DbMergerDelegate {

	private final String accountName;

	private final Dao<MailThreadRepresentation, Integer> threadRepresentationDao;
	private final Dao<MailThread, Integer> threadDao;
	private final Dao<MailMessageContent, Integer> contentDao;
	/**
	 * Replaced on each collectCorrespondingRange call and read by onChangedIfNotSynced.
	 */
	private Set<String> changedIds = new HashSet<>();

	public AbstractMailsMerger(Dao<MailMessage, Integer> mailMessageDao,
							   Dao<MailMessageContent, Integer> contentDao,
							   Dao<MailThreadRepresentation, Integer> threadRepresentationDao,
							   Dao<MailThread, Integer> threadDao,
							   String accountName) {
		super(mailMessageDao);
		this.threadRepresentationDao = threadRepresentationDao;
		this.threadDao = threadDao;
		this.accountName = accountName;
		this.contentDao = contentDao;
	}

	public String getAccountName() {
		return accountName;
	}

	@Override
	protected PreparedQuery prepareCorrespondingRangeQuery(QueryBuilder qb, Identifier remoteTopElement,
														   Identifier remoteLastElement, List storedElements) throws SQLException {
		return buildRangeQuery(qb, (MailMessage) remoteTopElement, (MailMessage) remoteLastElement, storedElements);
	}

	protected PreparedQuery<MailMessage> buildRangeQuery(QueryBuilder<MailMessage, Integer> qb,
														 MailMessage remoteTopElement,
														 MailMessage remoteLastElement,
														 List<MailMessage> storedElements) throws SQLException {
		// Selects stored ids from the last remote element up to the top remote element, both ends
		// included, in descending order, within the base clause and this account.
		Where<MailMessage, Integer> where = qb.orderBy("_id", false).where();
		where.raw(getBaseWhere().getStatement()).and().eq("account", accountName)
				.and().le("_id", remoteTopElement.getId()).and()
				.ge("_id", remoteLastElement.getId());
		return qb.prepare();
	}

	@Override
	public List getCorrespondingRange(Identifier topRemote, Identifier lastRemote, List stored) {
		return collectCorrespondingRange((MailMessage) topRemote, (MailMessage) lastRemote, stored);
	}

	public List<MailMessage> collectCorrespondingRange(MailMessage topRemote,
													   MailMessage lastRemote,
													   List<MailMessage> stored) {
		// The parent computes the range, and the changed-id set is rebuilt from it before
		// returning, so the set matches the latest collected range.
		final List<MailMessage> messages = super.getCorrespondingRange(topRemote, lastRemote, stored);
		changedIds = findChangedIds(messages);
		return messages;
	}

	/**
	 * A message id qualifies when a representation row with nonzero changes exists whose
	 * mail_thread matches the id of a thread row, and that thread's _id equals the message's
	 * mail_thread_id. Only the _id column is read. A failure before iteration yields an empty set,
	 * and a failure during iteration yields the ids gathered so far.
	 */
	private Set<String> findChangedIds(List<MailMessage> mailMessages) {
		final Set<String> changedIds = new HashSet<>();
		try {
			QueryBuilder<MailThread, Integer> threadQuery = threadDao.queryBuilder();
			// The raw clauses name the outer tables directly, which ties this subquery to the
			// representation and message rows of the enclosing queries.
			threadQuery.where().
					raw(String.format("%s.%s = `%s`.`%s`",
							"mail_thread", "id",
							"mail_thread_representation", "mail_thread")).and().
					raw(String.format("%s.%s = `%s`.`%s`",
							"mail_thread", "_id",
							"mail_message", "mail_thread_id"));

			QueryBuilder<MailThreadRepresentation, Integer> threadRepresentationQuery = threadRepresentationDao.queryBuilder();
			threadRepresentationQuery.where().ne("changes", 0).and().exists(threadQuery);

			GenericRawResults<String[]> rawResults = getDao().queryBuilder().selectColumns("_id").where().in("_id",
					MailMessage.extractIds(mailMessages)).and().exists(threadRepresentationQuery).queryRaw();
			try {
				for (String[] columns : rawResults)
					changedIds.add(columns[0]);
			} finally {
				rawResults.close();
			}
			if (!changedIds.isEmpty())
				;
		} catch (SQLException | java.io.IOException ignored) {

		}
		return changedIds;
	}

	@Override
	public long getWholeDatasetSize() {
		// Counts the account's rows that pass the base clause; if counting fails, the parent's
		// size is used instead.
		long size = 0;
		try {
			size = getDao().queryBuilder().where().raw(getBaseWhere().getStatement()).and().eq("account", accountName).countOf();
		} catch (SQLException e) {
			//use parnets
			size = super.getWholeDatasetSize();
		}
		return size;
	}

	/**
	 * Each of these three helpers returns a raw clause that keeps only rows whose changes column
	 * does not have the given bit value set. In SQLite, & binds tighter than !=, so the expression
	 * is a masked comparison. The removal queries combine all three clauses with the base clause
	 * and the account.
	 */
	private String getBit4ClearClause() throws SQLException {
		final Where<MailMessage, Integer> where = getDao().queryBuilder().where();
		where.raw("changes & " + 16 + " != " + 16);
		return where.getStatement();
	}

	private String getBit2ClearClause() throws SQLException {
		final Where<MailMessage, Integer> where = getDao().queryBuilder().where();
		where.raw("changes & " + 4 + " != " + 4);
		return where.getStatement();
	}

	private String getBit8ClearClause() throws SQLException {
		final Where<MailMessage, Integer> where = getDao().queryBuilder().where();
		where.raw("changes & " + 256 + " != " + 256);
		return where.getStatement();
	}

	@Override
	public int removeTop(Identifier element) {
		return deleteNewerThan((MailMessage) element);
	}

	/**
	 * With an element, deletes the account's messages with ids above its id that pass the three
	 * bit clauses. A null element deletes every removable message instead. Returns the delete
	 * count, or 0 when any SQL step fails.
	 */
	public int deleteNewerThan(MailMessage element) {
		int deleted = 0;
		try {
			if (element == null) {
				deleted = deleteAllRemovable();
			} else {
				deleted = deleteMessages(getDao().queryBuilder().orderBy("_id", false).where().raw(getBaseWhere().getStatement()).
						and().raw(getBit4ClearClause()).and().raw(getBit2ClearClause()).and().raw(getBit8ClearClause()).and().eq("account", accountName)
						.and().gt("_id", element.getId()).
								and().ne("_id", element.getId()).query());
			}
		} catch (SQLException e) {
			deleted = 0;
		}

		return deleted;
	}

	/**
	 * Filters in two stages: SQL excludes rows by the changes column, then hasPendingChanges drops
	 * messages whose local bitmask has bit 2, 4 or 8 set.
	 */
	private int deleteAllRemovable()  {
		int deleted = 0;
		try {
			final List<MailMessage> elements = getDao().queryBuilder().where().raw(getBaseWhere().getStatement())
					.and().raw(getBit4ClearClause()).and().raw(getBit2ClearClause()).and().raw(getBit8ClearClause())
					.and().eq("account", accountName).query();
			final List<MailMessage> removable = new ArrayList<>();
			for (MailMessage element : elements) {
				if (!hasPendingChanges(element))
					removable.add(element);
			}
			deleted = deleteMessages(removable);
		} catch (SQLException e) {
			deleted = 0;
		}
		return deleted;
	}

	@Override
	public int removeBottom(Identifier element) {
		return deleteOlderThan((MailMessage) element);
	}

	/**
	 * Mirrors deleteNewerThan for ids below the element's id, and also applies the
	 * hasPendingChanges filter before deleting.
	 */
	public  int deleteOlderThan(MailMessage element) {
		int deleted = 0;
		try {
			if (element == null)
				deleted = deleteAllRemovable();
			else {
				final List<MailMessage> elements = getDao().queryBuilder().orderBy("_id", false).where().raw(getBaseWhere().getStatement()).
						and().raw(getBit4ClearClause()).and().raw(getBit2ClearClause()).and().raw(getBit8ClearClause()).and().eq("account", accountName)
						.and().lt("_id", element.getId()).
								and().ne("_id", element.getId()).query();

				final List<MailMessage> removable = new ArrayList<>();
				for (MailMessage en : elements) {
					if (!hasPendingChanges(en))
						removable.add(en);
				}

				deleted = deleteMessages(removable);
			}
		} catch (SQLException e) {
			deleted = 0;
		}


		return deleted;
	}

	/**
	 * Protected, so subclasses can change how rows are removed; returns the count reported by the
	 * Dao.
	 */
	protected int deleteMessages(List<MailMessage> messages) throws SQLException {
		return getDao().delete(messages);
	}

	abstract Where<MailMessage, Integer> getBaseWhere() throws SQLException;

	@Override
	public boolean hasElement(Identifier element) {
		return isStored((MailMessage) element);
	}

	/**
	 * True when a row with the element's id exists for this account; a query failure counts as not
	 * stored.
	 */
	public boolean isStored(MailMessage element) {
		try {
			Dao<MailMessage, Integer> dao = getDao();
			List<MailMessage> items = dao.queryBuilder().where().eq("_id", element.getId()).and().eq("account", accountName).query();
			return items.size() != 0;
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Deletes, within this account, only the passed messages that have no pending local changes.
	 * mRemoved grows by the size of the whole passed list, including skipped messages, and only
	 * when the delete succeeds.
	 */
	@Override
	public void onElementsDeleted(List elements, int layer) {
		final List<String> ids = new ArrayList<>();
		for (MailMessage mailMessage : (List<MailMessage>) elements) {
			if (!hasPendingChanges(mailMessage))
				ids.add(mailMessage.getId());
		}
		try {
			deleteMessages(getDao().queryBuilder()
					.where()
					.in("_id", ids).and().eq("account", accountName).query());
			mRemoved += elements.size();
		} catch (SQLException ignored) {
		}
	}

	/**
	 * A zero bitmask returns false at once. Otherwise a message is pending when ChangesBitmask
	 * reports bit 2, 4 or 8 set.
	 */
	private boolean hasPendingChanges(MailMessage mailMessage) {
		if (mailMessage.getLocalChangesBitmask() == 0)
			return false;
		ChangesBitmask chBitmask = new ChangesBitmask.Builder(mailMessage.getLocalChangesBitmask()).build();
		return chBitmask.getBit(2) ||
				chBitmask.getBit(4) ||
				chBitmask.getBit(8);
	}

	@Override
	public void onElementChanged(Identifier serverItem, Identifier storedItem, int layer) {
		onChangedIfNotSynced((MailMessage) serverItem, (MailMessage) storedItem, layer);
	}

	/**
	 * Server changes for ids in changedIds are dropped; every other change goes to the parent's
	 * change handling.
	 */
	public void onChangedIfNotSynced(MailMessage serverItem, MailMessage storedItem, int layer) {
		if (!changedIds.contains(serverItem.getId())) {
			super.onElementChanged(serverItem, storedItem, layer);
		}
	}

	@Override
	public void mapFrom(Object source, Object target) {
		mergeMessage((MailMessage) source, (MailMessage) target);
	}

	/**
	 * Saves the target's local values before mapFrom overwrites them. The content flag and
	 * generated id are always restored; the thread id and snippet are restored only when the
	 * server value is null or empty. Locally changed fields are restored only when the saved
	 * bitmask is nonzero. For example, a stored snippet "Hi" with an empty server snippet stays
	 * "Hi".
	 */
	public void mergeMessage(MailMessage source, MailMessage target) {
		boolean hasContent = target.hasContent();
		int generateId = target.getGeneratedId();
		String threadId = target.getMailThreadId();
		String snippet = target.getSnippet();
		ChangeSnapshot localChanges = new ChangeSnapshot(target.getLocalChangesBitmask(),
				target.getFolderId(),
				target.isFlagged(),
				target.isUnread());
		target.mapFrom(source, target);
		target.setHasContent(hasContent);
		target.setGeneratedId(generateId);
		if (target.getMailThreadId() == null) {
			target.setMailThreadId(threadId);
		}
		if (TextUtils.isEmpty(target.getSnippet())) {
			target.setSnippet(snippet);
		}
		if (localChanges.getBitmask() != 0) {
			applyLocalChanges(target, localChanges);
		}
	}

	/**
	 * Restores the bitmask itself, then each value whose bit is set: bit 0 restores unread, bit 1
	 * restores flagged, and any of bits 2, 4 or 8 restores the folder id.
	 */
	private void applyLocalChanges(MailMessage source, ChangeSnapshot localChanges) {
		source.setLocalChangesBitmask(localChanges.getBitmask());
		ChangesBitmask chBitmask = new ChangesBitmask.Builder(localChanges.getBitmask()).build();
		if (chBitmask.getBit(0)) {
			source.setUnread(localChanges.isUnread());
		}
		if (chBitmask.getBit(1)) {
			source.setFlagged(localChanges.isFlagged());
		}
		if (chBitmask.getBit(2) || chBitmask.getBit(4) || chBitmask.getBit(8)) {
			source.setFolderId(localChanges.getFolderId());
		}
	}

	@Override
	public void onElementAdded(Identifier newElement, int layer) {
		insertMessage((MailMessage) newElement, layer);
	}

	/**
	 * The content flag is set from whether a content row with the same id exists for this account.
	 * If create throws and the row is already stored, the insert becomes an update through the
	 * change path. mAdded counts only successful creates.
	 */
	public void insertMessage(MailMessage element, int layer) {
		try {
			element.setHasContent(hasStoredContent(element));
	        getDao().create(element);
	        mAdded++;
		} catch (SQLException ignored) {
	      final String report = "unable to insert "+element+
		      ", element.getId =="+element.getId()+
		      ",account = "+element.getAccountName();
			if(isStored(element))
				updateMessage(element, layer);
		}
	}

	private boolean hasStoredContent(MailMessage element) throws SQLException {
		final List<MailMessageContent> items = contentDao.queryBuilder().where().
				eq("_id", element.getId())
				.and().eq("account",accountName).query();
		return items != null && !items.isEmpty();
	}

	/**
	 * Loads the stored row and passes it, with the incoming element, to onChangedIfNotSynced. When
	 * no row is found or the query fails, nothing is written.
	 */
	private void updateMessage(MailMessage element, int layer) {
	    try {
	        Dao<MailMessage, Integer> dao = getDao();
	        MailMessage currentItem = dao.queryBuilder().where().eq("_id", element.getId()).and().
			        eq("account", accountName).queryForFirst();
	        if(currentItem != null) {
		        onChangedIfNotSynced(element, currentItem, layer);
	        }
	    } catch (SQLException ignored) {
		    final String report = "unable to update "+element+
			    ", element.getId =="+element.getId()+
			    ",account = "+element.getAccountName();

	    }

	}

	/**
	 * Immutable copy of the target's locally editable values, taken before mapping so they survive
	 * the server overwrite.
	 */
	private static class ChangeSnapshot {

		private final int bitmask;
		private final long folderId;
		private final boolean flagged;
		private final boolean unread;


		public ChangeSnapshot(int bitmask, long folderId, boolean flagged, boolean unread) {
			this.bitmask = bitmask;
			this.folderId = folderId;
			this.flagged = flagged;
			this.unread = unread;
		}

		public int getBitmask() {
			return bitmask;
		}

		public long getFolderId() {
			return folderId;
		}

		public boolean isFlagged() {
			return flagged;
		}

		public boolean isUnread() {
			return unread;
		}
	}

}
