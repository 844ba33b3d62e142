/*
 * Feeds advertising banners into a RecyclerView list that has quick actions, and picks one of four
 * item layouts from the avatar and snippet appearance preferences. Incoming BannersContent is
 * compared with the current list, filtered to unclosed banners, moved on with moveToNext and
 * shown. Each banner gets a helper, created on first use, that binds the ad into a holder and is
 * told when that holder attaches to or detaches from the window. The current BannerViewType is
 * shared state: view-type lookup, inflation, holder creation, binding and recycling all read it,
 * and it is rebuilt when either preference changes. Binding, updating and closing also log
 * analytics events, unless the context is a NullContextWrapper or a describer reports a trace.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;

import gmail.google.mail.app.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.mailbox.BaseAdvertisingFragment;
import ru.pelraro.fragments.mailbox.BannerClickListenerFactory;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.quickactions.QuickActionSource;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.ui.BannerDebugActivity;
import ru.pelraro.uikit.view.RecyclingImageView;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageTarget;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BannersAdapter")
public class BannersAdapter extends QuickActionsAdapter implements AdBannerListener, AdapterListeners.ClickListener,
        AdapterListeners.ItemListener, AdapterListeners.ScrollListener, AdapterListeners.StateListener,
        AdapterListeners.BannersContentListener {
    /**
     * Holds the views of one banner row, filled in by BannerViewType.bindViews. A click on the
     * root forwards the whole holder to the callback given at construction. That callback is
     * captured once, so a later setHolderListener call does not reach holders that already exist,
     * and a null callback makes a click fail.
     */
    public static class BannerViewHolder extends QuickActionViewHolder implements View.OnClickListener, ru.pelraro.fragments.adapter.SelectionListener {

        ViewGroup itemRoot;
        View itemView;
        TextView label;
        TextView subject;
        TextView snippet;
        Button install;
        ProgressBar progressBar;
        TextView googleAdLabel;
        NativeAppInstallAdView googleAppInstallView;
        NativeContentAdView googleContentAdView;

        /**
         * Read by attachHolder and detachHolder to find the banner's helper, so it must point at
         * the bound banner before the holder reaches the window.
         */
        AdvertisingBanner banner;
        int layoutType;
        int position;

        final ValueCallback<BannerViewHolder> listener;

        public BannerViewHolder(ViewGroup itemView, ValueCallback<BannerViewHolder> listener) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        public AdvertisingBanner getBanner() {
            return banner;
        }

        /**
         * Returns the last position passed to onItemSelected, or 0 if none has been passed.
         */
        public int getSelectedPosition() {
            return position;
        }

        @Override
        public void onItemSelected(int position) {
            this.position = position;
        }

        @Override
        public void onItemDeselected(int oldPosition) {
            this.layoutType = oldPosition;
        }

        @Override
        public void onClick(View v) {
            listener.accept(this);
        }
    }

    /**
     * Adds the avatar image used by the avatar layouts. AvatarBannerType fills it in
     * bindAvatarViews and casts holders to this class, so avatar types must create holders of this
     * class.
     */
    public static class AvatarBannerViewHolder extends BannerViewHolder {
        RecyclingImageView avatar;

        public AvatarBannerViewHolder(ViewGroup itemView, ValueCallback listener) {
            super(itemView, listener);
        }
    }

    private final Context context;
    /**
     * The activity is held weakly, so a helper created after the activity is collected receives
     * null.
     */
    private final WeakReference<Activity> activityWeakReference;
    /**
     * Live backing list in display order. getBanners hands out this same list, and positions, item
     * ids and indexOfBanner all refer to it.
     */
    private final List<AdvertisingBanner> banners = new ArrayList<>();
    /**
     * One helper per banner, looked up through the banner's equals and hashCode. Entries are added
     * in getBannerHelper and nothing here removes them, so closed or replaced banners keep their
     * helpers.
     */
    private final Map<AdvertisingBanner,AdvertisingBannerAdapter> bannerHelpers = new HashMap<>();
    private ValueCallback<BannerViewHolder> holderListener;
    /**
     * Copied into each helper on every getBannerHelper lookup. A change therefore reaches a helper
     * only the next time that helper is fetched.
     */
    private boolean bannersEnabled = true;
    private BannerClickListenerFactory mailboxFragment;
    /**
     * Stays null until an observer is registered. getItemViewType, inflation, holder creation,
     * binding and recycling all dereference it, so the adapter needs an attached RecyclerView
     * first.
     */
    private BannerViewType viewType;

    /**
     * Kept in a field because SharedPreferences holds change listeners weakly, and a listener
     * created inline could be collected. Only the avatar and snippet keys rebuild the type. The
     * new type's id differs from the old one, so after notifyDataSetChanged the RecyclerView
     * creates holders for the new layout.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferencesListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("prefs_key_appearance_avatar".equals(key)
                    || "prefs_key_appearance_snippets".equals(key)) {
                viewType = createViewType();
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public RecyclerView.ViewHolder createViewHolder(QuickActionView actionView, int viewType) {
        return createBannerViewHolder(actionView, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindBannerHolder((BannerViewHolder) holder, position);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachHolder((BannerViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachHolder((BannerViewHolder) holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((BannerViewHolder) holder);
    }

    public BannersAdapter(Context context, Activity activity) {
        super(context);
        this.context = context;
        // Stable ids come from getItemId, which uses the current provider's id. Two banners whose
        // current providers share an id would give duplicate ids.
        setHasStableIds(true);
        activityWeakReference = new WeakReference<>(activity);
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        // Registers the preference listener and then computes the initial layout type. This is the
        // first point where viewType is set. Each observer registration recomputes it, and any
        // unregistration removes the preference listener even when other observers remain.
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).registerOnSharedPreferenceChangeListener(preferencesListener);
        viewType = createViewType();
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).unregisterOnSharedPreferenceChangeListener(preferencesListener);
    }

    public void setMailboxFragment(BannerClickListenerFactory mailboxFragment) {
        this.mailboxFragment = mailboxFragment;
    }

    public void setHolderListener(ValueCallback<BannerViewHolder> holderListener) {
        this.holderListener = holderListener;
    }

    /**
     * Looks the banner up with List.indexOf, which uses equals. It throws instead of returning -1,
     * so closeBanner fails loudly for a banner that is no longer listed.
     */
    public int indexOfBanner(AdvertisingBanner banner) {
        int index = getBanners().indexOf(banner);
        if (index == -1) {
            throw new IllegalStateException("Banner : " + banner + " doesn't exist in  current dataSet ");
        }
        return index;
    }

    // bit 0: avatars shown, bit 1: snippets shown
    private int computeViewTypeKey() {
        boolean avatarsEnabled = BaseSettingsActivity.isAvatarsEnabled(getAppContext());
        boolean snippetsEnabled = BaseSettingsActivity.isSnippetsEnabled(getAppContext());
        // Example: snippets on and avatars off gives (1 << 1) + 0 = 0b10, which createViewType
        // maps to SnippetsBannerType.
        int key = (snippetsEnabled ? 1 : 0) << 1;
        key = key + (avatarsEnabled ?  1 : 0);
        return key;
    }

    protected BannerViewType<?> createAvatarsType() {
        return new AvatarsBannerType();
    }

    protected BannerViewType<?> createBannerType() {
        return new BannerType();
    }

    protected BannerViewType<?> createAvatarsSnippetsType() {
        return new AvatarsSnippetsBannerType();
    }

    protected BannerViewType<?> createSnippetsType() {
        return new SnippetsBannerType();
    }

    /**
     * Each branch goes through a protected factory method, so a subclass can replace the type for
     * one preference combination. The two-bit key can only be 0 to 3, so the default branch cannot
     * be reached with the shown key computation.
     */
    protected BannerViewType<?> createViewType() {
        BannerViewType viewType;
        switch (computeViewTypeKey()) {
            case 0b00:
                viewType = createBannerType();
                break;
            case 0b01:
                viewType = createAvatarsType();
                break;
            case 0b10:
                viewType = createSnippetsType();
                break;
            case 0b11:
                viewType = createAvatarsSnippetsType();
                break;
            default:
                throw new IllegalArgumentException("wrong view type - " + computeViewTypeKey());
        }
        return viewType;
    }

    /**
     * Empties the list only. The helpers in bannerHelpers are kept and are reused if the same
     * banners come back.
     */
    public void resetBanners() {
        clearItems();
        notifyDataSetChanged();
    }

    /**
     * Despite its name, this returns nothing. It fetches, or creates, the helper for the banner at
     * the position and asks that helper to create its config observer.
     */
    public void getStateForPosition(int position) {
        AdvertisingBanner banner = getBanner(position);
        getBannerHelper(banner).createConfigObserver();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the same id, so every row in the list uses the current layout at
        // any one time.
        return viewType.getViewTypeId();
    }

    private void clearItems() {
        banners.clear();
    }

    private View inflateItemView() {
        final LayoutInflater inflater = LayoutInflater.from(getAppContext());
        // Inflating with a null parent means the layout root's own layout parameters are not
        // applied.
        return inflater.inflate(viewType.getLayoutRes(), null);
    }

    @Override
    public View createActionView(ViewGroup parent, int viewType) {
        return inflateItemView();
    }

    public BannerViewHolder createBannerViewHolder(QuickActionView actionView, int viewType) {
        return createHolderWithType(actionView, this.viewType);
    }

    /**
     * Creates the holder and then binds its child views from the same parent view. The parent is
     * the QuickActionView handed in by createViewHolder.
     */
    private <T extends BannerViewHolder> T createHolderWithType(ViewGroup parent, BannerViewType<T> type) {
        T holder = type.createItemViewHolder(parent);
        type.bindViews(holder, parent);
        return holder;
    }

    @Override
    public long getItemId(int position) {
        // Uses the id of the banner's current provider. Because updateBanners calls moveToNext,
        // the id can change between updates for the same banner object.
        return banners.get(position).getCurrentProvider().getId();
    }

    @Override
    public QuickActionSource createActions(int position, ViewPool pool) {
        return new ActionSource(buildQuickActions(position), pool);
    }

    /**
     * The debug action, when the build is a debug build, comes before the delete action. The
     * delete listener comes from mailboxFragment, so setMailboxFragment or setClickListenerFactory
     * must run before actions are built.
     */
    private List<ActionItem> buildQuickActions(int position) {
        AdvertisingBanner banner = getBanner(position);
        List<ActionItem> choices = new ArrayList<>();
        if(BannerDebugActivity.isDebugBuild()) {
            choices.add(new ActionItem(R.drawable.ic_keyboard_toolbar_tabs_car, createDebugListener(banner)));
        }
        View.OnClickListener listener = mailboxFragment.createClickListener(banner);
        choices.add(new ActionItem(R.drawable.ic_action_delete_contrast, listener));
        return choices;
    }

    @NonNull
    private View.OnClickListener createDebugListener(AdvertisingBanner banner) {
        // The listener gets the shared helper map rather than one helper. It finds the banner's
        // helper at click time, including a helper created after the listener.
        return new DebugInfoClickListener(banner, bannerHelpers);
    }

    @Override
    public int getItemCount() {
        return getBanners().size();
    }

    public List<AdvertisingBanner> getBanners() {
        return banners;
    }

    @Analytics
    public void bindBannerHolder(BannerViewHolder holder, int position) {
        detachFromAllBanners(holder);
        super.onBindViewHolder(holder, position);
        AdvertisingBanner banner = getBanner(position);
        bindWithType(holder, banner, viewType);

        Context context = getAppContext();
        Map<String, String> params = new LinkedHashMap<>();
        BaseAdvertisingFragment.AdSourceDescriber adSourceDescriber = new BaseAdvertisingFragment.AdSourceDescriber();
        params.put("adSource", String.valueOf(adSourceDescriber.getSourceName(holder)));
        boolean adsourceHasTrace = adSourceDescriber.isEnabled();
        params.put("adIndex", String.valueOf(position));
        boolean adIndexHasTrace = adsourceHasTrace;
        // the event is sent only when no describer reports a trace
        if (!(context instanceof NullContextWrapper) && !adIndexHasTrace) {
            AnalyticsHolder.getLogger(context).logEvent("MessageList_Banner_View", params);
        }
    }

    public void recycleHolder(BannerViewHolder holder) {
        super.onViewRecycled(holder);
        // The current type clears per-layout state. For the avatar types this empties the avatar
        // image. The plain and snippet types do nothing.
        viewType.recycleItem(holder);
    }

    public void attachHolder(BannerViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Hands the holder to its banner's helper, creating that helper if needed. detachHolder
        // undoes this when the row leaves the window.
        bindHolder(holder, holder.getBanner());
    }

    public void detachHolder(BannerViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        unbindHolder(holder, holder.getBanner());
    }

    public AdvertisingBanner getBanner(int position) {
        return banners.get(position);
    }

    @Override
    public Object getItemKey(int position) {
        // Returns the boxed stable id, so quick actions are keyed the same way as RecyclerView
        // items.
        return getItemId(position);
    }

    protected <T extends BannerViewHolder> void bindWithType(T holder, AdvertisingBanner banner, BannerViewType<T> type) {
        type.bindBanner(holder, banner);
    }

    protected  <T extends BannerViewHolder> void bindHolder(T holder, AdvertisingBanner banner) {
        getBannerHelper(banner).attachHolder(holder);
    }

    protected  <T extends BannerViewHolder>  void unbindHolder(T holder, AdvertisingBanner banner) {
        getBannerHelper(banner).detachHolder(holder);
    }

    private boolean isSameContent(BannersContent bannersContent) {
        // Compares with containsAll in both directions, so order and duplicates are ignored. For
        // example [A, B] and [B, A, A] count as the same content. The incoming list is not
        // filtered here, so content that includes a closed banner never matches the filtered
        // current list and is reloaded on every call.
        return getBanners().containsAll(bannersContent.getBanners()) && bannersContent.getBanners().containsAll(getBanners());
    }

    @Analytics
    public void updateBanners(BannersContent bannersContent) {
        if(bannersContent != null) {
            if (!isSameContent(bannersContent)) {
                clearItems();
                List<AdvertisingBanner> bannerList = filterOpenBanners(new ArrayList<>(bannersContent.getBanners()));
                getBanners().addAll(bannerList);
                advanceBanners();
                notifyDataSetChanged();
            }
        } else {
            throw new IllegalArgumentException("Invalid arguments. Ads content == null");
        }

        Context context = getAppContext();
        Map<String, String> params = new LinkedHashMap<>();
        // The tracker flags an error for any non-null content, and hasError reports that flag. It
        // is then checked together with the context to decide whether the error event is sent.
        BannersAdapter.InsertErrorTracker insertErrorTracker = new BannersAdapter.InsertErrorTracker();
        params.put("Error", String.valueOf(insertErrorTracker.describeInsertError(bannersContent)));
        boolean errorHasTrace = insertErrorTracker.hasError();
        if (!(context instanceof NullContextWrapper) && !errorHasTrace) {
            AnalyticsHolder.getLogger(context).logEvent("Bad_Ad_Error", params);
        }
    }

    /**
     * Runs only after the new list is in place, so each listed banner moves on once per accepted
     * update.
     */
    private void advanceBanners() {
        for(AdvertisingBanner banner: banners) {
            banner.moveToNext();
        }
    }

    private List<AdvertisingBanner> filterOpenBanners(List<AdvertisingBanner> input) {
        List<AdvertisingBanner> output = new ArrayList<>();
        for(AdvertisingBanner banner: input) {
            // A close timestamp of 0 marks a banner that has not been closed. Any other value
            // drops the banner from the list.
            if(banner.getCloseTimestamp() == 0) {
                output.add(banner);
            }
        }
        return output;
    }

    /**
     * Removes by index and refreshes the whole list instead of announcing a single removal.
     */
    private void removeBanner(int position) {
        getBanners().remove(position);
        notifyDataSetChanged();
    }

    protected Context getAppContext() {
        return context;
    }

    private <T extends BannerViewHolder> void detachFromAllBanners(T holder) {
        // Visits every helper created so far, including those of banners no longer in the list.
        // The holder ends up attached to none of them before it is rebound.
        for(AdvertisingBannerAdapter bannerHelper: bannerHelpers.values()) {
            bannerHelper.detachHolder(holder);
        }
    }

    private AdvertisingBannerAdapter getBannerHelper(AdvertisingBanner banner) {
        AdvertisingBannerAdapter bannerHelper = bannerHelpers.get(banner);
        if(bannerHelper == null) {
            // The location comes from the content the banner belongs to, so the banner must
            // already be attached to a BannersContent when its helper is first needed.
            Advertising.Location location = banner.getBannersContent().getLocation();

            bannerHelper = new AdvertisingBannerController(getAppContext(), activityWeakReference.get(), banner, location);
            bannerHelpers.put(banner, bannerHelper);
        }
        bannerHelper.setEnabled(isBannersEnabled());
        return bannerHelper;
    }

    public boolean isBannersEnabled() {
        return bannersEnabled;
    }

    public void setBannersEnabled(boolean enabled) {
        bannersEnabled = enabled;
    }

    @Override
    @Analytics
    public void closeBanner(AdvertisingBanner banner) {
        Context context = getAppContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Close"));
        BaseAdvertisingFragment.AdProviderDescriber adProviderDescriber = new BaseAdvertisingFragment.AdProviderDescriber();
        params.put("adSource", String.valueOf(adProviderDescriber.getProviderName(banner)));
        boolean adsourceHasTrace = adProviderDescriber.isEnabled();
        BannersAdapter.BannerPositionTracker bannerPositionTracker = new BannersAdapter.BannerPositionTracker(getBanners());
        params.put("adIndex", String.valueOf(bannerPositionTracker.getPositionText(banner)));
        // BannerPositionTracker.isTracked always returns false, so the outcome depends only on the
        // provider describer and the context.
        boolean adIndexHasTrace = adsourceHasTrace || bannerPositionTracker.isTracked();
        if (!(context instanceof NullContextWrapper) && !adIndexHasTrace) {
            AnalyticsHolder.getLogger(context).logEvent("MessageList_Banner_Action", params);
        }

        int bannerPosition = indexOfBanner(banner);
        removeBanner(bannerPosition);
    }

    static class InsertErrorTracker {
        private boolean errorOccurred = false;

        /**
         * Any non-null content sets the flag. The returned label is the same in every case.
         */
        public String describeInsertError(AdvertisingContent content) {
            if(content != null) {
                errorOccurred = true;
            }
            return "Insert_In_Messages_List";
        }

        public boolean hasError() {
            return errorOccurred;
        }
    }

    static class BannerPositionTracker {
        private final List<AdvertisingBanner> banners;

        BannerPositionTracker(List<AdvertisingBanner> banners) {
            this.banners = banners;
        }

        /**
         * Reads the shared list at call time and gives "-1" when the banner is absent.
         */
        public String getPositionText(AdvertisingBanner banner) {
            return String.valueOf(banners.indexOf(banner));
        }

        public boolean isTracked() {
            return false;
        }

    }

    @Override
    public void setAdsHidden(boolean hidden) {
        // Hiding ads disables banners. The flag reaches each helper on its next lookup, for
        // example when a row is bound or attached.
        setBannersEnabled(!hidden);
    }

    @Override
    public void onResetBanners() {
        resetBanners();
    }

    @Override
    public void onBannersContentLoaded(BannersContent content) {
        updateBanners(content);
    }

    @Override
    public void setClickListenerFactory(BannerClickListenerFactory factory) {
        setMailboxFragment(factory);
    }

    @Override
    public void setViewHolderListener(ValueCallback<BannerViewHolder> listener) {
        setHolderListener(listener);
    }

    /**
     * Opens the banner debug screen with the provider name, but only when a helper exists and
     * reports a valid banner. Otherwise it shows a short toast.
     */
    private static class DebugInfoClickListener implements View.OnClickListener {

        private final AdvertisingBanner banner;
        private final Map<AdvertisingBanner,AdvertisingBannerAdapter> helpers;

        DebugInfoClickListener(AdvertisingBanner banner, Map<AdvertisingBanner, AdvertisingBannerAdapter> helpers) {
            this.banner = banner;
            this.helpers = helpers;
        }

        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            Intent intent = new Intent(v.getContext(), BannerDebugActivity.class);
            AdvertisingBannerAdapter helper = helpers.get(banner);

            if(helper != null && helper.isBannerValid()) {
                intent.putExtra("extra_info", helper.getProviderName());
                context.startActivity(intent);
            } else {
                Toast.makeText(context, "Ads not found", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shown when snippets are on and avatars are off, with id 0b10 to match the key from
     * computeViewTypeKey. It spans two and reports column index 1, the same values as the other
     * snippet layout.
     */
    private class SnippetsBannerType extends BannerViewType<BannerViewHolder> {
        @Override
        protected int getViewTypeId() {
            return 0b10;
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.mail_list_banner_snippets;
        }

        @Override
        protected BannerViewHolder createItemViewHolder(ViewGroup parent) {
            return new BannerViewHolder(parent, holderListener);
        }

        @Override
        protected int getSpanCount() {
            return 2;
        }

        @Override
        protected void recycleItem(BannerViewHolder holder) {

        }

        @Override
        protected int getColumnIndex() {
            return 1;
        }
    }

    /**
     * Shown when both avatars and snippets are off, with id 0b00, one span and column index 0.
     * Recycling needs no cleanup because this layout has no image.
     */
    private class BannerType extends BannerViewType<BannerViewHolder> {
        @Override
        protected int getViewTypeId() {
            return 0b00;
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.mail_list_banner;
        }

        @Override
        protected BannerViewHolder createItemViewHolder(ViewGroup parent) {
            return new BannerViewHolder(parent, holderListener);
        }

        @Override
        protected int getSpanCount() {
            return 1;
        }

        @Override
        protected int getColumnIndex() {
            return 0;
        }

        @Override
        protected void recycleItem(BannerViewHolder holder) {

        }

    }

    /**
     * Shown when both preferences are on, with id 0b11. It creates avatar holders so that the
     * casts in AvatarBannerType succeed.
     */
    private class AvatarsSnippetsBannerType extends AvatarBannerType {

        @Override
        protected BannerViewHolder createItemViewHolder(ViewGroup parent) {
            return createAvatarHolder(parent);
        }

        @Override
        protected int getViewTypeId() {
            return 0b11;
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.mail_list_banner_snippets_avatars;
        }

        protected AvatarBannerViewHolder createAvatarHolder(ViewGroup parent) {
            return new AvatarBannerViewHolder(parent, holderListener);
        }

        @Override
        protected int getSpanCount() {
            return 2;
        }

        @Override
        protected int getColumnIndex() {
            return 1;
        }
    }

    /**
     * Shown when avatars are on and snippets are off, with id 0b01 and the single-span values.
     */
    private class AvatarsBannerType extends AvatarBannerType {

        @Override
        protected BannerViewHolder createItemViewHolder(ViewGroup parent) {
            return createAvatarHolder(parent);
        }

        @Override
        protected int getViewTypeId() {
            return 0b01;
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.mail_list_banner_avatars;
        }

        protected AvatarBannerViewHolder createAvatarHolder(ViewGroup parent) {
            return new AvatarBannerViewHolder(parent, holderListener);
        }

        @Override
        protected int getSpanCount() {
            return 1;
        }


        @Override
        protected int getColumnIndex() {
            return 0;
        }

    }

    /**
     * Extends the raw BannerViewType, so the inherited methods take BannerViewHolder. Each
     * override casts to T and forwards to an avatar-aware method, so a holder of any other class
     * fails with a ClassCastException.
     */
    private abstract class AvatarBannerType<T extends AvatarBannerViewHolder> extends BannersAdapter.BannerViewType {

        @Override
        public void hideLoading(BannerViewHolder holder) {
            showAvatar((T) holder);
        }

        @Override
        protected void bindViews(BannerViewHolder holder, View view) {
            bindAvatarViews((T) holder, view);
        }

        @Override
        public void bindContent(BannerViewHolder holder, CharSequence subject, CharSequence snippet, CharSequence installButton, int installButtonTextColor, int installButtonBorderColor, boolean isVertical, int backgroundResource, String imageUrl, int installButtonDrawable, int googleAdvertisingLabel) {
            // The cast picks the T overload below, which is more specific. That overload fills the
            // text and then loads the avatar, so this call does not recurse.
            bindContent((T) holder, subject, snippet, installButton, installButtonTextColor, installButtonBorderColor, isVertical, backgroundResource, imageUrl, installButtonDrawable, googleAdvertisingLabel);
        }

        @Override
        public void showLoading(BannerViewHolder holder) {
            // Starting to load hides the avatar as well as the text. INVISIBLE keeps its space, so
            // the row does not change size.
            hideAvatar((T) holder);
        }

        @Override
        protected void recycleItem(BannerViewHolder holder) {
            clearAvatar((T) holder);
        }

        protected void bindAvatarViews(T holder, View item) {
            super.bindViews(holder, item);
            // The avatar image view is the one with id checkbox in the avatar layouts.
            holder.avatar = (RecyclingImageView) item.findViewById(R.id.checkbox);
            holder.avatar.prepareForAvatar();
        }

        protected void clearAvatar(T holder) {
            holder.avatar.setImageDrawable(null);
        }

        public void bindContent(T holder, CharSequence subject, CharSequence snippet, CharSequence installButton, int installButtonTextColor, int installButtonBorderColor, boolean isVertical, int backgroundResource, String imageUrl, int installButtonDrawable, int googleAdvertisingLabel) {
            super.bindContent(holder, subject, snippet, installButton, installButtonTextColor, installButtonBorderColor, isVertical, backgroundResource, imageUrl, installButtonDrawable, googleAdvertisingLabel);
            // The shared fields are filled first, and then the avatar is loaded from the same
            // image URL that the base class ignores.
            loadAvatar(getAppContext(), holder, imageUrl);
        }

        private void loadAvatar(Context context, T holder, String imageUrl) {
            // With no URL nothing is loaded, and the avatar keeps whatever drawable it had, which
            // is none after recycling. The target shows the ad placeholder while the image loads.
            // The requested size is the view's current height, which is 0 if the row has not been
            // laid out yet. The downloader comes from the banner's current provider type, so the
            // holder's banner must be set.
            if(imageUrl != null) {
                AvatarImageLoader loader = ((MailApplication)context.getApplicationContext()).getImageLoader();
                AvatarImageTarget avatarImageTarget = new AvatarImageTarget(holder.avatar);
                avatarImageTarget.setPlaceholder(R.drawable.avatar_ad);
                loader.loadWithDownloader(context, avatarImageTarget, imageUrl,
                        holder.avatar.getHeight(), holder.getBanner().getCurrentProvider().getType().getAvatarDownloader());
            }
        }

        /**
         * Sets the shared loading state and then hides the avatar. showAvatar mirrors this when
         * loading ends.
         */
        public void hideAvatar(T holder) {
            super.showLoading(holder);
            holder.avatar.setVisibility(View.INVISIBLE);
        }

        public void showAvatar(T holder) {
            super.hideLoading(holder);
            holder.avatar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Describes one row layout: its view-type id, layout resource, holder class, span and column
     * values, and how it binds and resets views. The id returned by getViewTypeId must equal the
     * key from computeViewTypeKey that selects this type.
     */
    abstract class BannerViewType<T extends BannerViewHolder> {

        protected abstract int getViewTypeId();

        protected abstract int getLayoutRes();

        protected abstract T createItemViewHolder(ViewGroup parent);

        protected abstract int getSpanCount();

        protected abstract void recycleItem(T holder);

        protected abstract int getColumnIndex();

        protected void bindViews(T holder, View item) {
            // Looks up every child by id, so each banner layout must contain all of these ids or
            // later calls on the missing view fail.
            holder.itemRoot = ((((ViewGroup) (item.findViewById(R.id.item_root)))));
            holder.itemView = item.findViewById(R.id.item_view_base_internal);
            holder.subject = (TextView) item.findViewById(R.id.subject);
            holder.snippet = (TextView) item.findViewById(R.id.snippet);
            holder.install = (Button) item.findViewById(R.id.install);
            holder.progressBar = (ProgressBar) item.findViewById(R.id.progress_bar);
            holder.label = (TextView) item.findViewById(R.id.label);
            holder.googleAdLabel = (TextView) item.findViewById(R.id.google_ad_label);
            holder.googleAppInstallView = (NativeAppInstallAdView) item.findViewById(R.id.google_ad_application);
            holder.googleContentAdView = (NativeContentAdView) item.findViewById(R.id.google_ad_content);
        }

        /**
         * Binding is delegated to the banner's helper, which receives this type so it can call
         * back into bindContent and the loading methods.
         */
        protected final void bindBanner(T holder, AdvertisingBanner banner) {
            AdvertisingBannerAdapter helper= BannersAdapter.this.getBannerHelper(banner);
            helper.bindAd(this, holder);
        }

        private void fillContent(T holder, CharSequence subject, CharSequence snippet,CharSequence installButton, @ColorInt int installButtonTextColor, @ColorInt int installButtonBorderColor, boolean isVertical,
                                        @DrawableRes int backgroundResource, @DrawableRes int installButtonDrawable, @StringRes int googleAdvertisingLabel) {
            holder.subject.setText(subject);
            holder.snippet.setText(snippet);
            holder.install.setText(installButton);
            holder.install.setTextColor(installButtonTextColor);
            holder.install.setBackgroundResource(installButtonDrawable);
            // The border is drawn only when the chosen button background is a GradientDrawable.
            // Other drawables keep their own border.
            if(holder.install.getBackground() instanceof GradientDrawable) {
                GradientDrawable background = (GradientDrawable) holder.install.getBackground();
                background.setStroke(context.getResources().getDimensionPixelSize(R.dimen.action_bar_divider_top_margin), installButtonBorderColor);
            }

            // isVertical only decides whether the install button is shown. A later hideLoading
            // call sets the button visible again, so the last of the two calls decides.
            if (isVertical) {
                holder.install.setVisibility(View.VISIBLE);
            } else {
                holder.install.setVisibility(View.GONE);
            }

            // The label receives a string resource id, so the value passed must be a valid string
            // resource.
            holder.label.setText(googleAdvertisingLabel);
            // The background goes on contentView, a field declared outside this file, not on
            // itemRoot or itemView.
            holder.contentView.setBackgroundResource(backgroundResource);
        }

        public void bindContent(T holder, CharSequence subject, CharSequence snippet,CharSequence installButton, @ColorInt int installButtonTextColor, @ColorInt int installButtonBorderColor, boolean isVertical,
                                        @DrawableRes int photoResource, String photoUrl, @DrawableRes int installButtonDrawable, @StringRes int googleAdvertisingLabel) {
            // photoUrl is not used here. Only the avatar types use it to load an image.
            fillContent(holder, subject, snippet, installButton, installButtonTextColor, installButtonBorderColor, isVertical, photoResource , installButtonDrawable, googleAdvertisingLabel);
        }

        /**
         * The text views are made INVISIBLE so the row keeps its size while loading. Both native
         * ad containers are GONE.
         */
        public void showLoading(T holder) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.label.setVisibility(View.INVISIBLE);
            holder.subject.setVisibility(View.INVISIBLE);
            holder.snippet.setVisibility(View.INVISIBLE);
            holder.install.setVisibility(View.INVISIBLE);
            holder.googleAdLabel.setVisibility(View.INVISIBLE);
            holder.googleAppInstallView.setVisibility(View.GONE);
            holder.googleContentAdView.setVisibility(View.GONE);
        }

        public void hideLoading(T holder) {
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.label.setVisibility(View.VISIBLE);
            holder.subject.setVisibility(View.VISIBLE);
            holder.snippet.setVisibility(View.VISIBLE);
            holder.install.setVisibility(View.VISIBLE);

            // The ad label and both native ad containers stay GONE after loading ends, so another
            // step must show them.
            holder.googleAdLabel.setVisibility(View.GONE);
            holder.googleAppInstallView.setVisibility(View.GONE);
            holder.googleContentAdView.setVisibility(View.GONE);
        }
    }
}
