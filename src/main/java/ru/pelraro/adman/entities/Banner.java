/*
 * Banner is a serializable value holder describing one promoted item: display texts, icon
 * references, status decoration, identifiers, a tracking link, statistic strings and a set of
 * boolean flags. Every field is reached only through its getter and setter, and none of the
 * setters validate or convert their input. Equality, hashing and the text form all cover the same
 * 26 fields, so two banners filled with the same values compare equal, hash alike and print alike.
 * Section holds lists of these objects and reads the main and highlight flags to derive its own
 * state.
 */
package ru.pelraro.adman.entities;

import java.io.Serializable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * The annotation only sets a level and tag for the logging utility; Banner declares no logger of
 * its own.
 */
@LogConfig(logLevel = Level.V, logTag = "Banner")
public class Banner implements Serializable {

    /**
     * No field has an initializer, so a new Banner starts with null strings, false flags and a
     * zero timeout until the setters are called.
     */
    private String title;
    private String description;
    private String icon;
    private String iconHd;
    /**
     * Timeout is the only numeric field; hashCode keeps only its low 32 bits.
     */
    private long timeout;
    private String type;
    private String status;
    private String statusIcon;
    private String statusIconHd;
    private String statusTip;
    private boolean hasNotification;
    private String labelType;
    private String bannerID;
    /**
     * The capital first letter is the field's actual name; setMrgsId relies on it to tell the
     * field from its lowercase parameter.
     */
    private String MrgsId;
    private String bubbleId;
    private String urlScheme;
    private String bundleId;
    private String externId;
    private String trackingLink;
    /**
     * Section.needShowMainIcon returns true as soon as it finds one banner with this flag set.
     */
    private boolean isMain;
    /**
     * Section.needHighlight counts a banner only when this flag and mNeedHighlightCategory are
     * both true.
     */
    private boolean mNeedHighlight;
    private boolean mNeedHighlightCategory;
    private boolean mIsBanner;
    private boolean mRequireWiFi;
    private String statisticOnPlaybackStarted;
    private String statisticOnClick;

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusTip() {
        return statusTip;
    }

    public void setStatusTip(String statusTip) {
        this.statusTip = statusTip;
    }

    public boolean isHasNotification() {
        return hasNotification;
    }

    public void setHasNotification(boolean hasNotification) {
        this.hasNotification = hasNotification;
    }

    public String getLabelType() {
        return labelType;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }

    public String getBannerID() {
        return bannerID;
    }

    public void setBannerID(String bannerID) {
        this.bannerID = bannerID;
    }

    public String getMrgsId() {
        return MrgsId;
    }

