package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A statistic URL the server gave for one kind of event of an ad: it is called when the event
 * happens. It belongs to a banner, to one of its providers, to an interstitial or to the whole
 * content of a location.
 */
@DatabaseTable(tableName = AdsStatistic.TABLE_NAME)
public class AdsStatistic implements Serializable, EntityMapper<AdsStatistic> {

    private static final long serialVersionUID = -3862418315713404276L;

    public static final String TABLE_NAME = "advertising_statistics";
    public static final String COL_NAME_URL = "url";
    public static final String COL_NAME_ACTION_TYPE = "action_type";

    /**
     * The event a statistic URL reports.
     */
    public enum ActionType {
        CLICK,
        SHOWNONSCROLL,
        CLOSEDBYUSER,
        INJECT_MIN_LETTER_ERROR,
        REQUEST_TIMEOUT_ERROR,
        EXTERNAL_PROVIDER_ERROR,
        UNKNOWN
    }

    @DatabaseField(generatedId = true, columnName = "id")
    private long mId;
    @DatabaseField(columnName = COL_NAME_URL)
    private String mUrl;
    @DatabaseField(columnName = COL_NAME_ACTION_TYPE, dataType = DataType.ENUM_STRING)
    private ActionType mActionType = ActionType.UNKNOWN;
    @DatabaseField(columnName = "banner", foreign = true)
    private AdvertisingBanner mBanner;
    @DatabaseField(columnName = "provider", foreign = true)
    private AdsProvider mAdsProvider;
    @DatabaseField(columnName = "content", foreign = true)
    private BannersContent mBannersContent;
    @DatabaseField(columnName = "interstitial", foreign = true)
    private Interstitial mInterstitial;

    public long getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public ActionType getActionType() {
        return mActionType;
    }

    public void setActionType(ActionType actionType) {
        mActionType = actionType;
    }

    public AdvertisingBanner getBanner() {
        return mBanner;
    }

    public void setBanner(AdvertisingBanner banner) {
        mBanner = banner;
    }

    public void setAdsProvider(AdsProvider adsProvider) {
        mAdsProvider = adsProvider;
    }

    public BannersContent getBannersContent() {
        return mBannersContent;
    }

    public void setBannersContent(BannersContent bannersContent) {
        mBannersContent = bannersContent;
    }

    public Interstitial getInterstitial() {
        return mInterstitial;
    }

    public void setInterstitial(Interstitial interstitial) {
        mInterstitial = interstitial;
    }

    /**
     * Copies the URL and its event; the owner and the row stay.
     */
    @Override
    public void mapFrom(AdsStatistic source, AdsStatistic target) {
        target.mUrl = source.mUrl;
        target.mActionType = source.mActionType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdsStatistic that = (AdsStatistic) o;
        return mActionType == that.mActionType && (mUrl != null ? mUrl.equals(that.mUrl) : that.mUrl == null);
    }

    @Override
    public int hashCode() {
        int result = mUrl != null ? mUrl.hashCode() : 0;
        return 31 * result + (mActionType != null ? mActionType.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "{\"type\":\"" + mActionType + "\",\"url\":\"" + mUrl + "\"}";
    }
}
