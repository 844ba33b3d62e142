/*
 * Persists one localized string value in the string_entries table through ORMLite annotations,
 * linked to a ConfigurationContent row by content_id, and also passes it between components as a
 * Parcelable or Serializable. Language and country are both cut from the single stored locale
 * string at fixed character offsets. getWeight turns the completeness of the locale, orientation
 * and size fields into a 0 or 1 score for the ResEntry contract. Equality covers the data fields
 * but not the id or the owning content.
 */
package ru.pelraro.mailbox.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = StringResEntry.TABLE_NAME)
public class StringResEntry implements Parcelable, Serializable, Identifier<Long>, ResEntry {

    private static final long serialVersionUID = -6920723304753409590L;

    /**
     * Rebuilds entries through the protected Parcel constructor, which reads the fields back in
     * the same order writeToParcel writes them.
     */
    public static final Parcelable.Creator<StringResEntry> CREATOR = new Parcelable.Creator<StringResEntry>() {
        @Override
        public StringResEntry createFromParcel(Parcel source) {
            return new StringResEntry(source);
        }

        @Override
        public StringResEntry[] newArray(int size) {
            return new StringResEntry[size];
        }
    };

    public static final String TABLE_NAME = "string_entries";
    public static final String COL_NAME_KEY = "string_key";
    public static final String COL_NAME_VALUE = "string_value";
    public static final String COL_NAME_LOCALE = "string_locale";
    public static final String COL_NAME_COUNTRY = "country_code";
    public static final String COL_NAME_HEIGHT = "height";
    public static final String COL_NAME_WIDTH = "width";
    public static final String COL_NAME_ORIENTATION = "orientation";

    public static final String COL_NAME_CONTENT_ID = "content_id";

    /**
     * Character ranges into the stored locale string, with exclusive ends as in String.substring:
     * chars 0 and 1 are the language, chars 2 and 3 the country.
     */
    public static final int LANG_ISO_OFFSET_START = 0;
    public static final int LANG_ISO_OFFSET_END = 2;
    public static final int COUNTRY_ISO_OFFSET_START = 2;
    public static final int COUNTRY_ISO_OFFSET_END = 4;

    /**
     * Marked id = true rather than generated, so the key comes from setId or from a parcel, not
     * from ORMLite.
     */
    @DatabaseField(columnName = "id", id = true)
    private Long mId;

    @DatabaseField(columnName = COL_NAME_KEY)
    private String mKey;

    @DatabaseField(columnName = COL_NAME_VALUE)
    private String mValue;

    @DatabaseField(columnName = COL_NAME_LOCALE)
    private String mLang;

    /**
     * Stays null for entries built by the six-argument constructor, and no setter writes it;
     * getCountry reads the locale column instead.
     */
    @DatabaseField(columnName = COL_NAME_COUNTRY)
    private String mCountry;

    @DatabaseField(columnName = COL_NAME_HEIGHT)
    private String mHeight;

    @DatabaseField(columnName = COL_NAME_WIDTH)
    private String mWidth;

    @DatabaseField(columnName = COL_NAME_ORIENTATION)
    private String mOrientation;

    /**
     * foreignAutoRefresh makes ORMLite load the linked ConfigurationContent when an entry is
     * queried; this reference is not parcelled, so entries rebuilt from a Parcel have no content.
     */
    @DatabaseField(foreign = true, columnName = COL_NAME_CONTENT_ID,
            foreignColumnName = "id", foreignAutoRefresh = true)
    private ConfigurationContent mContent;

    public StringResEntry() {
    }

    /**
     * The fifth argument is stored as width and the sixth as height; the id and content stay unset
     * until setId and setContent are called.
     */
    public StringResEntry(String key, String value, String lang, String orientation, String weight, String height) {
        mKey = key;
        mValue = value;
        mLang = lang;
        mCountry = null;
        mOrientation = orientation;
        mWidth = weight;
        mHeight = height;
    }

    @Override
    public Long getId() {
        return mId;
    }

    @Override
    public void setId(Long id) {
        mId = id;
    }

    public String getLang() {
        // A non-null mLang must have at least two characters, or substring throws; "ruRU" gives
        // "ru".
        return mLang == null ? null : mLang.substring(LANG_ISO_OFFSET_START, LANG_ISO_OFFSET_END);
    }

