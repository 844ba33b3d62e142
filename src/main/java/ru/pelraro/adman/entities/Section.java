/*
 * Section groups banners under a title with its own icons and a notification flag, keeping two
 * separate banner lists: the main list and an "all applications" list. Banners come in only
 * through the two add methods, which append in call order; the getters return the live lists
 * themselves, so a caller who changes them changes the section. Highlight state and the static
 * main-icon check are computed on every call by scanning the main list only. Equality and hashing
 * cover both lists element by element together with the scalar fields.
 */
package ru.pelraro.adman.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Only the static log field is excluded from serialization; the scalar fields and both banner
 * lists are written with the section.
 */
@LogConfig(logLevel = Level.V, logTag = "Section")
public class Section implements Serializable {

    /**
     * The logger is static and shared by all sections, so serialization skips it.
     */
    private static final Log log = Log.getLog(Section.class);
    private String title;
    private String bubbleIcon;
    private String bubbleIconHd;
    private boolean hasNotification;
    private String icon;
    private String iconHd;
    /**
     * Both lists are created at construction and never replaced, so the code that reads them
     * always finds a list, even an empty one.
     */
    private List<Banner> banners = new ArrayList<Banner>();
    private ArrayList<Banner> allApplicationsBanners = new ArrayList<Banner>();

    /**
     * The field itself is returned, not a copy.
     */
    public List<Banner> getBanners() {
        return banners;
    }

    /**
     * Appends without checking for null or duplicates, so the same banner can be added twice.
     */
    public void addBanner(Banner banner) {
        banners.add(banner);
    }

    /**
     * Returns the live list, typed as ArrayList rather than List.
     */
    public ArrayList<Banner> getAllApplicationsBanners() {
        return allApplicationsBanners;
    }

    public void addAllApplicationsBanner(Banner banner) {
        allApplicationsBanners.add(banner);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean hasNotification() {
        return hasNotification;
    }

    public void setHasNotification(boolean hasNotification) {
        this.hasNotification = hasNotification;
    }

    public String getBubbleIcon() {
        return bubbleIcon;
    }

    public void setBubbleIcon(String bubbleIcon) {
        this.bubbleIcon = bubbleIcon;
    }

    public String getBubbleIconHd() {
        return bubbleIconHd;
    }

    public void setBubbleIconHd(String bubbleIconHd) {
        this.bubbleIconHd = bubbleIconHd;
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

    /**
     * The loop does not stop at the first match; |= keeps the result true once any banner has both
     * highlight flags, and an empty list yields false. For example, banners (true, false) and
     * (true, true) give false then true, so the result is true.
     */
    public boolean needHighlight() {
        boolean statusChanged = false;
        for (Banner b : banners) {
            statusChanged |= (b.needHighlight() && b.isNeedHighlightCategory());
        }
        return statusChanged;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Section)) return false;

        Section section = (Section) o;

        if (hasNotification != section.hasNotification) return false;
        if (allApplicationsBanners != null ? !allApplicationsBanners.equals(section.allApplicationsBanners) : section.allApplicationsBanners != null)
            return false;
        if (banners != null ? !banners.equals(section.banners) : section.banners != null)
            return false;
        if (bubbleIcon != null ? !bubbleIcon.equals(section.bubbleIcon) : section.bubbleIcon != null)
            return false;
        if (bubbleIconHd != null ? !bubbleIconHd.equals(section.bubbleIconHd) : section.bubbleIconHd != null)
            return false;
        if (icon != null ? !icon.equals(section.icon) : section.icon != null) return false;
        if (iconHd != null ? !iconHd.equals(section.iconHd) : section.iconHd != null) return false;
        if (title != null ? !title.equals(section.title) : section.title != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The hash combines the same eight fields equals checks, and the list hashes depend on
        // element order and each Banner.hashCode.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (hasNotification ? 1 : 0);
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        result = 31 * result + (iconHd != null ? iconHd.hashCode() : 0);
        result = 31 * result + (bubbleIcon != null ? bubbleIcon.hashCode() : 0);
        result = 31 * result + (bubbleIconHd != null ? bubbleIconHd.hashCode() : 0);
        result = 31 * result + (banners != null ? banners.hashCode() : 0);
        result = 31 * result + (allApplicationsBanners != null ? allApplicationsBanners.hashCode() : 0);
        return result;
    }

    /**
     * The scan covers only each section's main banner list, never the all-applications list; it
     * returns true at the first banner marked main, false for an empty list, and a null list
     * argument makes the for-each throw NullPointerException.
     */
    public static boolean needShowMainIcon(List<Section> sections) {
        for (Section section : sections) {
            for (Banner banner : section.getBanners()) {
                if (banner.isMain()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True once addAllApplicationsBanner has been called at least once, or a caller has added to
     * the list returned by getAllApplicationsBanners.
     */
    public boolean hasAllApps() {
        return !allApplicationsBanners.isEmpty();
    }


}
