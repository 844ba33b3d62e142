/*
 * Collects listeners of many kinds in separate lists and fans each call out to every entry of the
 * matching list, so one owner can pass lifecycle, saved-state, scroll, banner and activity-result
 * events to all registered parts. Each notify or dispatch method loops over its list in the order
 * entries were added, and does nothing when the list is empty. ActionBinding is the page-loader
 * entry: it remembers how far pages have been requested, asks a position converter for the new
 * positions, then has the banners adapter prepare each one. clearAll drops every registration at
 * once.
 */
package ru.pelraro.fragments.adapter;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.BannerClickListenerFactory;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.ui.RequestCode;

public class AdapterListeners {
    /**
     * Every list here is a plain ArrayList, so adding the same object twice makes it receive every
     * call twice, and remove drops only its first occurrence.
     */
    List<QuickActionsAdapter> quickActions = new ArrayList<>();
    List<ScrollStateListener> refreshListeners = new ArrayList<>();
    List<ActionBinding> pageLoaders = new ArrayList<>();
    List<AdBannerListener> bannerListeners = new ArrayList<>();
    List<ClickListener> visibilityListeners = new ArrayList<>();
    List<ItemListener> resetListeners = new ArrayList<>();
    List<ScrollListener> selectionListeners = new ArrayList<>();
    List<BannersContentListener> bannerContentListeners = new ArrayList<>();
    List<StateListener> dataListeners = new ArrayList<>();
    List<LifecycleListener> lifecycleListeners = new ArrayList<>();
    List<PlateStateListener> stateListeners = new ArrayList<>();
    List<DataChangeListener> activityResultListeners = new ArrayList<>();
    List<ActionListener> actionListeners = new ArrayList<>();

    /**
     * All state listeners write into the same Bundle and share its key space, so two listeners
     * using one key overwrite each other, and the last one registered wins.
     */
    public void saveState(Bundle outState) {
        for (PlateStateListener stateListener : stateListeners) {
            stateListener.saveState(outState);
        }
    }

    /**
     * A listener registered after this runs receives nothing from the saved Bundle.
     */
    public void restoreState(Bundle savedState) {
        for (PlateStateListener stateListener : stateListeners) {
            stateListener.restoreState(savedState);
        }
    }

    /**
     * The dispatch loops iterate the live list, so a listener that adds or removes a lifecycle
     * listener from inside pause or resume makes the loop throw ConcurrentModificationException.
     */
    public void pause() {
        for (LifecycleListener listener : lifecycleListeners) {
            listener.pause();
        }
    }

    public void resume() {
        for (LifecycleListener listener : lifecycleListeners) {
            listener.resume();
        }
    }

    /**
     * This list has no remove method, so a quick-actions adapter stays registered until clearAll.
     */
    public void dismissQuickActions() {
        for (QuickActionsAdapter actionsAdapter : quickActions) {
            actionsAdapter.dismissActive();
        }
    }

    /**
     * Both visible positions go to every page loader; ActionBinding.loadPages fetches only what
     * lies beyond its last request.
     */
    public void loadPages(int firstVisiblePosition, int lastVisiblePosition) {
        for (ActionBinding pageLoader : pageLoaders) {
            pageLoader.loadPages(firstVisiblePosition, lastVisiblePosition);
        }
    }