    /**
     * Stores the whole locale string, from which both getLang and getCountry are cut.
     */
    public void setLang(String country) {
        mLang = country;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public void setContent(ConfigurationContent content) {
        mContent = content;
    }

    public ConfigurationContent getContent() {
        return mContent;
    }

    public String getCountry() {
        // Reads chars 2 and 3 of mLang, not mCountry, so a non-null mLang needs at least four
        // characters: "ruRU" gives "RU", while "ru" throws StringIndexOutOfBoundsException.
        return mLang == null ? null : mLang.substring(COUNTRY_ISO_OFFSET_START, COUNTRY_ISO_OFFSET_END);
    }

    public String getHeight() {
        return mHeight;
    }

    public void setHeight(String height) {
        mHeight = height;
    }

    public String getWidth() {
        return mWidth;
    }

    public void setWidth(String weight) {
        mWidth = weight;
    }

    public String getOrientation() {
        return mOrientation;
    }

    public void setOrientation(String orientation) {
        mOrientation = orientation;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this == o) {
            return true;
        } else if (o instanceof StringResEntry) {
            StringResEntry that = (StringResEntry) o;

            // Compares every data column but the id and content, so two rows with different ids
            // and the same data are equal.
            result = (mKey != null ? mKey.equals(that.mKey) : that.mKey == null) &&
                    (mValue != null ? mValue.equals(that.mValue) : that.mValue == null) &&
                    (mLang != null ? mLang.equals(that.mLang) : that.mLang == null) &&
                    (mCountry != null ? mCountry.equals(that.mCountry) : that.mCountry == null) &&
                    (mHeight != null ? mHeight.equals(that.mHeight) : that.mHeight == null) &&
                    (mWidth != null ? mWidth.equals(that.mWidth) : that.mWidth == null) &&
                    (mOrientation != null ? mOrientation.equals(that.mOrientation) : that.mOrientation == null);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal entries get equal hash codes.
        int result = mKey != null ? mKey.hashCode() : 0;
        result = 31 * result + (mValue != null ? mValue.hashCode() : 0);
        result = 31 * result + (mLang != null ? mLang.hashCode() : 0);
        result = 31 * result + (mCountry != null ? mCountry.hashCode() : 0);
        result = 31 * result + (mHeight != null ? mHeight.hashCode() : 0);
        result = 31 * result + (mWidth != null ? mWidth.hashCode() : 0);
        result = 31 * result + (mOrientation != null ? mOrientation.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("StringResEntry{");
        sb.append("mId=").append(mId);
        sb.append(", mKey='").append(mKey).append('\'');
        sb.append(", mValue='").append(mValue).append('\'');
        sb.append(", mLang='").append(mLang).append('\'');
        sb.append(", mCountry='").append(mCountry).append('\'');
        sb.append(", mHeight='").append(mHeight).append('\'');
        sb.append(", mWidth='").append(mWidth).append('\'');
        sb.append(", mOrientation='").append(mOrientation).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue handles a null id, which writeLong could not; the string order here must
        // match the Parcel constructor.
        dest.writeValue(this.mId);
        dest.writeString(this.mKey);
        dest.writeString(this.mValue);
        dest.writeString(this.mLang);
        dest.writeString(this.mCountry);
        dest.writeString(this.mHeight);
        dest.writeString(this.mWidth);
        dest.writeString(this.mOrientation);
    }

    protected StringResEntry(Parcel in) {
        this.mId = (Long) in.readValue(Long.class.getClassLoader());
        this.mKey = in.readString();
        this.mValue = in.readString();
        this.mLang = in.readString();
        this.mCountry = in.readString();
        this.mHeight = in.readString();
        this.mWidth = in.readString();
        this.mOrientation = in.readString();
    }

    @Override
    public int getWeight() {
        // Gives 0 only when language, country, orientation, width and height are all non-empty,
        // and 1 if any is missing; mLang "ruRU" with orientation, width and height set gives 0. A
        // null mLang makes both locale getters return null, so it yields 1 rather than throwing.
        return TextUtils.isEmpty(getLang()) || TextUtils.isEmpty(getCountry()) || TextUtils.isEmpty(getOrientation())
                || TextUtils.isEmpty(getWidth()) || TextUtils.isEmpty(getHeight())
                ? 1 : 0;
    }
}
