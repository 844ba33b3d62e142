/*
 * Persists one configuration row through ORMLite and serves it to the login suggestion screen
 * through LoginSuggestFragment.LoginSuggestSettings. Flags and the fetch period map straight to
 * columns. The domain and account-type lists are stored as JSON array text and parsed again on
 * every read. Plates, string resources and drawable resources are eager foreign collections,
 * loaded together with the row. Ordering uses the assigned id alone, while equality compares the
 * id, the three flags, both JSON strings, the strings and the plates.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.auth.LoginSuggestFragment;
import ru.pelraro.mailbox.content.impl.SortedList;

/**
 * The id field is declared with id = true rather than generatedId, so callers must assign it with
 * setId before the row is created.
 */
@DatabaseTable(tableName = ConfigurationContent.TABLE_NAME)
public class ConfigurationContent implements Comparable<ConfigurationContent>, LoginSuggestFragment.LoginSuggestSettings, Identifier<Long> {

    //region Constants
    private static final long serialVersionUID = -5737010355001911770L;

    public static final String TABLE_NAME = "configuration";
    public static final String CONTENT_URI_PATH = TABLE_NAME;
    /**
     * The directory and single-item MIME types share one vendor subtype and differ only in the
     * ContentResolver cursor base-type prefix.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.gmail.google.mail.app.content.configuration";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.gmail.google.mail.app.content.configuration";

    public static final String COL_NAME_LIGHT_MODE_ENABLED = "light_mode_enabled";

    public static final String COL_NAME_SMART_LOCK_ENABLED = "smart_lock_enabled";
    public static final String COL_NAME_ACCOUNT_MANAGER_TYPES = "am_types";
    public static final String COL_NAME_SUGGESTS_FROM_ACCOUNT_MANAGER_ENABLED = "suggests_from_am";
    public static final String COL_NAME_ACCOUNT_MANAGER_DOMAINS = "am_domains";
    public static final String COL_NAME_PLATE_TYPE = "plate_type";
    public static final String COL_NAME_STRING_RES = "string_res";
    public static final String COL_NAME_DRAWABLES_RES = "drawables_res";
    public static final String COL_NAME_FETCH_PERIOD_SECONDS = "fetch_period_seconds";
    /**
     * This base authority URI is private, so callers reach it only through getContentUri, which
     * appends the table path.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://gmail.google.mail.app.content");
    //endregion

    @DatabaseField(columnName = "id", id = true)
    private long _id;

    @DatabaseField(columnName = COL_NAME_SMART_LOCK_ENABLED)
    private boolean mSmartLockEnabled;

    @DatabaseField(columnName = COL_NAME_SUGGESTS_FROM_ACCOUNT_MANAGER_ENABLED)
    private boolean mAccountManagerEnabled;

    @DatabaseField(columnName = COL_NAME_LIGHT_MODE_ENABLED)
    private boolean mLightModeEnabled;

    @DatabaseField(columnName = COL_NAME_FETCH_PERIOD_SECONDS)
    private int mFetchPeriodSeconds;

    /**
     * Holds a JSON array of strings as text. getDomains parses it into a new list on each call, so
     * edits to the returned list are never written back here.
     */
    @DatabaseField(columnName = COL_NAME_ACCOUNT_MANAGER_DOMAINS)
    private String mDomainsJSON;

    /**
     * Uses the same JSON-array-as-text format as the domains column and is parsed by
     * getAccountManagerTypes.
     */
    @DatabaseField(columnName = COL_NAME_ACCOUNT_MANAGER_TYPES)
    private String mAccountManagerTypesJSON;

    /**
     * Being eager, the collection is filled when the configuration row is queried, ordered
     * ascending by the child column named index.
     */
    @ForeignCollectionField(eager = true, columnName = COL_NAME_PLATE_TYPE, orderAscending = true, orderColumnName = "index")
    private Collection<Plate> mPlates = new ArrayList<>();

    @ForeignCollectionField(eager = true, columnName = COL_NAME_STRING_RES)
    private Collection<StringResEntry> mStrings = new ArrayList<>();

    @ForeignCollectionField(eager = true, columnName = COL_NAME_DRAWABLES_RES)
    private Collection<DrawableResEntry> mDrawables = new ArrayList<>();

    /**
     * Gives the base authority URI with the table name appended as one path segment, ending in
     * /configuration.
     */
    public static Uri getContentUri() {
        return Uri.withAppendedPath(CONTENT_URI, CONTENT_URI_PATH);
    }

    @Override
    public Long getId() {
        return _id;
    }

    @Override
    public void setId(Long id) {
        this._id = id;
    }

    public Collection<DrawableResEntry> getDrawables() {
        return mDrawables;
    }

    @Override
    public int compareTo(ConfigurationContent another) {
        // Orders by id only. The primitive id is boxed so Long.compareTo can be used, and another
        // must be non-null or getId throws a NullPointerException.
        return Long.valueOf(_id).compareTo(another.getId());
    }