    public void setMrgsId(String mrgsId) {
        // No this prefix is needed because the parameter mrgsId and the field MrgsId differ in
        // case.
        MrgsId = mrgsId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIconHd() {
        return iconHd;
    }

    public void setIconHd(String iconHd) {
        this.iconHd = iconHd;
    }

    public String getBubbleId() {
        return bubbleId;
    }

    public void setBubbleId(String bubbleId) {
        this.bubbleId = bubbleId;
    }

    public String getUrlScheme() {
        return urlScheme;
    }

    public void setUrlScheme(String urlScheme) {
        this.urlScheme = urlScheme;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getExternId() {
        return externId;
    }

    public void setExternId(String externId) {
        this.externId = externId;
    }

    public String getTrackingLink() {
        return trackingLink;
    }

    public void setTrackingLink(String trackingLink) {
        this.trackingLink = trackingLink;
    }

    public boolean isMain() {
        return isMain;
    }

    public void setMain(boolean main) {
        // The parameter is called main, so isMain here unambiguously means the field.
        isMain = main;
    }

    /**
     * This getter lacks the usual is or get prefix; Section.needHighlight calls it by this name
     * alongside isNeedHighlightCategory.
     */
    public boolean needHighlight() {
        return mNeedHighlight;
    }

    public void setmNeedHighlight(boolean mNeedHighlight) {
        this.mNeedHighlight = mNeedHighlight;
    }

    public boolean ismIsBanner() {
        return mIsBanner;
    }

    public void setmIsBanner(boolean mIsBanner) {
        this.mIsBanner = mIsBanner;
    }

    public boolean ismRequireWiFi() {
        return mRequireWiFi;
    }

    public void setmRequireWiFi(boolean mRequireWiFi) {
        this.mRequireWiFi = mRequireWiFi;
    }

    public String getStatusIcon() {
        return statusIcon;
    }

    public void setStatusIcon(String statusIcon) {
        this.statusIcon = statusIcon;
    }

    public String getStatusIconHd() {
        return statusIconHd;
    }

    public void setStatusIconHd(String statusIconHd) {
        this.statusIconHd = statusIconHd;
    }

    public String getStatisticOnPlaybackStarted() {
        return statisticOnPlaybackStarted;
    }

    public void setStatisticOnPlaybackStarted(String statisticOnPlaybackStarted) {
        this.statisticOnPlaybackStarted = statisticOnPlaybackStarted;
    }

    public String getStatisticOnClick() {
        return statisticOnClick;
    }

    public void setStatisticOnClick(String statisticOnClick) {
        this.statisticOnClick = statisticOnClick;
    }

    public boolean isNeedHighlightCategory() {
        return mNeedHighlightCategory;
    }

    /**
     * The parameter keeps the field's m prefix, so the this qualifier is what makes the assignment
     * reach the field.
     */
    public void setNeedHighlightCategory(boolean mNeedHighlightCategory) {
        this.mNeedHighlightCategory = mNeedHighlightCategory;
    }

    /**
     * Two banners are equal only when all 26 fields match; a field added later has to be added
     * here and in hashCode, or equal objects could hash differently.
     */
    @Override
    public boolean equals(Object o) {
        // An object compared with itself returns true without checking any fields.
        if (this == o) return true;
        // The instanceof test also returns false for null, so no separate null check is needed.
        if (!(o instanceof Banner)) return false;

        Banner banner = (Banner) o;

        // The seven primitive fields are checked first, since comparing them costs less than
        // comparing strings.
        if (hasNotification != banner.hasNotification) return false;
        if (isMain != banner.isMain) return false;
        if (mIsBanner != banner.mIsBanner) return false;
        if (mNeedHighlight != banner.mNeedHighlight) return false;
        if (mNeedHighlightCategory != banner.mNeedHighlightCategory) return false;
        if (mRequireWiFi != banner.mRequireWiFi) return false;
        if (timeout != banner.timeout) return false;
        // Each string uses the same null-safe pattern: two nulls count as equal, null against a
        // value is unequal, and otherwise String.equals decides case-sensitively.
        if (MrgsId != null ? !MrgsId.equals(banner.MrgsId) : banner.MrgsId != null) return false;
        if (bannerID != null ? !bannerID.equals(banner.bannerID) : banner.bannerID != null)
            return false;
        if (bubbleId != null ? !bubbleId.equals(banner.bubbleId) : banner.bubbleId != null)
            return false;
        if (bundleId != null ? !bundleId.equals(banner.bundleId) : banner.bundleId != null)
            return false;
        if (description != null ? !description.equals(banner.description) : banner.description != null)
            return false;
        if (externId != null ? !externId.equals(banner.externId) : banner.externId != null)
            return false;
        if (icon != null ? !icon.equals(banner.icon) : banner.icon != null) return false;
        if (iconHd != null ? !iconHd.equals(banner.iconHd) : banner.iconHd != null) return false;
        if (labelType != null ? !labelType.equals(banner.labelType) : banner.labelType != null)
            return false;
        if (statisticOnClick != null ? !statisticOnClick.equals(banner.statisticOnClick) : banner.statisticOnClick != null)
            return false;
        if (statisticOnPlaybackStarted != null ? !statisticOnPlaybackStarted.equals(banner.statisticOnPlaybackStarted) : banner.statisticOnPlaybackStarted != null)
            return false;
        if (status != null ? !status.equals(banner.status) : banner.status != null) return false;
        if (statusIcon != null ? !statusIcon.equals(banner.statusIcon) : banner.statusIcon != null)
            return false;
        if (statusIconHd != null ? !statusIconHd.equals(banner.statusIconHd) : banner.statusIconHd != null)
            return false;
        if (statusTip != null ? !statusTip.equals(banner.statusTip) : banner.statusTip != null)
            return false;
        if (title != null ? !title.equals(banner.title) : banner.title != null) return false;
        if (trackingLink != null ? !trackingLink.equals(banner.trackingLink) : banner.trackingLink != null)
            return false;
        if (type != null ? !type.equals(banner.type) : banner.type != null) return false;
        if (urlScheme != null ? !urlScheme.equals(banner.urlScheme) : banner.urlScheme != null)
            return false;

        // Reaching this point means no field differed.
        return true;
    }

    /**
     * The hash mixes exactly the fields equals compares, so equal banners always produce equal
     * hashes, which HashMap and HashSet keys depend on.
     */
    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits of timeout; for example 5000000000 becomes
        // 705032704, so timeouts that differ by a multiple of 2^32 give the same starting value.
        int result = (int) timeout;
        // Each step multiplies the running value by 31 and adds the next field's hash, a null
        // counting as 0; int overflow wraps around silently.
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (statusIcon != null ? statusIcon.hashCode() : 0);
        result = 31 * result + (statusIconHd != null ? statusIconHd.hashCode() : 0);
        result = 31 * result + (statusTip != null ? statusTip.hashCode() : 0);
        // Each boolean adds 1 when true and 0 when false.
        result = 31 * result + (hasNotification ? 1 : 0);
        result = 31 * result + (labelType != null ? labelType.hashCode() : 0);
        result = 31 * result + (bannerID != null ? bannerID.hashCode() : 0);
        result = 31 * result + (MrgsId != null ? MrgsId.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        result = 31 * result + (iconHd != null ? iconHd.hashCode() : 0);
        result = 31 * result + (bubbleId != null ? bubbleId.hashCode() : 0);
        result = 31 * result + (urlScheme != null ? urlScheme.hashCode() : 0);
        result = 31 * result + (bundleId != null ? bundleId.hashCode() : 0);
        result = 31 * result + (externId != null ? externId.hashCode() : 0);
        result = 31 * result + (trackingLink != null ? trackingLink.hashCode() : 0);
        result = 31 * result + (isMain ? 1 : 0);
        result = 31 * result + (mNeedHighlight ? 1 : 0);
        result = 31 * result + (mNeedHighlightCategory ? 1 : 0);
        result = 31 * result + (mIsBanner ? 1 : 0);
        result = 31 * result + (mRequireWiFi ? 1 : 0);
        result = 31 * result + (statisticOnPlaybackStarted != null ? statisticOnPlaybackStarted.hashCode() : 0);
        result = 31 * result + (statisticOnClick != null ? statisticOnClick.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // String fields are printed inside single quotes and numbers and booleans without them; a
        // null field prints as title='null', which looks the same as a title holding the text
        // null.
        return "Banner{" +
                " title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", icon='" + icon + '\'' +
                ", iconHd='" + iconHd + '\'' +
                ", timeout=" + timeout +
                ", type='" + type + '\'' +
                ", status='" + status + '\'' +
                ", statusIcon='" + statusIcon + '\'' +
                ", statusIconHd='" + statusIconHd + '\'' +
                ", statusTip='" + statusTip + '\'' +
                ", hasNotification=" + hasNotification +
                ", labelType='" + labelType + '\'' +
                ", bannerID='" + bannerID + '\'' +
                ", MrgsId='" + MrgsId + '\'' +
                ", bubbleId='" + bubbleId + '\'' +
                ", urlScheme='" + urlScheme + '\'' +
                ", bundleId='" + bundleId + '\'' +
                ", externId='" + externId + '\'' +
                ", trackingLink='" + trackingLink + '\'' +
                ", isMain=" + isMain +
                ", mNeedHighlight=" + mNeedHighlight +
                ", mNeedHighlightCategory=" + mNeedHighlightCategory +
                ", mIsBanner=" + mIsBanner +
                ", mRequireWiFi=" + mRequireWiFi +
                ", statisticOnPlaybackStarted='" + statisticOnPlaybackStarted + '\'' +
                ", statisticOnClick='" + statisticOnClick + '\'' +
                '}';
    }
}
