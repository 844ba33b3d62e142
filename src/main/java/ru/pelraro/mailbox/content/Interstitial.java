package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The full-screen ad of one location: the providers to try in turn, how long to wait for one,
 * and its statistic URLs.
 */
@DatabaseTable(tableName = Interstitial.TABLE_NAME)
public class Interstitial implements AdvertisingContent<Interstitial> {

    private static final long serialVersionUID = 5390134869051612730L;

    public static final String TABLE_NAME = "advertising_interstitial";

    @DatabaseField(generatedId = true, columnName = "id")
    private long mId;
    @DatabaseField(columnName = BannersContent.COL_NAME_LOCATION, canBeNull = false, unique = true,
            dataType = DataType.ENUM_STRING)
    private Advertising.Location mLocation;
    /**
     * How long a provider may take to load, in milliseconds; 0 for no limit.
     */
    @DatabaseField(columnName = "timeout")
    private long mTimeout;
    @ForeignCollectionField(eager = true, columnName = "providers")
    private Collection<AdsProvider> mProviders = new ArrayList<AdsProvider>();
    @ForeignCollectionField(eager = true, columnName = "statistics")
    private Collection<AdsStatistic> mStatistics = new ArrayList<AdsStatistic>();

    /**
     * The provider tried now; in memory only.
     */
    private transient AdsProvider mCurrent;

    public Interstitial() {
    }

    @Override
    public Long getId() {
        return mId;
    }

    @Override
    public void setId(Long id) {
        mId = id != null ? id : 0L;
    }

    @Override
    public Advertising.Type getType() {
        return Advertising.Type.INTERSTITIAL;
    }

    @Override
    public Advertising.Location getLocation() {
        return mLocation;
    }

    public void setLocation(Advertising.Location location) {
        mLocation = location;
    }

    public long getTimeout() {
        return mTimeout;
    }

    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    public Collection<AdsProvider> getProviders() {
        return mProviders;
    }

    public void setProviders(Collection<AdsProvider> providers) {
        mProviders = providers;
        mCurrent = null;
    }

    @Override
    public Collection<AdsStatistic> getStatistics() {
        return mStatistics;
    }

    public void setStatistics(Collection<AdsStatistic> statistics) {
        mStatistics = statistics;
    }

    /**
     * The provider to show: the first one until {@link #moveToNext()} moved on; null without
     * providers.
     */
    public AdsProvider getCurrent() {
        if (mCurrent == null && mProviders != null && !mProviders.isEmpty()) {
            mCurrent = mProviders.iterator().next();
        }
        return mCurrent;
    }

    /**
     * Moves on to the next provider after one failed; false when none is left.
     */
    public boolean moveToNext() {
        List<AdsProvider> providers = new ArrayList<AdsProvider>(mProviders);
        int index = providers.indexOf(getCurrent());
        if (index < 0 || index + 1 >= providers.size()) {
            return false;
        }
        mCurrent = providers.get(index + 1);
        return true;
    }

    /**
     * Copies what the server sent: the timeout and the providers; the location and the row stay.
     */
    @Override
    public void mapFrom(Interstitial source, Interstitial target) {
        target.mTimeout = source.mTimeout;
        target.mProviders = source.mProviders;
        target.mCurrent = null;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Interstitial && mLocation == ((Interstitial) o).mLocation);
    }

    @Override
    public int hashCode() {
        return mLocation != null ? mLocation.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Interstitial{location=" + mLocation + ", timeout=" + mTimeout + ", providers=" + (mProviders != null ? mProviders.size() : 0) + "}";
    }
}
