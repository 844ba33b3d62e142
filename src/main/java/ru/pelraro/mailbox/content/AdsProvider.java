/*
 * Persists one ad mediation entry as an ORMLite row in ads_mediation: display texts, colors,
 * call-to-action settings, rating, links and a timeout. Foreign columns link the entry to a parent
 * banner and to an interstitial. The nested Type enum is stored by name in the non-null provider
 * column. For each ad source, Type supplies the binder factory used to render the ad and the image
 * downloader used for its icon; one source reads icons from local files when they exist. mapFrom
 * copies the row's own data onto another instance, and hashCode mixes most of those same fields.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import ru.pelraro.fragments.adapter.AdsBinderFactory;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;
import ru.pelraro.util.bitmapfun.upgrade.AvatarRecord;
import ru.pelraro.util.bitmapfun.upgrade.ImageDownloader;
import ru.pelraro.util.bitmapfun.upgrade.NetworkDownloader;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AdsProvider")
@DatabaseTable(tableName = AdsProvider.TABLE_NAME)
public class AdsProvider implements BaseColumns, Serializable, EntityMapper<AdsProvider>, Identifier<Long> {

    private static final long serialVersionUID = 4789372471859777420L;
    public static final String TABLE_NAME = "ads_mediation";
    public static final String COL_NAME_EXTERN_ID = "extern_id";
    public static final String COL_NAME_BANNER_ID = "banner_id";
    /**
     * COL_NAME_INTERSTITIAL_ID is the only private column name, so only this class can refer to
     * it.
     */
    private static final String COL_NAME_INTERSTITIAL_ID = "interstitial_id";
    public static final String COL_NAME_TRACK_LINK = "tracking_link";
    public static final String COL_NAME_ICON_URL = "icon_url";
    public static final String COL_NAME_RATING = "rating";
    public static final String COL_NAME_PLACEMENT_ID = "placement_id";
    public static final String COL_NAME_URL_SCHEME = "url_scheme";
    public static final String COL_NAME_DESCRIPTION = "description";
    public static final String COL_NAME_TITLE = "title";
    public static final String COL_NAME_STATISTIC_COLLECTION = "statistic";
    public static final String COL_NAME_CTA = "call_to_action";
    public static final String COL_NAME_CTA_TITLE = "call_to_action_title";
    public static final String COL_NAME_CTA_VISIBILITY = "call_to_action_visibility";
    public static final String COL_NAME_CTA_BORDER_COLOR = "call_to_action_border_color";
    public static final String COL_NAME_STROKE_COLOR = "stroke_color";
    public static final String COL_NAME_CONTENT_BG_COLOR = "content_bg_color";
    public static final String COL_NAME_PROVIDER = "provider";
    public static final String COL_NAME_DELAY_TIMEOUT = "timeout";
    public static final String COL_NAME_TYPE = "type";

    /**
     * With foreignAutoRefresh, ORMLite loads the referenced banner row whenever this row is read,
     * instead of leaving an object with only its id filled in.
     */
    @DatabaseField(columnName = COL_NAME_BANNER_ID, foreign = true, foreignAutoRefresh = true)
    private AdvertisingBanner mBanner;

    /**
     * Same auto-refreshed foreign link, here to an interstitial; neither link takes part in
     * hashCode or mapFrom.
     */
    @DatabaseField(columnName = COL_NAME_INTERSTITIAL_ID, foreign = true, foreignAutoRefresh = true)
    private Interstitial mInterstitial;

    public AdvertisingBanner getBanner() {
        return mBanner;
    }

    public void setBanner(AdvertisingBanner banner) {
        this.mBanner = banner;
    }

    /**
     * Colors are packed ARGB ints, so the default 0 means fully transparent.
     */
    @ColorInt
    @DatabaseField(columnName = COL_NAME_CONTENT_BG_COLOR)
    private int mBgColor = 0;

    @ColorInt
    @DatabaseField(columnName = COL_NAME_STROKE_COLOR)
    private int mStrokeColor = 0;

    /**
     * The boxed Long stays null until ORMLite inserts the row and fills in the generated id.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private Long _id;

    @DatabaseField(columnName = COL_NAME_TITLE)
    private String mTitle;

    @DatabaseField(columnName = COL_NAME_DESCRIPTION)
    private String mDescription;

    @DatabaseField(columnName = COL_NAME_EXTERN_ID)
    private String mExternId;

    @DatabaseField(columnName = COL_NAME_PLACEMENT_ID)
    private String mPlacementId;

    @DatabaseField(columnName = COL_NAME_URL_SCHEME)
    private String mUrlScheme;

    @DatabaseField(columnName = COL_NAME_RATING)
    private double mRating;

    @DatabaseField(columnName = COL_NAME_ICON_URL)
    private String mIconUrl;

    @DatabaseField(columnName = COL_NAME_TRACK_LINK)
    private String mTrackLink;

    /**
     * Eager foreign collection: ORMLite fills it with the AdsStatistic rows pointing back at this
     * entry when the row is read. The initial empty list keeps getStatistic from returning null on
     * a fresh object.
     */
    @ForeignCollectionField(columnName = COL_NAME_STATISTIC_COLLECTION, eager = true)
    private Collection<AdsStatistic> mStatistic = new ArrayList<>();

    /**
     * Stored as the constant's name, so renaming a Type constant leaves existing rows with a value
     * that no longer matches any constant. canBeNull=false makes an insert without a provider
     * fail.
     */
    @DatabaseField(canBeNull = false, columnName = COL_NAME_PROVIDER, dataType = DataType.ENUM_STRING)
    private Type mProvider;

    @DatabaseField(columnName = COL_NAME_DELAY_TIMEOUT)
    private int mDelayTimeout;

    @ColorInt
    @DatabaseField(columnName = COL_NAME_CTA)
    private int mCtaColor;

    @Nullable
    @DatabaseField(columnName = COL_NAME_CTA_TITLE)
    private String mCtaTitle;

    @ColorInt
    @DatabaseField(columnName = COL_NAME_CTA_BORDER_COLOR)
    private int mCtaBorderColor;

    @DatabaseField(columnName = COL_NAME_CTA_VISIBILITY)
    private boolean mCtaVisible;

    /**
     * Also stored by constant name, but unlike the provider column this one may be null.
     */
    @DatabaseField(columnName = COL_NAME_TYPE, dataType = DataType.ENUM_STRING)
    private BannerType mType;

    @ColorInt
    public int getBgColor() {
        return mBgColor;
    }

    public void setBgColor(int bgColor) {
        this.mBgColor = bgColor;
    }

    @ColorInt
    public int getStrokeColor() {
        return mStrokeColor;
    }

    /**
     * Returns the ad source (mProvider), not the banner format; the format comes from
     * getBannerType.
     */
    public Type getType() {
        return mProvider;
    }

    public void setProvider(Type provider) {
        this.mProvider = provider;
    }

    public void setStrokeColor(int strokeColor) {
        this.mStrokeColor = strokeColor;
    }

    public String getTrackLink() {
        return mTrackLink;
    }

    public void setTrackLink(String trackLink) {
        this.mTrackLink = trackLink;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.mIconUrl = iconUrl;
    }

    public double getRating() {
        return mRating;
    }

    public void setRating(double rating) {
        this.mRating = rating;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public void setPlacementId(String placementId) {
        this.mPlacementId = placementId;
    }

    public String getUrlScheme() {
        return mUrlScheme;
    }

    public void setUrlScheme(String urlScheme) {
        this.mUrlScheme = urlScheme;
    }

    public String getExternId() {
        return mExternId;
    }

    public void setExternId(String externId) {
        this.mExternId = externId;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public int getCtaColor() {
        return mCtaColor;
    }

    public void setCtaColor(int ctaColor) {
        this.mCtaColor = ctaColor;
    }

    public String getCtaTitle() {
        return mCtaTitle;
    }

    public void setCtaTitle(String ctaTitle) {
        this.mCtaTitle = ctaTitle;
    }

    public boolean isCtaVisible() {
        return mCtaVisible;
    }

    public void setCtaVisible(boolean ctaVisible) {
        this.mCtaVisible = ctaVisible;
    }

    public int getCtaBorderColor() {
        return mCtaBorderColor;
    }

    public void setCtaBorderColor(int ctaBorderColor) {
        this.mCtaBorderColor = ctaBorderColor;
    }

    public int getDelayTimeout() {
        return mDelayTimeout;
    }

    public void setDelayTimeout(int delayTimeout) {
        this.mDelayTimeout = delayTimeout;
    }

    /**
     * Returns the collection itself, so changes made through it change this object.
     */
    public Collection<AdsStatistic> getStatistic() {
        return mStatistic;
    }

    public void setStatistic(Collection<AdsStatistic> statistic) {
        this.mStatistic = statistic;
    }

    public BannerType getBannerType() {
        return mType;
    }

    public void setBannerType(BannerType type) {
        this.mType = type;
    }

    @Override
    public Long getId() {
        return _id;
    }

    @Override
    public void setId(Long id) {
        this._id = id;
    }

    public enum BannerType {
        NATIVE, NATIVE_WEB, UNSUPPORTED_FORMAT
    }

    /**
     * Each constant receives its binder factory once, at construction, so every caller shares that
     * one instance. Each constant also overrides getAvatarDownloader, which builds a new
     * downloader on every call.
     */
    public static enum Type {
        RB_SERVER(new AdsBinderFactory.PubNative()) {
            @Override
            public ImageDownloader getAvatarDownloader() {
                return new NetworkDownloader();
            }
        },
        FACEBOOK(new AdsBinderFactory.Facebook()) {
            @Override
            public ImageDownloader getAvatarDownloader() {
                return new NetworkDownloader();
            }
        },
        GOOGLE(new AdsBinderFactory.Google()) {
            @Override
            public ImageDownloader getAvatarDownloader() {
                return new NetworkDownloader();
            }
        },
        FLURRY(new AdsBinderFactory.Flurry()) {
            @Override
            public ImageDownloader getAvatarDownloader() {
                // Unlike the other sources, this one may have its icons already present as local
                // files.
                return new NetworkDownloader() {
                    // Images already stored locally are read from disk, the rest are downloaded
                    @Override
                    public boolean downloadToStream(AvatarRecord record, ByteArrayOutputStream stream, Context context, int size, int density) {
                        boolean result = false;
                        final String filePath = Uri.parse(record.getUrl()).getEncodedPath();
                        final File file = new File(filePath);
                        if (file.exists()) {
                            // An existing file is loaded through the media-store loader rather
                            // than the network.
                            result = new AvatarImageLoader.MediaStoreDownloader().downloadToStream(new AvatarRecord(filePath), stream, context, size, density);
                        } else {
                            result = super.downloadToStream(new AvatarRecord(filePath), stream, context, size, density);
                        }
                        return result;
                    }
                };
            }
        };

        private final AdsBinderFactory mBinderFactory;

        Type(AdsBinderFactory binderFactory) {
            this.mBinderFactory = binderFactory;
        }

        public AdsBinderFactory getBinderFactory() {
            return mBinderFactory;
        }

        /**
         * Declared abstract, so every constant must provide its own body.
         */
        public abstract ImageDownloader getAvatarDownloader();
    }

    public void setInterstitial(Interstitial interstitial) {
        mInterstitial = interstitial;
    }

    public Interstitial getInterstitial() {
        return mInterstitial;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier mix, starting from the background color, with null
        // references adding 0. It leaves out the id, both foreign links, the statistics and the
        // CTA title, border and visibility, so entries differing only in those fields hash alike.
        int result = mBgColor;
        result = 31 * result + mStrokeColor;
        result = 31 * result + (mProvider != null ? mProvider.hashCode() : 0);
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mDescription != null ? mDescription.hashCode() : 0);
        result = 31 * result + (mExternId != null ? mExternId.hashCode() : 0);
        result = 31 * result + (mPlacementId != null ? mPlacementId.hashCode() : 0);
        result = 31 * result + (mUrlScheme != null ? mUrlScheme.hashCode() : 0);
        long temp;
        // Folds the 64-bit pattern of the rating into an int by XORing its two halves. For
        // example, 0.0 has all bits zero and adds nothing, while -0.0 has the sign bit set and
        // gives a different hash.
        temp = Double.doubleToLongBits(mRating);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (mIconUrl != null ? mIconUrl.hashCode() : 0);
        result = 31 * result + (mTrackLink != null ? mTrackLink.hashCode() : 0);
        result = 31 * result + mDelayTimeout;
        result = 31 * result + mCtaColor;
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        return result;
    }

    @Override
    public void mapFrom(AdsProvider origin, AdsProvider updated) {
        // Copies origin's id so updated refers to the same row. The banner and interstitial links
        // are not copied, so updated keeps its own.
        updated._id = origin._id;

        updated.mCtaColor = origin.mCtaColor;
        updated.mCtaTitle = origin.mCtaTitle;
        updated.mCtaVisible = origin.mCtaVisible;
        updated.mCtaBorderColor = origin.mCtaBorderColor;

        updated.mBgColor = origin.mBgColor;
        updated.mStrokeColor = origin.mStrokeColor;

        updated.mTitle = origin.mTitle;
        updated.mDescription = origin.mDescription;

        updated.mExternId = origin.mExternId;
        updated.mPlacementId = origin.mPlacementId;
        updated.mUrlScheme = origin.mUrlScheme;
        updated.mRating = origin.mRating;
        updated.mIconUrl = origin.mIconUrl;
        updated.mTrackLink = origin.mTrackLink;

        // The statistics collection is shared by reference, not copied element by element.
        updated.mStatistic = origin.mStatistic;

        updated.mProvider = origin.mProvider;
        updated.mDelayTimeout = origin.mDelayTimeout;
        updated.mType = origin.mType;
    }

    @Override
    public String toString() {
        // Prints only the two foreign links and the two enums. The linked banner is printed
        // through its own toString, which shows just its close flag.
        return "AdsProvider{" +
                "mBanner=" + mBanner +
                ", mInterstitial=" + mInterstitial +
                ", mProvider=" + mProvider +
                ", mBannerType=" + mType +
                '}';
    }
}
