/*
 * Stores one drawable resource reference as an ORMLite row linked to a ConfigurationContent: a
 * key, an image URL and an optional screen size type. The entry can also travel through a Parcel
 * or through Java serialization. getWeight ranks entries without a screen size type above sized
 * ones, and equality ignores both the id and the owning content.
 */
package ru.pelraro.mailbox.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = DrawableResEntry.TABLE_NAME)
public class DrawableResEntry implements Parcelable, Serializable, Identifier<Long>, ResEntry {

    public static final String TABLE_NAME = "drawable_entries";
    public static final String COL_NAME_CONTENT_ID = "content_id";
    public static final String COL_NAME_DRAWABLE_KEY = "drawable_key";
    public static final String COL_NAME_DRAWABLE_URL_VALUE = "drawable_url_value";
    public static final String COL_NAME_SCREEN_SIZE_TYPE = "screen_size_type";

    private static final long serialVersionUID = 2564681300543856846L;

    @DatabaseField(columnName = "id", id = true)
    private Long mId;

    @DatabaseField(columnName = COL_NAME_DRAWABLE_KEY)
    private String mKey;

    @DatabaseField(columnName = COL_NAME_DRAWABLE_URL_VALUE)
    private String mDrawableUrl;

    @DatabaseField(columnName = COL_NAME_SCREEN_SIZE_TYPE)
    private String mScreenSizeType;

    /**
     * foreignAutoRefresh makes ORMLite load the referenced ConfigurationContent whenever this row
     * is read; the column holds that content's id.
     */
    @DatabaseField(columnName = COL_NAME_CONTENT_ID, foreign = true, foreignAutoRefresh = true, foreignColumnName = "id")
    private ConfigurationContent mContent;


    /**
     * ORMLite needs a no-argument constructor to build instances from query rows.
     */
    public DrawableResEntry() {
    }

    /**
     * Leaves the id and content unset; setId and setContent supply them.
     */
    public DrawableResEntry(String key, String drawableUrl, String screenSizeType) {
        mKey = key;
        mDrawableUrl = drawableUrl;
        mScreenSizeType = screenSizeType;
    }

    public ConfigurationContent getContent() {
        return mContent;
    }

    public String getDrawableUrl() {
        return mDrawableUrl;
    }

    public String getKey() {
        return mKey;
    }

    public String getScreenSizeType() {
        return mScreenSizeType;
    }

    @Override
    public Long getId() {
        return null;
    }

    @Override
    public void setId(Long id) {
        mId = id;
    }

    public void setContent(ConfigurationContent content) {
        mContent = content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the id, key, URL and screen size type in this order. The Parcel constructor reads
        // them back in the same order, so both must change together. The content link is not
        // parceled.
        dest.writeLong(mId);
        dest.writeString(mKey);
        dest.writeString(mDrawableUrl);
        dest.writeString(mScreenSizeType);
    }

    /**
     * An entry rebuilt from a Parcel has no content reference until setContent is called.
     */
    private DrawableResEntry(Parcel src) {
        mId = src.readLong();
        mKey = src.readString();
        mDrawableUrl = src.readString();
        mScreenSizeType = src.readString();
    }

    @Override
    public int getWeight() {
        // A null or empty screen size type gives weight 1, and any non-empty value gives 0.
        return TextUtils.isEmpty(getScreenSizeType()) ? 1 : 0;
    }

    @Override
    public String toString() {
        return "DrawableResEntry{" +
                ", mId=" + mId +
                ", mKey='" + mKey + '\'' +
                ", mDrawableUrl='" + mDrawableUrl + '\'' +
                ", mScreenSizeType='" + mScreenSizeType + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o instanceof DrawableResEntry) {
            DrawableResEntry that = (DrawableResEntry) o;
            // Compares key, URL and screen size type with null-safe checks, so two rows with
            // different ids but the same three values are equal.
            return (mKey != null ? mKey.equals(that.mKey) : that.mKey == null) &&
                    (mDrawableUrl != null ? mDrawableUrl.equals(that.mDrawableUrl) : that.mDrawableUrl == null) &&
                    (mScreenSizeType != null ? mScreenSizeType.equals(that.mScreenSizeType) : that.mScreenSizeType == null);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, combined with the usual 31 multiplier, so equal
        // entries always produce equal hash codes.
        int result = mKey != null ? mKey.hashCode() : 0;
        result = 31 * result + (mDrawableUrl != null ? mDrawableUrl.hashCode() : 0);
        result = 31 * result + (mScreenSizeType != null ? mScreenSizeType.hashCode() : 0);
        return result;
    }

    /**
     * Required by Parcelable; it delegates to the private Parcel constructor.
     */
    public static final Creator<DrawableResEntry> CREATOR = new Creator<DrawableResEntry>() {
        @Override
        public DrawableResEntry createFromParcel(Parcel in) {
            return new DrawableResEntry(in);
        }

        @Override
        public DrawableResEntry[] newArray(int size) {
            return new DrawableResEntry[size];
        }
    };
}
