/*
 * Persistent banner-type advertising content, stored through ORMLite in the advertising_content
 * table. Because the location column is unique and non-null, each location has exactly one row.
 * The settings row is linked by a foreign key and refreshed on load, and the statistics and
 * banners are foreign collections loaded eagerly. Equality, hashing, ordering and mapFrom all
 * depend on the location alone, and toString renders the settings and banners as JSON.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = BannersContent.TABLE_NAME)
public class BannersContent implements Comparable<BannersContent>, AdvertisingContent<BannersContent> {

    public static final String TABLE_NAME = "advertising_content";
    public static final String COL_NAME_LOCATION = "location";
    public static final String COL_NAME_SETTINGS = "settings";
    public static final String COL_NAME_BANNERS = "banners";
    public static final String COL_NAME_STATISTIC = "statistics";
    private static final long serialVersionUID = -6749539232476043866L;
    @DatabaseField(generatedId = true, columnName = "id")
    private long _id;
    @DatabaseField(columnName = COL_NAME_LOCATION,
            canBeNull = false,
            unique = true,
            dataType = DataType.ENUM_STRING)
    private Advertising.Location mLocation;
    @DatabaseField(columnName = COL_NAME_SETTINGS,
            foreign = true,
            foreignAutoRefresh = true,
            foreignColumnName = "id")
    private AdvertisingSettingsImpl mAdvertisingSettings;
    @ForeignCollectionField(eager = true, columnName = COL_NAME_STATISTIC)
    private Collection<AdsStatistic> mStatistics;
    @ForeignCollectionField(eager = true, columnName = COL_NAME_BANNERS)
    private Collection<AdvertisingBanner> mAdvertisingBanners;

    /**
     * No-arg constructor used by ORMLite. Both collections start as empty lists, so the getters
     * return a non-null collection before any load.
     */
    public BannersContent() {
        mStatistics = new ArrayList<>();
        mAdvertisingBanners = new ArrayList<>();
    }

    @Override
    public Long getId() {
        return _id;
    }

    @Override
    public void setId(Long id) {
        this._id = id;
    }

    public AdvertisingSettingsImpl getSettings() {
        return mAdvertisingSettings;
    }

    public void setAdvertisingSettings(AdvertisingSettingsImpl advertisingSettings) {
        this.mAdvertisingSettings = advertisingSettings;
    }

    public Collection<AdvertisingBanner> getBanners() {
        return mAdvertisingBanners;
    }

    public void setAdvertisingBanners(Collection<AdvertisingBanner> advertisingBanners) {
        this.mAdvertisingBanners = advertisingBanners;
    }

    @Override
    public Advertising.Type getType() {
        return Advertising.Type.BANNERS;
    }

    @Override
    public Collection<AdsStatistic> getStatistics() {
        return mStatistics;
    }

    public void setStatistics(Collection<AdsStatistic> statistics) {
        this.mStatistics = statistics;
    }

    @Override
    public Advertising.Location getLocation() {
        return mLocation;
    }

    public void setLocation(Advertising.Location location) {
        mLocation = location;
    }

    @Override
    public String toString() {
        // Banners become a JSON array by parsing the text that Arrays.toString produces, so the
        // output is valid only when each banner's own toString yields JSON. On a JSONException,
        // the default Object text is returned instead.
        JSONObject json = new JSONObject();
        try {
            json.put(COL_NAME_SETTINGS, this.getSettings());
            if (this.getBanners() != null) {
                json.put(COL_NAME_BANNERS, new JSONArray(Arrays.toString(this.getBanners().toArray())));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return super.toString();
        }
        return json.toString();
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (!(o instanceof BannersContent)) {
                result = false;
            } else {
                BannersContent content = (BannersContent) o;
                if (mLocation != content.mLocation) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return mLocation.hashCode();
    }

    @Override
    public int compareTo(@NonNull BannersContent another) {
        return another.getLocation().compareTo(getLocation());
    }

    @Override
    public void mapFrom(BannersContent from, BannersContent to) {
        to.mLocation = from.mLocation;
    }

}
