/*
 * Flattens a list of sections into the rows of an Android list adapter and reports each banner the
 * first time its row is rendered. A section with anything to show contributes a header row at its
 * first local position, then its visible banners in order, then, when enabled, one all-apps row at
 * its end. getCount, getItem and getItemViewType walk the sections with the same offset
 * arithmetic, so positions, items and view types agree. Subclasses supply the three row views, and
 * showAllBanners decides both which banners count and whether the all-apps row exists.
 */
package ru.pelraro.adman.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.adman.BaseAdmanService;
import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "AbstractAdmanSectionsAdapter")
public abstract class AbstractAdmanSectionsAdapter extends BaseAdapter {

    private static final Log log = Log.getLog(AbstractAdmanSectionsAdapter.class);

    private final Context context;
    /**
     * Banner IDs already passed to onBannerShown; they stay until clearShownBanners empties the
     * list, so recycled or rebound rows are not reported again.
     */
    private List<String> shownBannerIds = new ArrayList<String>();
    private List<Section> sections;
    /**
     * When false, only banners whose bundle ID names an installed package are counted, and no
     * section gets an all-apps row.
     */
    private boolean showAllBanners = true;

    protected Context getContext() {
        return context;
    }

    /**
     * Replaces the list without notifying observers, unlike setShowAllBanners; the list must be
     * non-null before getCount runs.
     */
    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    public AbstractAdmanSectionsAdapter(List<Section> sections, Context context) {
        this.sections = sections;
        this.context = context;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Section section : sections) {
            count += countSectionItems(section);
        }
        return count;
    }

    // Visible banners plus an optional "all apps" item, preceded by a section header if anything is shown
    private int countSectionItems(Section section) {
        int count = 0;
        for (Banner banner : section.getBanners()) {
            if (isBannerAllowed(banner)) {
                count++;
            }
        }

        // Needs both the section flag and a non-empty all-apps list with showAllBanners on, the
        // same test isAllAppsItem applies.
        if (section.hasAllApps() && hasAllApplicationsBanners(section)) {
            count++;
        }
        if (count > 0) {
            count++;
        }

        return count;
    }

    @Override
    public Object getItem(int i) {
        int count = 0;
        for (Section section : sections) {
            count += countSectionItems(section);
            // The subtracted term is the section's first position, so this is the local index, and
            // the first section whose row count exceeds it owns position i. Example: A has header,
            // 2 banners and all-apps (4 rows), B has header and 1 banner (2 rows); position 5
            // gives local 5 in A, not below 4, then local 1 in B, which resolves to visible banner
            // 0.
            if (i - (count - countSectionItems(section)) < countSectionItems(section)) {
                if (i - (count - countSectionItems(section)) == 0) {
                    return section;
                } else if (isAllAppsItem(section, i - (count - countSectionItems(section)))) {
                    // Header and all-apps rows both return the Section; only the view type tells
                    // them apart.
                    return section;
                } else {
                    return getBannerAt(section, i - (count - countSectionItems(section)) - 1);
                }
            }
        }
        return null;
    }

    /**
     * Maps an index among visible banners back to the full banner list, skipping those
     * isBannerAllowed rejects; an index past the visible ones throws.
     */
    private Banner getBannerAt(Section section, int bannerIndex) {
        int allowedIndex = 0;
        for (int allIndex = 0; allIndex < section.getBanners().size(); allIndex++) {
            if (isBannerAllowed(section.getBanners().get(allIndex))) {
                if (allowedIndex == bannerIndex) {
                    return section.getBanners().get(allIndex);
                }
                allowedIndex++;
            }
        }
        throw new IllegalArgumentException("index = " + bannerIndex + ", section = " + section);
    }

    private boolean isAllAppsItem(Section section, int i) {
        // True only for the section's last local row, and only when that row is the all-apps one
        // rather than its last banner.
        return i == countSectionItems(section) - 1
                && hasAllApplicationsBanners(section)
                && section.hasAllApps();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the three values getItemViewType returns: 0 header, 1 banner, 2 all apps.
        return 3;
    }

    @Override
    public int getItemViewType(int i) {
        int count = 0;
        for (Section section : sections) {
            count += countSectionItems(section);
            if ((i - (count - countSectionItems(section))) < countSectionItems(section)) {
                if ((i - (count - countSectionItems(section))) == 0) {
                    return 0;
                } else if (isAllAppsItem(section, i - (count - countSectionItems(section)))) {
                    return 2;
                } else {
                    return 1;
                }
            }
        }
        return super.getItemViewType(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        switch (getItemViewType(i)) {
            case 0:
                return getSectionView(i, (Section) getItem(i), view, viewGroup);
            case 1:
                Banner banner = (Banner) getItem(i);
                // The show is reported once per banner ID, before the subclass builds the view.
                if (!shownBannerIds.contains(banner.getBannerID())) {
                    shownBannerIds.add(banner.getBannerID());
                    onBannerShown(banner);
                }
                return getBannerView(i, banner, view, viewGroup);
            case 2:
                return getAllAppsView(i, (Section) getItem(i), view, viewGroup);
        }
        return null;
    }

    protected void onBannerShown(Banner banner) {
        // Overridable hook; the default sends the show event through BaseAdmanService with the
        // adapter's context.
        BaseAdmanService.sendBannerShow(context, banner);
    }

    public void clearShownBanners() {
        shownBannerIds.clear();
    }

    protected abstract View getBannerView(int i, Banner banner, View view, ViewGroup viewGroup);

    protected abstract View getSectionView(int i, Section section, View view, ViewGroup viewGroup);

    protected abstract View getAllAppsView(int i, Section section, View view, ViewGroup viewGroup);

    public List<Section> getSections() {
        return sections;
    }

    protected boolean isBannerAllowed(Banner banner) {
        if(showAllBanners) {
            return  true;
        } else {
            return  isAppInstalled(banner.getBundleId());
        }

    }

    protected boolean hasAllApplicationsBanners(Section section) {
        return !section.getAllApplicationsBanners().isEmpty() && showAllBanners;
    }

    private boolean isAppInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            // A package that is not installed makes getPackageInfo throw NameNotFoundException,
            // which is the only signal used; the returned info is discarded.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public void setShowAllBanners(boolean showAllBanners) {
        this.showAllBanners = showAllBanners;
        // Observers are notified because the flag changes row counts and view types.
        notifyDataSetChanged();
    }
}
