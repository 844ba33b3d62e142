/*
 * Maps a mail filter to an ORMLite table row and to content URIs per account. The string filter id
 * and account form a unique pair, while a separate generated int id is the row key. Conditions are
 * loaded eagerly with the filter. Equality, hashing and natural order all use the filter id; the
 * user order uses orderIndex instead.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

@DatabaseTable(tableName = "filters_table")
public class Filter implements BaseColumns, Serializable, Comparable<Filter>, Identifier<String>, RawId<Integer> {

	public static final String TABLE_NAME = "filters_table";

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.filters_table";

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.gmail.google.mail.app.content.filters_table";

	public static final String CONTENT_URI_PATH = "filters";

	/**
	 * Base URI; per-account filter URIs are built from it by getContentUri.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://gmail.google.mail.app.content/account");

	public static final String COL_NAME_ACCOUNT = "account";

	private static final String COL_NAME_MARK_READ = "mark_read";

	private static final String COL_NAME_IS_ENABLED = "is_enabled";

	private static final String COL_NAME_DEST_FOLDER = "dest_folder";

	private static final String COL_NAME_FROM_LIST = "from";

	private static final String COL_NAME_ORDER_INDEX = "order_index";

	private static final long serialVersionUID = 660500031944774455L;

    private static final String COL_NAME_DEST_FOLDER_NAME = "dest_folder_name";

    public Filter() {
	}

	/**
	 * Generated row key, separate from the string filter id held in the _ID column.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private int _id;

	/**
	 * The BaseColumns _ID column holds the string filter id; together with the account it must be
	 * unique, so one filter id can exist once per account.
	 */
	@DatabaseField(columnName = _ID, uniqueCombo = true)
	private String mFilterId;

	@DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
	private String mAccountName;

	/**
	 * Boxed so a row may store no destination folder.
	 */
	@DatabaseField(columnName = COL_NAME_DEST_FOLDER)
	private Long mDestFolder;

	@DatabaseField(columnName = COL_NAME_MARK_READ)
	private boolean mMarkRead;

	@DatabaseField(columnName = COL_NAME_IS_ENABLED)
	private boolean mEnabled;

    /**
     * Stored name of the destination folder, used when the folder itself cannot be looked up by
     * id.
     */
    @DatabaseField(columnName = COL_NAME_DEST_FOLDER_NAME)
    private String mDestFolderName;

    /**
     * Eager foreign collection: conditions are read together with the filter. getFrom and
     * getConditions both return this same live collection.
     */
    @ForeignCollectionField(columnName = COL_NAME_FROM_LIST, eager = true)
	private Collection<FilterCondition> mConditions = new ArrayList<FilterCondition>();

	/**
	 * Position in the user's list, read by UserComparator.
	 */
	@DatabaseField(columnName = COL_NAME_ORDER_INDEX)
	private int orderIndex;

	public Filter(String account, String filterId, Long destFolderId, String destFolderName, boolean markRead, boolean enabled) {
		mAccountName = account;
		mFilterId = filterId;
		mDestFolder = destFolderId;
		mMarkRead = markRead;
		mEnabled = enabled;
        mDestFolderName = destFolderName;
	}

    public void setDestFolderName(String destFolderName) {
        mDestFolderName = destFolderName;
    }

    public void setEnabled(boolean isEnabled) {
		mEnabled = isEnabled;
	}

	public void setMarkRead(boolean isMarkRead) {
		mMarkRead = isMarkRead;
	}

	public void setDestFolder(Long destFolder) {
		mDestFolder = destFolder;
	}

	public Collection<FilterCondition> getFrom() {
		return mConditions;
	}

	public String getAccountName() {
		return mAccountName;
	}

    public String getDestFolderName() {
        return mDestFolderName;
    }

    public void setAccountName(String account) {
		mAccountName = account;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	@Override
	public String getId() {
		return mFilterId;
	}

	@Override
	public void setId(String id) {
		mFilterId = id;
	}

	@Override
	public Integer getGeneratedId() {
		return _id;
	}

	@Override
	public void setGeneratedId(Integer id) {
		_id = id;
	}

	/**
	 * Appends "<account>/filters" to CONTENT_URI; for account "acc" the result ends in
	 * "/account/acc/filters".
	 */
	public static Uri getContentUri(String account) {
		return Uri.withAppendedPath(CONTENT_URI, account + "/" + CONTENT_URI_PATH);
	}

	@Override
	public int compareTo(Filter another) {
		// Natural order is by string filter id, not by orderIndex.
		return getId().compareTo(another.getId());
	}

	public long getDestFolder() {
		return mDestFolder;
	}

	public boolean isRead() {
		return mMarkRead;
	}

	public void setConditions(Collection<FilterCondition> conditions) {
		mConditions = conditions;
	}

	public Collection<FilterCondition> getConditions() {
		return mConditions;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	/**
	 * Returned boxed so UserComparator can call compareTo on it.
	 */
	public Integer getOrderIndex() {
		return orderIndex;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Filter)) return false;

		Filter filter = (Filter) o;

		// Only the filter id counts for equality, so two filters with the same id but different
		// accounts or settings are equal.
		if (!mFilterId.equals(filter.mFilterId)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return mFilterId != null ? mFilterId.hashCode() : 0;
	}

	/**
	 * Orders filters by the user-set orderIndex, e.g. indexes 2, 0, 1 sort to 0, 1, 2.
	 */
	public static class UserComparator implements Serializable, Comparator<Filter> {

		private static final long serialVersionUID = 2144162959913006978L;

		@Override
		public int compare(Filter lhs, Filter rhs) {
			return lhs.getOrderIndex().compareTo(rhs.getOrderIndex());
		}
	}

    /**
     * Prefers the current name of the destination folder from MailBoxFolder; falls back to the
     * stored name when the lookup returns null.
     */
    public String getDestFolderName(Context context) {
        String folderName = MailBoxFolder.getName(context, getDestFolder());
        return folderName == null ? getDestFolderName() : folderName;
    }
}
