/*
 * Stores one banner slot as an ORMLite row in advertising_banners, with a close flag, a close
 * timestamp and a link to its parent BannersContent. It also holds eagerly loaded collections of
 * AdsProvider mediations and AdsStatistic rows. A transient current-provider pointer, changed only
 * by moveToNext, walks the mediations in collection order, so a caller can try one provider after
 * another until moveToNext returns false. compareTo orders banners by content id and then by their
 * own id. mapFrom copies the close settings and the mediation list onto another instance.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Advertising banner holding its common settings and the collection of
 * {@link ru.pelraro.mailbox.content.AdsProvider} mediations
 */
@LogConfig(logLevel = Level.D, logTag = "AdvertisingBanner")
@DatabaseTable(tableName = AdvertisingBanner.TABLE_NAME)
public class AdvertisingBanner implements BaseColumns, Serializable, Comparable<AdvertisingBanner>, EntityMapper<AdvertisingBanner>, Identifier<Long> {

    public static final String COL_NAME_STATISTIC = "statistic";
    public static final String COL_NAME_ADVERTISING_CONTENT = "content";
    private static final long serialVersionUID = 4582997764859027933L;
    public static final String TABLE_NAME = "advertising_banners";
    public static final String COL_NAME_MEDIATIONS_LIST = "mediations_list";

    public static final String COL_NAME_CAN_BE_CLOSED = "can_be_closed";
    public static final String COL_CLOSE_TIMESTAMP = "close_timestamp";

    /**
     * A primitive long, so it is 0 before insert. getId boxes it and setId unboxes its argument,
     * so setId(null) throws NullPointerException.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private long _id;

    /**
     * Parent content row, loaded automatically with this row; compareTo needs it to be non-null.
     */
    @DatabaseField(columnName = COL_NAME_ADVERTISING_CONTENT, foreign = true, foreignAutoRefresh = true)
    private BannersContent mBannersContent;

    @DatabaseField(columnName = COL_NAME_CAN_BE_CLOSED)
    private boolean mCanBeClosed;

    @DatabaseField(columnName = COL_CLOSE_TIMESTAMP)
    private long mCloseTimestamp;

    /**
     * Eager: the providers whose banner column points at this row are loaded along with it. Their
     * iteration order is the order moveToNext walks.
     */
    @ForeignCollectionField(columnName = COL_NAME_MEDIATIONS_LIST, eager = true)
    private Collection<AdsProvider> mMediation = new ArrayList<>();

    @ForeignCollectionField(columnName = COL_NAME_STATISTIC, eager = true)
    private Collection<AdsStatistic> mStatistics = new ArrayList<>();

    /**
     * Transient and not a database field, so it is never stored and is lost on serialization; null
     * means no provider has been chosen yet.
     */
    @Nullable
    private transient AdsProvider mCurrent;

    @Override
    public Long getId() {
        return _id;
    }

    @Override
    public void setId(Long id) {
        this._id = id;
    }

    public boolean canBeClosed() {
        return mCanBeClosed;
    }

    public void setCanBeClosed(boolean canBeClosed) {
        this.mCanBeClosed = canBeClosed;
    }

    public Collection<AdsStatistic> getStatistics() {
        return mStatistics;
    }

    public void setStatistics(Collection<AdsStatistic> statistics) {
        mStatistics = statistics;
    }

    @Nullable
    public AdsProvider getCurrentProvider() {
        return mCurrent;
    }

    /**
     * Private, so only moveToNext changes the current provider.
     */
    private void setCurrentProvider(AdsProvider current) {
        this.mCurrent = current;
    }

    /**
     * Switches to the next provider; stays on the last one and returns false when there is no next.
     */
    public boolean moveToNext() {
        // A fresh list copy on every call gives index access; indexOf finds the current provider
        // using equals.
        List<AdsProvider> list = new ArrayList<>(getAdsProviders());
        int index = list.indexOf(getCurrentProvider());
        // Null or not found (index -1) starts at the first provider and reports true. For example,
        // with providers A, B, C: null goes to A (true), A to B (true), B to C (true), and C stays
        // on C and returns false. An empty collection makes list.get(0) throw
        // IndexOutOfBoundsException.
        if (index < 0) {
            setCurrentProvider(list.get(0));
        } else {
            if (index + 1 >= list.size()) {
                setCurrentProvider(list.get(list.size()-1));
                return false;
            } else {
                setCurrentProvider(list.get(index + 1));
            }
        }
        return true;
    }

    public Collection<AdsProvider> getAdsProviders() {
        return mMediation;
    }

    public BannersContent getBannersContent() {
        return mBannersContent;
    }

    public void setBannersContent(BannersContent bannersContent) {
        mBannersContent = bannersContent;
    }

    public void setAdsProviders(Collection<AdsProvider> mediation) {
        mMediation = mediation;
    }

    public long getCloseTimestamp() {
        return mCloseTimestamp;
    }

    public void setCloseTimestamp(long closeTimestamp) {
        mCloseTimestamp = closeTimestamp;
    }

    @Override
    public int compareTo(AdvertisingBanner object) {
        // Orders by parent content id, then by own id; throws NullPointerException if this banner
        // has no content, and the call on object does the same for the other one.
        int compareTo = mBannersContent.getId().compareTo(object.getBannersContent().getId());
        if (compareTo == 0) {
            compareTo = getId().compareTo(object.getId());
        }
        return compareTo;
    }

    @Override
    public String toString() {
        // Only the close flag goes into the JSON. The fuller toStringInternal, which also lists
        // the mediations, is used only when put throws.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(COL_NAME_CAN_BE_CLOSED, canBeClosed());
        } catch (JSONException e) {
            e.printStackTrace();
            return toStringInternal();
        }
        return jsonObject.toString();
    }

    private String toStringInternal() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AdvertisingBanner [ ");
        sb.append("canBeClose : ").append(canBeClosed());
        sb.append(", mediation : ").append(mMediation);
        sb.append(" ]");
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if (o != null && getClass() == o.getClass()) {
            AdvertisingBanner that = (AdvertisingBanner) o;
            // Checks each field in turn, including the transient current provider. Two banners
            // with the same stored data but different moveToNext positions are therefore unequal.
            if (_id != that._id) {
                result = false;
            } else if (mCanBeClosed != that.mCanBeClosed) {
                result = false;
            } else if (mCloseTimestamp != that.mCloseTimestamp) {
                result = false;
            } else if (mBannersContent != null ? !mBannersContent.equals(that.mBannersContent) : that.mBannersContent != null) {
                result = false;
            } else if (mMediation != null ? !mMediation.equals(that.mMediation) : that.mMediation != null) {
                result = false;
            } else if (mStatistics != null ? !mStatistics.equals(that.mStatistics) : that.mStatistics != null) {
                result = false;
            } else {
                result = !(mCurrent != null ? !mCurrent.equals(that.mCurrent) : that.mCurrent != null);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal banners always get equal hashes.
        int result = mCanBeClosed ? 1 : 0;
        result = 31 * result + (mMediation != null ? mMediation.hashCode() : 0);
        result = 31 * result + (int) (mCloseTimestamp ^ (mCloseTimestamp >>> 32));
        return result;
    }

    @Override
    public void mapFrom(AdvertisingBanner origin, AdvertisingBanner updated) {
        // Copies only the close flag, the provider collection by reference, and the close
        // timestamp. The id, content, statistics and current provider of updated stay as they
        // were.
        updated.mCanBeClosed = origin.mCanBeClosed;
        updated.mMediation = origin.mMediation;
        updated.mCloseTimestamp = origin.mCloseTimestamp;
    }
}
