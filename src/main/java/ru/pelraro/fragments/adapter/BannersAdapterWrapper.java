/*
 * Merges the mail message list with banner items and other adapters into one RecyclerView list,
 * using a MailListPositionsConverter to decide which source fills each row. The public
 * constructors build an id provider for the messages, register every extra AdapterHolder with the
 * converter at priority 2 and up, and collect the adapters in a fixed order: messages, then banner
 * actions if given, then the others. The private constructor wires an AdapterListeners hub into
 * the messages adapter and fills the converter; the banner-actions constructors then register the
 * actions on that hub. When banner content arrives, the banner source is added at priority 1 with
 * interval placement, the positions are rebuilt, and an analytics event is logged.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingSettings;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BannersAdapterWrapper")
public class BannersAdapterWrapper extends AbstractCompositeAdapter<AdapterListeners> implements AdapterListeners.BannersContentListener {

    BaseMailMessagesAdapter<?, ?> messagesAdapter;
    BannersAdapter bannerActions;

    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> messagesAdapter, AdapterHolder... others) {
        // Message ids come from the state of each message position, so the converter can track
        // messages by id rather than by row.
        this(messagesAdapter, createIdProvider(messagesAdapter), others);
    }

    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> messagesAdapter, BannersAdapter actions,
                                 AdapterHolder... others) {
        this(messagesAdapter, createIdProvider(messagesAdapter), actions, others);
    }

    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> messagesAdapter, CompositeAdapter.DelegatingAdapter idAdapter, AdapterHolder... others) {
        this(messagesAdapter, createPositionAdapter(idAdapter, others), buildAdapters(messagesAdapter, others));
    }

    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> messagesAdapter, CompositeAdapter.DelegatingAdapter idAdapter,
                                 BannersAdapter actions, AdapterHolder... others) {
        this(messagesAdapter, createPositionAdapter(idAdapter, others),
                buildAdaptersWithActions(messagesAdapter, actions, others));
        // Runs only after the private constructor has populated the converter, so the actions are
        // registered with the listener hub after the first layout of positions.
        bindActions(actions);
    }

    private BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> messagesAdapter, ItemProvider itemProvider,
                                  RecyclerView.Adapter<? extends SelectionListener>... adapters) {
        super(itemProvider, new AdapterListeners(), adapters);
        // Stable ids are claimed only if the messages adapter claims them, since message rows make
        // up the base of the merged list.
        setHasStableIds(messagesAdapter.hasStableIds());
        setMessagesAdapter(messagesAdapter);
        getWrappedAdapter().populateAll();
    }

    public void setMessagesAdapter(BaseMailMessagesAdapter<?, ?> messagesAdapter) {
        this.messagesAdapter = messagesAdapter;
        // The listener hub is the extra passed to the superclass; when present, the messages
        // adapter gets its quick actions, and a selection listener that shows or hides banners.
        AdapterListeners listeners = getExtra();
        if (listeners != null) {
            listeners.addQuickActions(messagesAdapter);
            messagesAdapter.setSelectionListener(new BannerControllerListener(listeners));
        }
    }

    @Override
    protected ItemProvider getController() {
        return getWrappedAdapter();
    }

    private void bindActions(BannersAdapter actions) {
        this.bannerActions = actions;
        AdapterListeners listeners = getExtra();
        if (listeners != null && actions != null) {
            // The actions object is registered under several listener roles, so it must implement
            // QuickActionsAdapter, AdBannerListener and the AdapterListeners interfaces cast here,
            // or these casts throw ClassCastException. This wrapper also listens for banner
            // content so it can apply new settings.
            listeners.addPageLoader(new AdapterListeners.ActionBinding(getWrappedAdapter(), actions));
            listeners.addQuickActions((QuickActionsAdapter) actions);
            listeners.addBannerListener((AdBannerListener)actions);
            listeners.addVisibilityListener((AdapterListeners.ClickListener)actions);
            listeners.addBannerContentListener((AdapterListeners.BannersContentListener)actions);
            listeners.addBannerContentListener((AdapterListeners.BannersContentListener)this);
            listeners.addResetListener((AdapterListeners.ItemListener)actions);
            listeners.addSelectionListener((AdapterListeners.ScrollListener)actions);
            listeners.addDataListener((AdapterListeners.StateListener)actions);
        }
    }

    private static CompositeAdapter.DelegatingAdapter createIdProvider(BaseMailMessagesAdapter<?, ?> messagesAdapter) {
        return new CompositeAdapter.DelegatingAdapter(messagesAdapter) {
            @Override
            public Comparable<?> getCustomId(int position) {
                // Each message id is taken from the messages adapter's state for that position,
                // cast to Comparable so the converter can compare ids.
                return (Comparable<?>) ((BaseMailMessagesAdapter) getAdapter()).getStateForPosition(position).getId();
            }
        };
    }

    private static ItemProvider createPositionAdapter(CompositeAdapter.DelegatingAdapter idAdapter, AdapterHolder[] others) {
        MailListPositionsConverter listPositionsConverter = new MailListPositionsConverter(idAdapter);
        for (int i = 0; i < others.length; i++) {
            // Priorities start at 2 because setAdvertisingSettings adds the banner source at
            // priority 1; for example the first extra holder gets priority 2 and the second gets
            // 3.
            listPositionsConverter.addSource(i + 2, others[i].getIdProvider(), others[i].getSettings());
        }
        return listPositionsConverter;
    }

    public void setAdvertisingSettings(AdvertisingSettings settings) {
        // Sources are cleared before the banner source is added and the positions are rebuilt by
        // populateAll, so a second settings update does not stack banner sources.
        getWrappedAdapter().clearAll();
        getWrappedAdapter().addSource(1, new CompositeAdapter.DelegatingAdapter(bannerActions) {
            @Override
            public Comparable getCustomId(int position) {
                // Banner ids are the banner actions adapter's own item ids for that banner
                // position.
                return getItemIdForPosition(position);
            }

            public Long getItemIdForPosition(int position) {
                return getAdapter().getItemId(position);
            }
        }, new IntervalPlacement(settings.getFirstPosition(), settings.getInterval()));
        getWrappedAdapter().populateAll();
        getWrappedAdapter().setAdvertisingSettings(settings);
    }

    public void addAdapter(int priority,
                           CompositeAdapter.DelegatingAdapter<? extends SelectionListener, ? extends Comparable> idProvider, BannerPlacement placement) {
        getWrappedAdapter().addSource(priority, idProvider, placement);
    }

    public void reset() {
        // Rebuilds the merged positions from the sources now registered, for example after a
        // source's data changed.
        getWrappedAdapter().clearAll();
        getWrappedAdapter().populateAll();
    }


    private static RecyclerView.Adapter<? extends SelectionListener>[] buildAdapters(BaseMailMessagesAdapter<?, ?> messagesAdapter, AdapterHolder... others) {
        List<RecyclerView.Adapter> adapters = new ArrayList<>();
        adapters.add(messagesAdapter);
        return collectAdapters(adapters, others);
    }

    private static RecyclerView.Adapter<? extends SelectionListener>[] buildAdaptersWithActions(BaseMailMessagesAdapter<?, ?> messagesAdapter,
                                                                                             BannersAdapter actions, AdapterHolder... others) {
        List<RecyclerView.Adapter> adapters = new ArrayList<>();
        adapters.add(messagesAdapter);
        adapters.add(actions);
        return collectAdapters(adapters, others);
    }

    private static RecyclerView.Adapter<? extends SelectionListener>[] collectAdapters(List<RecyclerView.Adapter> adapters, AdapterHolder... others) {
        for (AdapterHolder holder : others) {
            // The array order matches the order the adapters were added: messages first, then
            // actions if any, then each holder's adapter.
            adapters.add(holder.getAdapter2());
        }
        return adapters.toArray(new RecyclerView.Adapter[adapters.size()]);
    }

    public MailListPositionsConverter getWrappedAdapter() {
        return (MailListPositionsConverter) super.getController();
    }

    @Override
    public long getItemId(int position) {
        // Long.MIN_VALUE is returned for the position just past the end and for every position
        // while there are no messages, so those rows never share an id with a real item.
        return position == getItemCount() || messagesAdapter.getItemCount() == 0 ? Long.MIN_VALUE : super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        // Without messages the whole merged list is reported empty, so banners and other sources
        // are not shown on their own.
        if (messagesAdapter.getItemCount() > 0) {
            return getWrappedAdapter().size();
        } else {
            return 0;
        }
    }

    Context getContext() {
        return messagesAdapter.getContext();
    }

    private static class BannerControllerListener implements QuickActionsAdapter.SelectionListener {

        private final AdapterListeners bannerController;

        public BannerControllerListener(AdapterListeners bannerController) {
            this.bannerController = bannerController;
        }

        @Override
        public void onSelectionChanged(boolean empty, Object holder) {
            // An empty selection makes banners visible again; a non-empty selection hides them.
            if (empty) {
                bannerController.notifyVisibilityChanged(false);
            } else {
                bannerController.notifyVisibilityChanged(true);
            }
        }
    }

    public static class AdapterHolder {
        private RecyclerView.Adapter<? extends SelectionListener> adapter;
        private CompositeAdapter.DelegatingAdapter idProvider;
        private BannerPlacement settings;

        public AdapterHolder(RecyclerView.Adapter<? extends SelectionListener> adapter) {
            this.adapter = adapter;
            // By default a holder uses DateSortOrder(0, 0) for placement and takes ids from its
            // adapter through an IdAdapter; setSettings can change the placement before the holder
            // is passed to a constructor.
            this.settings = new DateSortOrder(0, 0);
            this.idProvider = new CompositeAdapter.IdAdapter(adapter);
        }

        public void setSettings(BannerPlacement settings) {
            this.settings = settings;
        }

        public RecyclerView.Adapter<? extends SelectionListener> getAdapter2() {
            return adapter;
        }

        public BannerPlacement getSettings() {
            return settings;
        }

        public CompositeAdapter.DelegatingAdapter getIdProvider() {
            return idProvider;
        }
    }

    @Analytics
    @Override
    public void onBannersContentLoaded(BannersContent bannersContent) {
        // Settings are applied first, so the display case below is worked out against the rebuilt
        // positions and item count.
        setAdvertisingSettings(bannersContent.getSettings());
        Context context = getContext();

        // A LinkedHashMap keeps the parameters in insertion order: adDisplayCase,
        // bannerSettingsHash, closedBanners.
        Map<String, String> params = new LinkedHashMap<>();

        AdDisplayCaseResolver case1 = new AdDisplayCaseResolver(asWrapper());
        params.put("adDisplayCase", String.valueOf(case1.getDisplayCase(bannersContent)));
        boolean isAdDisplayed = case1.isBannerDisplayed();

        BannerSettingsHasher hasher = new BannerSettingsHasher();
        params.put("bannerSettingsHash", String.valueOf(hasher.getSettingsHash(bannersContent)));
        boolean isSettingsChanged = isAdDisplayed || hasher.isSettingsChanged();

        ClosedBannersState state = new ClosedBannersState();
        params.put("closedBanners", String.valueOf(state.getClosedBannerIds(bannersContent)));
        // isBannerDisplayed, isSettingsChanged and hasClosedBanners each return false here, so
        // hasClosedBanners ends up false and the event is logged whenever the context is not a
        // NullContextWrapper.
        boolean hasClosedBanners = isSettingsChanged || state.hasClosedBanners();

        if (!(context instanceof NullContextWrapper) && !hasClosedBanners) {
            AnalyticsHolder.getLogger(context).logEvent("Ad_Case_State", params);
        }
    }

    private BannersAdapterWrapper asWrapper() {
        return this;
    }

    static class ClosedBannersState {

        public boolean hasClosedBanners() {
            return false;
        }

        /**
         * Gives the index of each banner whose close timestamp is positive, each followed by ", ";
         * for banners with timestamps 0, 5, 7 the result is "1, 2, ", and an empty string when
         * none is closed.
         */
        public String getClosedBannerIds(BannersContent bannersContent) {
            int bannerId = 0;
            StringBuilder params = new StringBuilder();
            for (AdvertisingBanner banner : bannersContent.getBanners()) {
                if (banner.getCloseTimestamp() > 0) {
                    params.append(bannerId);
                    params.append(", ");
                }
                bannerId++;
            }
            return params.toString();
        }

    }

    static class BannerSettingsHasher {

        public boolean isSettingsChanged()  {
            return false;
        }

        public String getSettingsHash(BannersContent bannersContent) {
            // The hash is the settings object's hashCode as a string, so it is only as stable as
            // that hashCode.
            return String.valueOf(bannersContent.getSettings().hashCode());
        }

    }

    static class AdDisplayCaseResolver {
        private final BannersAdapterWrapper wrapper;

        AdDisplayCaseResolver(BannersAdapterWrapper wrapper) {
            this.wrapper = wrapper;
        }

        public boolean isBannerDisplayed() {
            return false;
        }

        /**
         * Case "1" means some banner index maps to a placed ad; "2" means no ad is placed and the
         * list has fewer rows than the first ad position, for example 3 rows with first position
         * 4; "3" covers the rest.
         */
        public String getDisplayCase(BannersContent bannersContent) {
            if (hasVisibleBanner(bannersContent)) {
                return "1";
            } else if (wrapper.getItemCount() < bannersContent.getSettings().getFirstPosition()) {
                return "2";
            } else {
                return "3";
            }
        }

        private boolean hasVisibleBanner(BannersContent bannersContent) {
            boolean hasVisibleBanner = false;
            // Checks indexes 0 to banners.size() - 1 with the converter's getAdIndex and keeps
            // looping after a hit; a result of zero or more counts as visible.
            for (int position = 0; position < bannersContent.getBanners().size(); position++) {
                if (wrapper.getWrappedAdapter().getAdIndex(position) >= 0) {
                    hasVisibleBanner = true;
                }
            }
            return hasVisibleBanner;
        }
    }
}
