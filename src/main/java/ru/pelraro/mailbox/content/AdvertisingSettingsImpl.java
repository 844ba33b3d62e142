package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The banner settings the server sent with the banners of a location.
 */
@DatabaseTable(tableName = AdvertisingSettingsImpl.TABLE_NAME)
public class AdvertisingSettingsImpl implements AdvertisingSettings, Serializable, EntityMapper<AdvertisingSettingsImpl> {

    private static final long serialVersionUID = 2916540473591049512L;

    public static final String TABLE_NAME = "advertising_settings";
    public static final String COL_NAME_ALLOWED_FOLDERS = "allowed_folders";

    /**
     * The folders whose lists show banners.
     */
    public enum AllowedFolders {
        ALL {
            @Override
            boolean isAllowed(long folderId) {
                return true;
            }
        },
        INBOX {
            @Override
            boolean isAllowed(long folderId) {
                return folderId == MailBoxFolder.FOLDER_ID_INBOX;
            }
        },
        NONE {
            @Override
            boolean isAllowed(long folderId) {
                return false;
            }
        };

        abstract boolean isAllowed(long folderId);
    }

    @DatabaseField(generatedId = true, columnName = "id")
    private long mId;
    @DatabaseField(columnName = "content", foreign = true)
    private BannersContent mBannersContent;
    @DatabaseField(columnName = "first")
    private int mFirstBannerPosition;
    @DatabaseField(columnName = "interval")
    private int mInterval;
    @DatabaseField(columnName = "bold_title")
    private boolean mNeedBoldTitle;
    @DatabaseField(columnName = "min_letters_for_injection")
    private int mLetterInjectionMin;
    @DatabaseField(columnName = COL_NAME_ALLOWED_FOLDERS, dataType = DataType.ENUM_STRING)
    private AllowedFolders mAllowedFolders = AllowedFolders.ALL;
    @DatabaseField(columnName = "banners_ttl")
    private int mBannerTtl;
    @DatabaseField(columnName = "close_duration")
    private long mCloseTimeout;
    @DatabaseField(columnName = "prefetch_before")
    private int mPrefetch;
    @DatabaseField(columnName = "foreground_reload")
    private boolean mForegroundReloadEnabled = true;
    @DatabaseField(columnName = "last_refresh")
    private long mLastRefresh;

    public long getId() {
        return mId;
    }

    public void setBannersContent(BannersContent bannersContent) {
        mBannersContent = bannersContent;
    }

    public void setFirstBannerPosition(int position) {
        mFirstBannerPosition = position;
    }

    @Override
    public int getFirstPosition() {
        return mFirstBannerPosition;
    }

    public void setInterval(int interval) {
        mInterval = interval;
    }

    @Override
    public int getInterval() {
        return mInterval;
    }

    public void setNeedBoldTitle(boolean needBoldTitle) {
        mNeedBoldTitle = needBoldTitle;
    }

    public void setLetterInjectionMin(int letterInjectionMin) {
        mLetterInjectionMin = letterInjectionMin;
    }

    public void setAllowedFolders(AllowedFolders allowedFolders) {
        mAllowedFolders = allowedFolders;
    }

    @Override
    public boolean isFolderAllowed(long folderId) {
        return (mAllowedFolders != null ? mAllowedFolders : AllowedFolders.ALL).isAllowed(folderId);
    }

    public void setBannerTtl(int bannerTtl) {
        mBannerTtl = bannerTtl;
    }

    @Override
    public int getBannerTtl() {
        return mBannerTtl;
    }

    public void setCloseTimeout(long closeTimeout) {
        mCloseTimeout = closeTimeout;
    }

    /**
     * How long a closed banner stays away, in seconds.
     */
    public long getCloseTimeout() {
        return mCloseTimeout;
    }

    public void setPrefetch(int prefetch) {
        mPrefetch = prefetch;
    }

    /**
     * How many positions before a banner its content is fetched.
     */
    @Override
    public int getPrefetchDistance() {
        return mPrefetch;
    }

    public void setForegroundReloadEnabled(boolean foregroundReloadEnabled) {
        mForegroundReloadEnabled = foregroundReloadEnabled;
    }

    @Override
    public boolean isForegroundReloadEnabled() {
        return mForegroundReloadEnabled;
    }

    public void setLastRefresh(long lastRefresh) {
        mLastRefresh = lastRefresh;
    }

    @Override
    public long getLastRefresh() {
        return mLastRefresh;
    }

    /**
     * Copies the settings the server sent; the row and its content stay.
     */
    @Override
    public void mapFrom(AdvertisingSettingsImpl source, AdvertisingSettingsImpl target) {
        target.mFirstBannerPosition = source.mFirstBannerPosition;
        target.mInterval = source.mInterval;
        target.mNeedBoldTitle = source.mNeedBoldTitle;
        target.mLetterInjectionMin = source.mLetterInjectionMin;
        target.mAllowedFolders = source.mAllowedFolders;
        target.mBannerTtl = source.mBannerTtl;
        target.mCloseTimeout = source.mCloseTimeout;
        target.mPrefetch = source.mPrefetch;
        target.mForegroundReloadEnabled = source.mForegroundReloadEnabled;
        target.mLastRefresh = source.mLastRefresh;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdvertisingSettingsImpl that = (AdvertisingSettingsImpl) o;
        return mFirstBannerPosition == that.mFirstBannerPosition && mInterval == that.mInterval
                && mNeedBoldTitle == that.mNeedBoldTitle && mLetterInjectionMin == that.mLetterInjectionMin
                && mBannerTtl == that.mBannerTtl && mCloseTimeout == that.mCloseTimeout && mPrefetch == that.mPrefetch
                && mForegroundReloadEnabled == that.mForegroundReloadEnabled && mAllowedFolders == that.mAllowedFolders;
    }

    @Override
    public int hashCode() {
        int result = mFirstBannerPosition;
        result = 31 * result + mInterval;
        result = 31 * result + (mNeedBoldTitle ? 1 : 0);
        result = 31 * result + mLetterInjectionMin;
        result = 31 * result + (mAllowedFolders != null ? mAllowedFolders.hashCode() : 0);
        result = 31 * result + mBannerTtl;
        result = 31 * result + (int) (mCloseTimeout ^ (mCloseTimeout >>> 32));
        result = 31 * result + mPrefetch;
        return 31 * result + (mForegroundReloadEnabled ? 1 : 0);
    }

    @Override
    public String toString() {
        return "{\"first\":" + mFirstBannerPosition + ",\"interval\":" + mInterval + ",\"allowed_folders\":\""
                + mAllowedFolders + "\",\"banners_ttl\":" + mBannerTtl + "}";
    }
}
