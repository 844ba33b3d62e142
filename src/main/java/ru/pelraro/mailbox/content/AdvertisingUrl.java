package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A statistic URL waiting to be called; it stays until a call succeeds or has failed too often.
 */
@DatabaseTable(tableName = AdvertisingUrl.TABLE_NAME)
public class AdvertisingUrl implements Serializable {

    private static final long serialVersionUID = 7346130546013247717L;

    public static final String TABLE_NAME = "advertising_urls";
    public static final String COL_NAME_URL = "url";

    @DatabaseField(generatedId = true, columnName = "id")
    private int mId;
    @DatabaseField(columnName = COL_NAME_URL, unique = true)
    private String mUrl;
    @DatabaseField(columnName = "attempt_count")
    private int mAttemptCount;

    public AdvertisingUrl() {
    }

    public AdvertisingUrl(String url) {
        mUrl = url;
    }

    public int getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public int getAttemptCount() {
        return mAttemptCount;
    }

    public void setAttemptCount(int attemptCount) {
        mAttemptCount = attemptCount;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof AdvertisingUrl
                && (mUrl != null ? mUrl.equals(((AdvertisingUrl) o).mUrl) : ((AdvertisingUrl) o).mUrl == null));
    }

    @Override
    public int hashCode() {
        return mUrl != null ? mUrl.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "AdvertisingUrl{" + mUrl + ", attempts=" + mAttemptCount + "}";
    }
}
