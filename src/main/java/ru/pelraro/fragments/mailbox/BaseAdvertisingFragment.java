/*
 * Extends the mail list fragment with advertising banners: loading them, timing how long each one
 * stays on screen, and reporting views, clicks, closes and folder counts to the ads tracker.
 * loadBanners asks the ads manager to refresh banners for getLocation. BannersLoadListener then
 * calls showBanners, which attaches AdsItemDecoration and hands the content to the headers
 * adapter. On each draw the decoration records view time per banner id, and createFolderCounter
 * reports ids seen for at least 500 ms and then clears those records. RefreshCallback ties banner
 * loading and folder counts to the controller's refresh cycle.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.util.Predicate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.adapter.AbstractCompositeAdapter;
import ru.pelraro.fragments.adapter.AdBannerListener;
import ru.pelraro.fragments.adapter.AdapterListeners;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.fragments.adapter.MailMessageListAdapter;
import ru.pelraro.fragments.adapter.ValueCallback;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.database.SelectBannersContent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsTracker;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.DetachableCompleteListener;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "BaseAdvertisingFragment")
abstract public class BaseAdvertisingFragment extends MailsAbstractFragment implements BannerClickListenerFactory {

    /**
     * Created in onCreateView; the decoration and tracking methods below need the view to exist
     * first.
     */
    private AdsItemDecoration itemDecoration2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        itemDecoration2 = new AdsItemDecoration();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Visibility records are flushed before the pause sync, so banners seen so far get
        // reported.
        createFolderCounter();
        getAdsManager2().tracker(getLocation(), new AdsProvider[0]).requestSync();
        refreshAdapter();
    }

    @Analytics
    @Override
    public void accept(final BaseMailMessagesAdapter.MailViewHolder<MailMessageListAdapter.MessageViewHolder,
            ? extends MailItem<?>> holder) {
        super.accept(holder);
        // When the fragment isn't added, a NullContextWrapper is used and the event below is not
        // logged.
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("Action", String.valueOf(getAdapter4()));
        parameters.put("Folder", String.valueOf(releaseController()));
        MailIdFormatter mailIdFormatter = new MailIdFormatter();
        parameters.put("position", String.valueOf(mailIdFormatter.formatId(holder)));
        // The event is logged only when the formatter reports not enabled and a real activity
        // context exists.
        boolean empty = mailIdFormatter.isEnabled();
        if (!(context instanceof NullContextWrapper) && !empty) {
            AnalyticsHolder.getLogger(context).logEvent("MessageList_Action", parameters);
        }
    }

    protected String getAdapter4() {
        return getController().getMailItemClickName();
    }

    @Override
    public View.OnClickListener createClickListener(AdvertisingBanner advertisingBanner) {
        // The tracker is bound to this fragment's location and the banner's current provider, so
        // the close report goes to that provider.
        return new BannerClickListener(advertisingBanner, getHeadersAdapter(),
                getAdsManager2().tracker(getLocation(), advertisingBanner.getCurrentProvider()));
    }

    @Override
    protected void reloadContent() {
        super.reloadContent();
        // Banners reload and the decoration is removed; showBanners adds it back once the new
        // content arrives.
        loadBanners();
        detachDecoration();
    }

    @Override
    protected void applyEditState(boolean isEditable) {
        super.applyEditState(isEditable);
        getHeadersAdapter().notifyVisibilityChanged(isEditable);
    }

    @Override
    protected void detachController(BaseMessagesController controller) {
        super.detachController(controller);
        getHeadersAdapter().resetPages();
    }

    private AdsManager getAdsManager2() {
        return getDataManager2().getAdsManager();
    }

    protected void resetAdsState() {
        createFolderCounter();
        // Flushes visibility records before the adapter is reset and its pages cleared.
        getHeadersAdapter().notifyReset();
        getHeadersAdapter().resetPages();
    }

    private void clearDecorationCache() {
        itemDecoration2.clearViewTimes();
    }

    private void attachDecoration() {
        AdsItemDecoration decoration = itemDecoration2;
        // The decoration is both drawn over the list and registered as a banner listener, so
        // closeBanner can drop a closed banner's view time.
        getRecyclerView().addItemDecoration(decoration);
        getHeadersAdapter().addBannerListener(decoration);
    }

    private void detachDecoration() {
        AdsItemDecoration decoration = itemDecoration2;
        // Invalidated before removal so the list lays out again without the decoration.
        getRecyclerView().invalidateItemDecorations();
        getRecyclerView().removeItemDecoration(decoration);
        getHeadersAdapter().removeBannerListener(decoration);
    }

    @Override
    protected AdapterListeners getHeadersAdapter() {
        // Unwraps EndlessAdapter, then its inner AbstractCompositeAdapter, then that adapter's
        // extra; any other adapter chain throws ClassCastException.
        return (AdapterListeners) ((AbstractCompositeAdapter) ((EndlessAdapter) getRecyclerView().getAdapter()).getInnerAdapter()).getExtra();
    }

    private void showBanners(BannersContent content) {
        // Pending visibility is flushed before the decoration attaches and the new content
        // replaces the old banners.
        createFolderCounter();
        attachDecoration();
        getHeadersAdapter().notifyBannerContent(content);
    }

    @Analytics
    protected void loadBanners() {
        try {
            // The refresh skips the pin, data manager, authorization and all-folders checks, and
            // its result goes to BannersLoadListener; an AccessibilityException is rethrown as an
            // unchecked exception.
            getAdsManager2()
                    .refresh(new SelectBannersContent.Params(getLocation()))
                    .withSingleCommandCompleteListener(new BannersLoadListener(this))
                    .withoutPinAccessCheck().withoutDataManagerCheck().withoutAuthorizedAccessCheck()
                    .withoutAllFoldersAccessCheck()
                    .load();
        } catch (AccessibilityException e) {
            throw new RuntimeException("Wtf ??");
        }
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> parameters = new LinkedHashMap<>();
        AdDisplayCase adDisplayCase = new AdDisplayCase(getActivity());
        // updateSettingState reads the ads setting and yields "null" when it is enabled and "0"
        // otherwise; the event below is logged only when the setting is off.
        parameters.put("adDisplayCase", String.valueOf(adDisplayCase.updateSettingState("")));
        boolean settingEnabled = adDisplayCase.isSettingEnabled();
        parameters.put("bannerSettingsHash", String.valueOf("0"));
        if (!(context instanceof NullContextWrapper) && !settingEnabled) {
            AnalyticsHolder.getLogger(context).logEvent("Ad_Case_State", parameters);
        }
    }

    /**
     * Reports every banner id whose total view time reached 500 ms as shown; with
     * removeVisibilityInfo set, all records are cleared so the next report counts from zero.
     */
    private void syncTrackers(boolean removeVisibilityInfo) {
        AdsItemDecoration decoration = itemDecoration2;
        Set<Long> ids = decoration.getVisibleBannerIds();
        getAdsManager2().tracker(getLocation(), ids.toArray(new Long[ids.size()]))
                .showOnScroll().requestSync();
        if (removeVisibilityInfo) {
            clearDecorationCache();
        }
    }

    protected void createFolderCounter() {
        // Always clears the records, so a banner must build up another 500 ms before it is
        // reported again.
        syncTrackers(true);
    }

    /**
     * Caches the ads setting read in updateSettingState; isSettingEnabled returns false until that
     * method has run.
     */
    static class AdDisplayCase {

        private Context context;

        private boolean settingEnabled;

        AdDisplayCase(Context context) {
            this.context = context;
        }

        public String updateSettingState(String bannerSettingsHash) {
            settingEnabled = SettingsActivity.isAdsSettingEnabled(context);
            return settingEnabled ? "null" : "0";
        }

        public boolean isSettingEnabled() {
            return settingEnabled;
        }
    }

    public static class AdProviderDescriber {
        public String getProviderName(AdvertisingBanner banner) {
            AdsProvider currentProvider = banner.getCurrentProvider();
            // Returns the provider type's name, or the text "null" when the banner has no current
            // provider.
            return currentProvider == null ? "null" : currentProvider.getType().name();
        }

        public boolean isEnabled() {
            return false;
        }
    }

    public static class AdSourceDescriber {
        /**
         * Same rule as AdProviderDescriber, applied to the banner held by the view holder.
         */
        public String getSourceName(BannersAdapter.BannerViewHolder holder) {
            AdsProvider currentProvider = holder.getBanner().getCurrentProvider();
            return currentProvider == null ? "null" : currentProvider.getType().name();
        }

        public boolean isEnabled() {
            return false;
        }
    }

    static class AdIndexDescriber {
        public String getIndexText(BannersAdapter.BannerViewHolder holder) {
            // The index text is the holder's selected position as a decimal string.
            return String.valueOf(holder.getSelectedPosition());
        }

        public boolean isEnabled() {
            return false;
        }
    }

    /**
     * On a banner action, flushes visibility and reports an open to the banner provider's tracker.
     * It then logs the click with its index and source, unless a describer is enabled or no
     * activity is attached.
     */
    protected class BannerActionListener implements ValueCallback<BannersAdapter.BannerViewHolder> {

        @Analytics
        @Override
        public void accept(BannersAdapter.BannerViewHolder holder) {
            createFolderCounter();
            getAdsManager2().tracker(getLocation(), holder.getBanner().getCurrentProvider()).open().requestSync();
            ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
            Map<String, String> parameters = new LinkedHashMap<>();
            parameters.put("Action", String.valueOf("Click"));
            AdIndexDescriber indexDescriber = new AdIndexDescriber();
            parameters.put("adIndex", String.valueOf(indexDescriber.getIndexText(holder)));
            boolean empty = indexDescriber.isEnabled();
            AdSourceDescriber describer = new AdSourceDescriber();
            parameters.put("adSource", String.valueOf(describer.getSourceName(holder)));
            // Either describer being enabled suppresses the event.
            empty |= describer.isEnabled();
            if (!(context instanceof NullContextWrapper) && !empty) {
                AnalyticsHolder.getLogger(context).logEvent("MessageList_Banner_Action", parameters);
            }
        }
    }

    private static class BannerClickListener implements View.OnClickListener {

        private final AdvertisingBanner banner;
        private final AdapterListeners adapterHelper;
        private final AdsTracker<? extends AdsTracker<?>> tracker;

        private BannerClickListener(AdvertisingBanner banner, AdapterListeners adapterHelper,
                                    AdsTracker<? extends AdsTracker<?>> tracker) {
            this.banner = banner;
            this.adapterHelper = adapterHelper;
            this.tracker = tracker;
        }

        @Override
        public void onClick(View v) {
            // Quick actions are dismissed before the banner leaves the adapter, and the close is
            // reported last.
            adapterHelper.dismissQuickActions();
            adapterHelper.removeBanner(banner);
            tracker.close().requestSync();
        }
    }

    protected abstract String releaseController();

    protected abstract Advertising.Location getLocation();

    private static class BannersLoadListener extends DetachableCompleteListener<BaseAdvertisingFragment> {

        private static final long serialVersionUID = -2048197861352358771L;

        protected BannersLoadListener(BaseAdvertisingFragment object) {
            super(object);
            // Added to the fragment's detachables as soon as it is built.
            object.addDetachable(this);
        }

        @Override
        public void onComplete(BaseAdvertisingFragment fragment, BaseCommand command) {

        }

        @Override
        public <Result> void onComplete(BaseAdvertisingFragment fragment, BaseCommand<?, Result> command, Result result) {
            // Only this three-argument onComplete uses the result; the two-argument one ignores
            // it.
            fragment.showBanners(this.<BannersContent, Result>extractContent(result));
        }

        /**
         * An OK status supplies its data, and any other result is read as a CommonResponse item; a
         * result of neither type throws ClassCastException.
         */
        private <Content, Result> Content extractContent(Result object) {
            return CommandStatusHelper.statusOK(object)
                    ? ((CommandStatus.OK<Content>) object).getData()
                    : ((AsyncDbHandler.CommonResponse<Content, ?>) object).getItem();
        }
    }

    protected static class GetCurrentFolderCounterEvent extends FragmentAccessEvent<BaseAdvertisingFragment> {

        private static final long serialVersionUID = -2825312968359798870L;

        protected GetCurrentFolderCounterEvent(BaseAdvertisingFragment object) {
            super(object);
        }

        @Override
        public void access(AccessCallBackHolder callBacks) throws AccessibilityException {
            CommonDataManager dataManager = getDataManagerOrThrow();
            BaseAdvertisingFragment fragment = getFragmentOrThrow();
            MailBoxFolder folder = dataManager.getFolder(callBacks, dataManager.getCurrentFolderId());
            // A missing current folder counts as zero messages.
            int messagesCount = folder == null ? 0 : folder.getMessagesCount();
            // The count goes to this location's tracker through injectError; onEventComplete
            // follows only if that call returns normally.
            fragment.getAdsManager2().tracker(fragment.getLocation(), new AdsProvider[0]).injectError(messagesCount);
            onEventComplete();
        }
    }

    /**
     * Ties banners to the controller's refresh: banners load when a headers refresh starts, the
     * folder count is posted when it ends, and pages reset when new headers arrive.
     */
    protected abstract class RefreshCallback<T extends MailItem<?>> implements BaseMessagesController.OnRefreshControllerCallback<T> {

        @Override
        public void onRefreshHeadersStarted() {
            loadBanners();
        }

        @Override
        public void onRefreshHeadersComplete() {
            postAccessEvent(new GetCurrentFolderCounterEvent(BaseAdvertisingFragment.this));
        }

        @Override
        public void onUpdateHeadersComplete(List<T> newContent) {
            getHeadersAdapter().resetPages();
        }
    }

    /**
     * Draws nothing itself; it uses each draw pass to measure which banner rows are visible and
     * for how long, keyed by local banner id.
     */
    private static class AdsItemDecoration extends RecyclerView.ItemDecoration implements AdBannerListener {

        private int firstVisiblePosition;
        private int lastVisiblePosition;
        @Nullable
        private LinearLayoutManager layoutManager;
        private final Map<Long, ViewTimeRecord> viewTimes = new HashMap<>();

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Skipped while the adapter structure is changing. layoutManager is set only for the
            // length of this pass and cleared in finally, so the helpers that read it work only
            // from inside this method.
            if (!state.didStructureChange()) {
                try {
                    layoutManager = getLayoutManagerOrThrow(parent);
                    super.onDrawOver(c, parent, state);
                    this.firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                    this.lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    trackVisibleAds(parent);
                    // After tracking, the adapter is asked to load pages for the visible range.
                    getAdsAdapter(parent).loadPages(firstVisiblePosition, lastVisiblePosition);
                } finally {
                    layoutManager = null;
                }
            }
        }

        LinearLayoutManager getLayoutManagerOrThrow(RecyclerView recyclerView) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (!(layoutManager instanceof LinearLayoutManager)) {
                throw new ClassCastException("MailsListItemDecorator should be used for recyclerView with LinearLayoutManager only");
            }
            return (LinearLayoutManager) layoutManager;
        }

        AdapterListeners getAdsAdapter(RecyclerView recyclerView) {
            return (AdapterListeners) ((AbstractCompositeAdapter) ((EndlessAdapter) recyclerView.getAdapter()).getInnerAdapter()).getExtra();
        }

        private void trackVisibleAds(RecyclerView recyclerView) {
            // Walks the visible range, minus edge rows that are barely visible. For example, first
            // 3 and last 9 checks rows 3 to 9, or rows 4 to 9 if row 3 shows less than 5% of row
            // 6's visible height.
            for (int position = getFirstTrackedPosition(), last = getLastTrackedPosition(); position <= last; position++) {
                if (isAdItem(recyclerView, position) && recyclerView.getAdapter().getItemId(position) != -1L) {
                    long bannerId = AbstractCompositeAdapter.toLocalId(recyclerView.getAdapter().getItemId(position));
                    // A first sighting opens a record; each later sighting adds the time since the
                    // record's start and restarts it, so the total grows by the gap between
                    // consecutive draws.
                    if (!viewTimes.keySet().contains(bannerId)) {
                        ViewTimeRecord record = new ViewTimeRecord(System.currentTimeMillis());
                        viewTimes.put(bannerId, record);
                    } else {
                        ViewTimeRecord record = viewTimes.get(bannerId);
                        long start = record.getStartTime();
                        long end = System.currentTimeMillis();
                        record.addElapsed(end - start);
                        long now = System.currentTimeMillis();
                        record.setStartTime(now);
                    }
                }
            }
        }

        private int getFirstTrackedPosition() {
            int anchor = getMiddlePosition();
            int corner = 5;
            return isVisibleEnough(firstVisiblePosition, anchor, corner) ? firstVisiblePosition : firstVisiblePosition + 1;
        }

        private int getLastTrackedPosition() {
            int anchor = getMiddlePosition();
            int corner = 5;
            return isVisibleEnough(lastVisiblePosition, anchor, corner) ? lastVisiblePosition : lastVisiblePosition - 1;
        }

        private boolean isAdItem(RecyclerView recyclerView, int position) {
            // View types of 10000 and up mark banner rows.
            return recyclerView.getAdapter().getItemViewType(position) >= 10000;
        }

        private int getMiddlePosition() {
            // Integer midpoint: first 3 and last 8 give 5.
            return (firstVisiblePosition + lastVisiblePosition) / 2;
        }

        /**
         * Compares the target's visible height with the anchor's as a percentage; for example, 12
         * px against 200 px is 6%, which meets a corner of 5. A target with no view counts as not
         * visible, and the method needs layoutManager set, as it is only during onDrawOver.
         */
        private boolean isVisibleEnough(int target, int anchor, int corner) {
            View lastVisibleAdView = layoutManager.findViewByPosition(target);
            if (lastVisibleAdView != null) {
                Rect rect = new Rect();
                lastVisibleAdView.getLocalVisibleRect(rect);
                Rect parentViewRect = new Rect();
                layoutManager.findViewByPosition(anchor).getLocalVisibleRect(parentViewRect);
                double visiblePercent = rect.height() * 1.0 / parentViewRect.height() * 100;
                return visiblePercent >= corner;
            }
            return false;
        }

        private Set<Long> getVisibleBannerIds() {
            return filterIds(viewTimes, new VisibilityPredicate());
        }

        /**
         * Collects the keys whose record satisfies the predicate; an empty map gives an empty set.
         */
        private Set<Long> filterIds(Map<Long, ViewTimeRecord> map, Predicate<ViewTimeRecord> predicate) {
            Set<Long> matches = new HashSet<>();
            for (Map.Entry<Long, ViewTimeRecord> entry : map.entrySet()) {
                if (predicate.apply(entry.getValue())) {
                    matches.add(entry.getKey());
                }
            }
            return matches;
        }

        private void clearViewTimes() {
            viewTimes.clear();
        }

        private void removeBanner(long bannerId) {
            viewTimes.remove(bannerId);
        }

        @Override
        public void closeBanner(AdvertisingBanner banner) {
            // A closed banner drops its view time, so the id starts afresh if it is shown again.
            removeBanner(banner.getId());
        }
    }

    private static class VisibilityPredicate implements Predicate<ViewTimeRecord> {
        @Override
        public boolean apply(ViewTimeRecord o) {
            return isVisibleLongEnough((ViewTimeRecord) o);
        }

        @SuppressWarnings("WeakerAccess")
        public boolean isVisibleLongEnough(ViewTimeRecord record) {
            // 500 ms of accumulated view time is the reporting threshold used by syncTrackers.
            long visibleLimitMillis = 500L;
            return record.getTotalTime() >= visibleLimitMillis;
        }
    }

    /**
     * startTime marks the last draw in which the banner was seen; totalTime is the sum of the gaps
     * added between draws.
     */
    private static class ViewTimeRecord {
        private long startTime;
        private long totalTime;

        private ViewTimeRecord(long startTime) {
            this.startTime = startTime;
        }

        public void addElapsed(long elapsed) {
            totalTime += elapsed;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getTotalTime() {
            return totalTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        @Override
        public String toString() {
            // Total time in seconds; for example, 1500 ms prints as 1.5.
            return totalTime * 1.0 / 1000.0 + "";
        }
    }
}