    /**
     * mFetchPeriodSeconds and mDrawables take no part here, so two rows that differ only in those
     * count as equal. hashCode mixes exactly the same fields, which keeps the two methods
     * consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ConfigurationContent that = (ConfigurationContent) o;

        if (_id != that._id) {
            return false;
        }
        if (mSmartLockEnabled != that.mSmartLockEnabled) {
            return false;
        }
        if (mAccountManagerEnabled != that.mAccountManagerEnabled) {
            return false;
        }
        if (mLightModeEnabled != that.mLightModeEnabled) {
            return false;
        }
        if (mDomainsJSON != null ? !mDomainsJSON.equals(that.mDomainsJSON) : that.mDomainsJSON != null) {
            return false;
        }
        if (mStrings != null ? !mStrings.equals(that.mStrings) : that.mStrings != null) {
            return false;
        }
        if (mPlates != null ? !mPlates.equals(that.mPlates) : that.mPlates != null) {
            return false;
        }
        return mAccountManagerTypesJSON != null ? mAccountManagerTypesJSON.equals(that.mAccountManagerTypesJSON) : that.mAccountManagerTypesJSON == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its high and low halves: id 1 gives 1, and id
        // 2^32 also gives 1. Each further field is mixed in with the multiply-by-31 step.
        int result = (int) (_id ^ (_id >>> 32));
        result = 31 * result + (mSmartLockEnabled ? 1 : 0);
        result = 31 * result + (mAccountManagerEnabled ? 1 : 0);
        result = 31 * result + (mLightModeEnabled ? 1 : 0);
        result = 31 * result + (mDomainsJSON != null ? mDomainsJSON.hashCode() : 0);
        result = 31 * result + (mAccountManagerTypesJSON != null ? mAccountManagerTypesJSON.hashCode() : 0);
        result = 31 * result + (mStrings != null ? mStrings.hashCode() : 0);
        result = 31 * result + (mPlates != null ? mPlates.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Calls toArray on all three collections, so they must be non-null when this runs.
        return "ConfigurationContent{" +
                "_id=" + _id +
                ", mSmartLockEnabled=" + mSmartLockEnabled +
                ", mAccountManagerEnabled=" + mAccountManagerEnabled +
                ", mLightModeEnabled=" + mLightModeEnabled +
                ", mDomainsJSON='" + mDomainsJSON + '\'' +
                ", mAccountManagerTypesJSON='" + mAccountManagerTypesJSON + '\'' +
                ", mPlates=" + Arrays.toString(mPlates.toArray()) +
                ", mStrings=" + Arrays.toString(mStrings.toArray()) +
                ", mDrawables=" + Arrays.toString(mDrawables.toArray()) +
                '}';
    }

    @Override
    public boolean isSmartLockEnabled() {
        return mSmartLockEnabled;
    }

    @Override
    public boolean isAccountManagerEnabled() {
        return mAccountManagerEnabled;
    }

    @Override
    public List<String> getDomains() {
        return getStringsFromJsonArray(mDomainsJSON);
    }

    @Override
    public List<String> getAccountManagerTypes() {
        return getStringsFromJsonArray(mAccountManagerTypesJSON);
    }

    @NonNull
    private List<String> getStringsFromJsonArray(String mDomainsJSON) {
        List<String> domains = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(mDomainsJSON);
            for (int i = 0; i < jsonArray.length(); i++) {
                domains.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return domains;
    }

    public void setSmartLockEnabled(boolean smartLockEnabled) {
        this.mSmartLockEnabled = smartLockEnabled;
    }

    public void setAccountManagerEnabled(boolean accountManagerEnabled) {
        this.mAccountManagerEnabled = accountManagerEnabled;
    }

    public void setDomainsJSON(String domainsJSON) {
        this.mDomainsJSON = domainsJSON;
    }

    public void setAccountManagerTypesJSON(String accountManagerTypesJSON) {
        this.mAccountManagerTypesJSON = accountManagerTypesJSON;
    }

    /**
     * Wraps the stored plates in a SortedList instead of returning the field. getStrings and
     * getDrawables, by contrast, hand out the live collections.
     */
    public Collection<Plate> getPlates() {
        return new SortedList<>(mPlates);
    }

    /**
     * Replaces the collection reference itself, and getPlates, equals and hashCode use the new one
     * from then on.
     */
    public void setPlates(Collection<Plate> plates) {
        this.mPlates = plates;
    }

    public Collection<StringResEntry> getStrings() {
        return mStrings;
    }

    public void setStrings(Collection<StringResEntry> strings) {
        this.mStrings = strings;
    }

    public void setDrawables(Collection<DrawableResEntry> drawables) {
        this.mDrawables = drawables;
    }

    public boolean isLightModeEnabled() {
        return mLightModeEnabled;
    }

    public void setLightModeEnabled(boolean lightModeEnabled) {
        this.mLightModeEnabled = lightModeEnabled;
    }

    /**
     * No range check is applied, so zero or negative seconds are stored as given.
     */
    public void setFetchPeriod(int seconds) {
        this.mFetchPeriodSeconds = seconds;
    }

    public int getFetchPeriod() {
        return mFetchPeriodSeconds;
    }
}
