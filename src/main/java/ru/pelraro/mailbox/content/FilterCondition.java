/*
 * Maps one name/value rule of a mail filter to an ORMLite row that points to its Filter through
 * the filter_id foreign column. Filter.mConditions loads these rows eagerly. Equality ignores the
 * generated row id and compares owner filter, name and value, so two rows with the same content
 * count as equal.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "filter_conditions_table")
public class FilterCondition implements Serializable, Identifier<Integer>, RawId<Integer> {

	public static final String TABLE_NAME = "filter_conditions_table";

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.filter_conditions_table";

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.gmail.google.mail.app.content.filter_conditions_table";

	public static final String CONTENT_URI_PATH = "filters";

	public static final Uri CONTENT_URI = Uri.parse("content://gmail.google.mail.app.content/account");

	public static final String COL_NAME_FILTER = "filter_id";

	private static final String COL_NAME_NAME = "name";

	private static final String COL_NAME_VALUE = "value";

	private static final long serialVersionUID = -8106188785961042686L;

	/**
	 * Generated row key; served both as the Identifier id and as the raw generated id.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private int _id;

	@DatabaseField(columnName = COL_NAME_NAME)
	private String mName;

	@DatabaseField(columnName = COL_NAME_VALUE)
	private String mValue;

	/**
	 * Foreign reference to the owning filter, stored in the filter_id column.
	 */
	@DatabaseField(columnName = COL_NAME_FILTER, foreign = true)
	private Filter mFilter;

	/**
	 * No-argument constructor used when the ORM builds instances from rows.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public FilterCondition() {
	}

	public FilterCondition(String name, String value, Filter filter) {
		mName = name;
		mValue = value;
		mFilter = filter;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	@Override
	public Integer getId() {
		return _id;
	}

	@Override
	public void setId(Integer id) {
		_id = id;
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
	 * True only for a condition named exactly "from"; the name must be set, since equals is called
	 * on it.
	 */
	public boolean isFrom() {
		return getName().equals("from");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FilterCondition condition = (FilterCondition) o;

		// Owner filters compare through Filter.equals, which looks only at the filter id.
		if (mFilter != null ? !mFilter.equals(condition.mFilter) : condition.mFilter != null) return false;
		if (mName != null ? !mName.equals(condition.mName) : condition.mName != null) return false;
		if (mValue != null ? !mValue.equals(condition.mValue) : condition.mValue != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same three fields as equals with factor 31, so equal conditions hash alike.
		int result = mFilter != null ? mFilter.hashCode() : 0;
		result = 31 * result + (mName != null ? mName.hashCode() : 0);
		result = 31 * result + (mValue != null ? mValue.hashCode() : 0);
		return result;
	}
}