    /**
     * Every registered listener receives every result, whatever its request code, so each one must
     * check requestCode itself.
     */
    public void dispatchActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        for (DataChangeListener dataChangeListener : activityResultListeners) {
            dataChangeListener.onRequestResult(requestCode, resultCode, data);
        }
    }

    /**
     * Rewinds each loader's progress to zero, so the next loadPages call requests everything up to
     * its target again.
     */
    public void resetPages() {
        for (ActionBinding pageLoader : pageLoaders) {
            pageLoader.reset();
        }
    }

    public void addActionListener(ActionListener listener) {
        actionListeners.add(listener);
    }

    public void removeActionListener(ActionListener listener) {
        actionListeners.remove(listener);
    }

    public void addLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    public void removeLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    /**
     * Unlike most lists here, banner listeners can also be removed one by one, so a listener can
     * leave before clearAll.
     */
    public void removeBanner(AdvertisingBanner banner) {
        for (AdBannerListener bannerListener : bannerListeners) {
            bannerListener.closeBanner(banner);
        }
    }

    public void notifyRefresh() {
        for (ScrollStateListener listener : refreshListeners) {
            listener.onIdle();
        }
    }

    public void notifyVisibilityChanged(boolean isVisible) {
        for (ClickListener listener : visibilityListeners) {
            listener.setAdsHidden(isVisible);
        }
    }

    public void notifyBannerContent(BannersContent bannersContent) {
        for (BannersContentListener listener : bannerContentListeners) {
            listener.onBannersContentLoaded(bannersContent);
        }
    }

    public void notifyReset() {
        for (ItemListener resetListener : resetListeners) {
            resetListener.onResetBanners();
        }
    }

    /**
     * The same factory object is handed to every selection listener, so all of them share one
     * instance.
     */
    public void notifySelection(BannerClickListenerFactory bannerClickListenerFactory) {
        for (ScrollListener listener : selectionListeners) {
            listener.setClickListenerFactory(bannerClickListenerFactory);
        }
    }

    public void notifyData(ValueCallback<BannersAdapter.BannerViewHolder> dataCallback) {
        for (StateListener dataListener : dataListeners) {
            dataListener.setViewHolderListener(dataCallback);
        }
    }

    public void addQuickActions(QuickActionsAdapter quickActionsAdapter) {
        quickActions.add(quickActionsAdapter);
    }

    public void addPageLoader(ActionBinding pageLoader) {
        pageLoaders.add(pageLoader);
    }

    public void addBannerListener(AdBannerListener adBannerListener) {
        bannerListeners.add(adBannerListener);
    }

    public void removeBannerListener(AdBannerListener adBannerListener) {
        bannerListeners.remove(adBannerListener);
    }

    public void addVisibilityListener(ClickListener listener) {
        visibilityListeners.add(listener);
    }

    public void addRefreshListener(ScrollStateListener listener) {
        refreshListeners.add(listener);
    }

    public void addResetListener(ItemListener listener) {
        resetListeners.add(listener);
    }

    public void addStateListener(PlateStateListener listener) {
        stateListeners.add(listener);
    }

    public void addSelectionListener(ScrollListener listener) {
        selectionListeners.add(listener);
    }

    public void addDataListener(StateListener listener) {
        dataListeners.add(listener);
    }

    public void addBannerContentListener(BannersContentListener listener) {
        bannerContentListeners.add(listener);
    }

    public void addActivityResultListener(DataChangeListener dataChangeListener) {
        activityResultListeners.add(dataChangeListener);
    }

    /**
     * Empties all thirteen lists, actionListeners included, so until listeners are registered
     * again every notify and dispatch call does nothing.
     */
    public void clearAll() {
        pageLoaders.clear();
        quickActions.clear();
        bannerListeners.clear();
        visibilityListeners.clear();
        bannerContentListeners.clear();
        resetListeners.clear();
        selectionListeners.clear();
        dataListeners.clear();
        lifecycleListeners.clear();
        stateListeners.clear();
        refreshListeners.clear();
        activityResultListeners.clear();
        actionListeners.clear();
    }

    public interface PlateStateListener {
        void saveState(Bundle outState);

        void restoreState(Bundle savedState);
    }

    /**
     * Told of the primary and secondary actions of the list's host.
     */
    public interface ActionListener {
        void onPrimaryAction();

        void onSecondaryAction();
    }

    public interface LifecycleListener {
        void pause();

        void resume();
    }

    public interface ClickListener {
        void setAdsHidden(boolean hidden);
    }

    public interface ScrollStateListener {
        void onIdle();
    }

    public interface ScrollListener {
        void setClickListenerFactory(BannerClickListenerFactory bannerClickListenerFactory);
    }

    public interface ItemListener {
        void onResetBanners();
    }

    public interface BannersContentListener {
        void onBannersContentLoaded(BannersContent bannersContent);
    }

    public interface StateListener {
        void setViewHolderListener(ValueCallback<BannersAdapter.BannerViewHolder> dataCallback);
    }

    public interface DataChangeListener {
        void onRequestResult(RequestCode requestCode, int resultCode, Intent data);
    }

    /**
     * Ties a position converter to a BannersAdapter and keeps in loadedCount the prefetch target
     * already reached; the count starts at zero and only grows until reset.
     */
    public static class ActionBinding {
        private MailListPositionsConverter pageSource;
        private BannersAdapter pageSink;
        private int loadedCount;

        public ActionBinding(MailListPositionsConverter pageSource, BannersAdapter pageSink) {
            this.pageSource = pageSource;
            this.pageSink = pageSink;
        }

        public void loadPages(int firstVisiblePosition, int lastVisiblePosition) {
            final BannersAdapter pageSink = this.pageSink;
            // The converter turns the last visible position into how far prefetching should reach.
            final int target = pageSource.getPrefetchTarget(lastVisiblePosition);
            // only positions beyond the ones already requested are passed on
            if (target > loadedCount) {
                // Example: with loadedCount 20 and target 40, the converter is asked for the range
                // 20 to 40, each returned position is prepared, then loadedCount becomes 40; a
                // later call whose target is 40 or less does nothing.
                List<Integer> positions = pageSource.notifyRangeChanged(loadedCount, target);
                for (Integer position : positions) {
                    pageSink.getStateForPosition(position);
                }
                // The count is recorded only after every position was handed on, so if
                // getStateForPosition throws, the same range is requested again on the next call.
                loadedCount = target;
            }
        }

        public void reset() {
            loadedCount = 0;
        }
    }
}
