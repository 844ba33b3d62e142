/*
 * Shows at most one plate item in a RecyclerView. The current plate is chosen from a list rebuilt
 * from the configuration: two permission plates first, then any plates the configuration carries.
 * Configuration and connection-class changes trigger reloadPlates, which picks the first plate
 * whose counter criteria and shown-check both pass, then records a show and refreshes. The plate's
 * bind delegate supplies the view type, holder and binding, and the skip and action callbacks log
 * analytics before moving to a child plate or running the action and clearing. A busy flag keeps
 * idle and delayed refreshes from clearing the plate, and the current plate can be saved to and
 * restored from a Bundle.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.facebook.network.connectionclass.ConnectionQuality;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.auth.LoginActivity;
import ru.pelraro.ConnectionClassProvider.ConnectionClassListener;
import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.fragments.adapter.PlateBindDelegate.ClickListener;
import ru.pelraro.fragments.adapter.PlateBindDelegate.ItemListener;
import ru.pelraro.fragments.adapter.PlateBindDelegate.PlateViewHolder;
import ru.pelraro.fragments.adapter.PlateBindDelegate.ScrollListener;
import ru.pelraro.fragments.adapter.AdapterListeners.DataChangeListener;
import ru.pelraro.fragments.adapter.AdapterListeners.PlateStateListener;
import ru.pelraro.fragments.adapter.AdapterListeners.ScrollStateListener;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.ConfigurationContent;
import ru.pelraro.mailbox.content.Plate;
import ru.pelraro.mailbox.content.PlateType;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "PlateAdapter", logLevel = Level.D)
public class PlateListAdapter extends RecyclerView.Adapter implements ConnectionClassListener, PlateActionListener, DataChangeListener, ScrollStateListener, PlateStateListener {

    private final FragmentActivity activity;
    private final Application application;
    private final CommonDataManager dataManager;
    private final PlateConfigObserver configObserver;
    private Plate currentPlate;
    /**
     * Changed through onToggled: it is set to true in onPlusOneClick before the plus-one intent is
     * launched, and to false on any request result. refreshIfIdle clears the plate only while it
     * is false.
     */
    private boolean busy = false;

    @NonNull
    private final ArrayList<Plate> plates = new ArrayList<Plate>();

    public PlateListAdapter(FragmentActivity activity) {
        this.activity = activity;
        this.application = activity.getApplication();
        this.dataManager = CommonDataManager.from(activity);
        // Created and registered in the constructor, so a new adapter receives configuration
        // changes at once; unregisterConfigObserver stops them.
        this.configObserver = createConfigObserver();
        registerConfigObserver();
    }

    @Override
    @Analytics
    public void skipPlate() {
        Context ctx = (Context) this.getActivity();
        Map<String, String> params = new LinkedHashMap<String, String>();
        PlateLabelHolder currentPlateWrapper = new PlateLabelHolder(this.getCurrentPlate());
        // With no current plate the holder returns "" and marks itself empty, so the event below
        // is logged only when a plate exists and the context is real.
        String label = currentPlateWrapper.getLabelOr("");
        params.put("panelName", String.valueOf(label));
        boolean isNull = ((boolean) (currentPlateWrapper.wasEmpty()));
        String viewCount = String.valueOf(this.getViewCount());
        params.put("viewCount", viewCount);
        boolean isNotLoaded = !(ctx instanceof NullContextWrapper) && !isNull;
        if (isNotLoaded) {
            AnalyticsHolder.getLogger(ctx).logEvent("MessageListPanel_Skip_Action", params);
        }
        // Closing and clearing happen after logging, so the event still names and counts the plate
        // being skipped.
        if (currentPlate != null) {
            currentPlate.close(this.getActivity(), currentPlate);
            this.clearCurrentPlate();
        }
    }

    @Override
    @Analytics
    public void actionOne() {
        Context ctx = (Context) this.getActivity();
        Map<String, String> params = new LinkedHashMap<String, String>();
        PlateLabelHolder currentPlateWrapper = new PlateLabelHolder(this.getCurrentPlate());
        String label = currentPlateWrapper.getLabelOr("");
        params.put("panelName", String.valueOf(label));
        boolean isNull = ((boolean) (currentPlateWrapper.wasEmpty()));
        String viewCount = String.valueOf(this.getViewCount());
        params.put("viewCount", viewCount);
        boolean isNotLoaded = !(ctx instanceof NullContextWrapper) && !isNull;
        if (isNotLoaded) {
            AnalyticsHolder.getLogger(ctx).logEvent("MessageListPanel_action1_Action", params);
        }
        // When moveToLeftChild reports success, the plate stays and only the view is redrawn;
        // otherwise its left action runs and the plate is cleared.
        if (currentPlate != null && currentPlate.moveToLeftChild()) {
            notifyDataSetChanged();
        } else if (currentPlate != null) {
            currentPlate.executeLeft(this.getActivity(), currentPlate);
            this.clearCurrentPlate();
        }
    }

    @Override
    @Analytics
    public void actionTwo() {
        Context ctx = (Context) this.getActivity();
        Map<String, String> params = new LinkedHashMap<String, String>();
        PlateLabelHolder currentPlateWrapper = new PlateLabelHolder(this.getCurrentPlate());
        String label = currentPlateWrapper.getLabelOr("");
        params.put("panelName", String.valueOf(label));
        boolean isNull = ((boolean) (currentPlateWrapper.wasEmpty()));
        String viewCount = String.valueOf(this.getViewCount());
        params.put("viewCount", viewCount);
        boolean isNotLoaded = !(ctx instanceof NullContextWrapper) && !isNull;
        if (isNotLoaded) {
            AnalyticsHolder.getLogger(ctx).logEvent("MessageListPanel_action2_Action", params);
        }
        // Mirrors actionOne, using the right child and executeRight.
        if (currentPlate != null && currentPlate.moveToRightChild()) {
            notifyDataSetChanged();
        } else if (currentPlate != null) {
            currentPlate.executeRight(this.getActivity(), currentPlate);
            this.clearCurrentPlate();
        }
    }

    private Plate getCurrentPlate() {
        return currentPlate;
    }

    /**
     * Returns how many shows the current plate's counter has recorded, or 0 with no plate; the
     * analytics events report this value.
     */
    private int getViewCount() {
        if (currentPlate == null) {
            return 0;
        }
        PlateType.ShowLogicCalculator calc = currentPlate.getCalculator(getApplication());
        ShowCounter counter = calc.getCounter();
        return counter.getTimesShown();
    }

    @Override
    public int getItemViewType(int position) {
        // The fallback 1 applies only with no current plate, when getItemCount is 0.
        return currentPlate != null ? currentPlate.getBindDelegate().getViewType() : 1;
    }

    @NonNull
    private PlateConfigObserver createConfigObserver() {
        // Watches both the directory and the single-item MIME types of the configuration content.
        return new PlateConfigObserver(this,
                "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.configuration",
                "vnd.android.cursor.item/vnd.gmail.google.mail.app.content.configuration");
    }

    public void registerConfigObserver() {
        dataManager.registerObserver(configObserver);
    }

    public void unregisterConfigObserver() {
        dataManager.unregisterObserver(configObserver);
    }

    private void reloadPlates() {
        // Calls getConfiguration only while the list is still empty and discards the result,
        // before loadPlatesFromConfig reads the configuration again.
        onAdFailed();
        loadPlatesFromConfig();
        currentPlate = onAdLoaded2();
        // currentPlate is set either way; the show is counted and the list notified only when
        // plates are enabled in settings.
        if (BaseSettingsActivity.isPlatesEnabled(activity) && currentPlate != null) {
            currentPlate.getCalculator(getApplication()).getCounter().onShown();
            notifyDataSetChanged();
        }
    }

    private void loadPlatesFromConfig() {
        plates.clear();
        ConfigurationContent config = dataManager.getConfiguration();
        // The two permission plates always come first, so they win onAdLoaded2's first-match
        // search over configured plates.
        plates.add(Plate.createExternalStoragePermissionPlate(config));
        plates.add(Plate.createContactsPermissionPlate(config));
        logConfigLoaded(config);
    }

    @Analytics
    private void logConfigLoaded(ConfigurationContent config) {
        // The configuration's own plates are appended here, and a null configuration adds none.
        // The error event is logged when ConfigState, after applySettings, reports not configured
        // and the context is real.
        if (config != null) {
            plates.addAll(config.getPlates());
        }
        Context ctx = (Context) this.getActivity();
        Map<String, String> params = new LinkedHashMap<String, String>();
        LoginActivity.ConfigState configState = new LoginActivity.ConfigState();
        params.put("plate_adapter", String.valueOf(configState.applySettings(config)));
        boolean isConfigured = ((boolean) (configState.isConfigured()));
        boolean isNotLoaded = !(ctx instanceof NullContextWrapper) && !isConfigured;
        if (isNotLoaded) {
            AnalyticsHolder.getLogger(ctx).logEvent("Config_content_not_found_event_Error", params);
        }
    }

    /**
     * First-match search in list order; returns null when no plate passes both checks.
     */
    private Plate onAdLoaded2() {
        Plate adapter = null;
        Iterator<Plate> adapterIterator = plates.iterator();
        while (adapterIterator.hasNext()) {
            adapter = adapterIterator.next();
            PlateType.ShowLogicCalculator calculator = adapter.getCalculator(getApplication());
            ShowCounter counter = calculator.getCounter();
            PlateShownChecker checker = calculator.getChecker();
            // both checks are always evaluated
            boolean criteriaMet = counter.checkCriteria();
            boolean plateShown = checker.isPlateShown(getActivity(), adapter);
            if (criteriaMet && plateShown) {
                return adapter;
            }
        }
        return null;
    }

    private void onAdFailed() {
        if (plates.isEmpty()) {
            dataManager.getConfiguration();
        }
    }

    public void setCurrentPlate(Plate currentPlate) {
        // Notifying makes the list's single item appear or disappear to match the new plate.
        this.currentPlate = currentPlate;
        notifyDataSetChanged();
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public Application getApplication() {
        return application;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPlateViewHolder(parent, viewType);
    }

    public PlateViewHolder createPlateViewHolder(ViewGroup parent, int viewType) {
        if (currentPlate != null) {
            // A plate's delegate builds its own holder with this adapter as listener. Without a
            // plate, a generic holder is inflated from the plate layout, with scroll, click and
            // item listeners pointing back here.
            PlateViewHolder holder = currentPlate.getBindDelegate().createViewHolder(parent, this);
            return holder;
        }

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new PlateBindDelegate.PlateViewHolder(
                inflater.inflate(R.layout.plate, parent, false),
                new ScrollListener(this), new ClickListener(this), new ItemListener(this));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PlateViewHolder) holder, position);
    }

    @Analytics
    public void bindViewHolder(PlateViewHolder holder, int position) {
        if (currentPlate != null) {
            // Binding is delegated first; the view event below is then skipped when there is no
            // plate.
            currentPlate.getBindDelegate().bindViewHolder(activity, holder, currentPlate);
        }

        Context ctx = (Context) this.getActivity();
        Map<String, String> params = new LinkedHashMap<String, String>();
        PlateLabelHolder currentPlateWrapper = new PlateLabelHolder(this.getCurrentPlate());
        String label = currentPlateWrapper.getLabelOr("");
        params.put("panelName", String.valueOf(label));
        boolean isNull = ((boolean) (currentPlateWrapper.wasEmpty()));
        String viewCount = String.valueOf(this.getViewCount());
        params.put("viewCount", viewCount);
        boolean isNotLoaded = !(ctx instanceof NullContextWrapper) && !isNull;
        if (isNotLoaded) {
            AnalyticsHolder.getLogger(ctx).logEvent("MessageListPanel_View", params);
        }
    }

    /**
     * Wraps a possibly null plate, and getLabelOr must run before wasEmpty because only getLabelOr
     * sets the flag. With a null plate it returns "" whatever the argument; with a plate it
     * returns the plate's label and ignores the argument.
     */
    static class PlateLabelHolder {
        private final Plate plate;
        private boolean label;

        PlateLabelHolder(Plate plate) {
            this.plate = plate;
        }

        public String getLabelOr(String rawLabel) {

            String result;
            if (plate == null) {
                rawLabel = "";
                label = true;
                result = rawLabel;
            } else {
                result = plate.getLabel();
            }
            return result;
        }

        public boolean wasEmpty() {
            return label;
        }
    }

    @Override
    public int getItemCount() {
        // One item with a current plate, none without.
        return currentPlate != null ? 1 : 0;
    }

    @Override
    public void saveState(Bundle saveInstanceState) {
        // Only plates whose delegate is persistable are saved, stored as a Serializable under a
        // fixed key, and the plate also writes its own extra state.
        if (currentPlate != null
                && currentPlate.getBindDelegate().isPersistable()) {
            saveInstanceState.putSerializable("extra_threads_plate_state_v2", currentPlate);
            currentPlate.onSaveInstantState(saveInstanceState);
        }
    }

    @Override
    public void restoreState(Bundle restoreState) {
        // Reads back the plate under the same key saveState uses, then redraws.
        if (restoreState.containsKey("extra_threads_plate_state_v2")) {
            currentPlate = (Plate) restoreState.getSerializable("extra_threads_plate_state_v2");
            assert currentPlate != null;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onIdle() {
        // Clears the current plate unless an activity launch has marked the adapter busy.
        refreshIfIdle();
    }

    private void refreshIfIdle() {
        if (!isBusy()) {
            clearCurrentPlate();
        }
    }

    /**
     * One shared task instance, so every scheduled refresh posts the same Runnable.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshIfIdle();
        }
    };

    private void scheduleRefresh() {
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs on the main thread 2000 ms later and still leaves the plate if busy was set again
        // meanwhile.
        handler.postDelayed(refreshTask, 2000);
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // busy is cleared first, so the delayed refresh scheduled below is able to clear the
        // plate.
        onToggled(false);
        boolean withResult = resultCode == Activity.RESULT_OK;
        // A like result records whether it was RESULT_OK, is passed on with the request's id, and
        // always schedules a refresh.
        if (requestCode == RequestCode.FACEBOOK_LIKE) {
            com.facebook.d.a.a().a(requestCode.id(), resultCode, data);
            BaseSettingsActivity.setFacebookLikeResult(getApplication(), withResult);
            scheduleRefresh();
        } else if (requestCode == RequestCode.PLUS_ONE) {
            BaseSettingsActivity.setPlusOneResult(activity, withResult);
            // The plus-one outcome is always recorded, but only a successful one with a current
            // plate pushes the counter to its limit and schedules a refresh.
            if (currentPlate != null && withResult) {
                currentPlate.getCalculator(getApplication())
                        .getCounter().setTimesShownToLimit();
                scheduleRefresh();
            }
        }
    }

    @Override
    public void onToggled(boolean activityActive) {
        this.busy = activityActive;
    }

    public boolean isBusy() {
        return busy;
    }

    public void clearCurrentPlate() {
        if (currentPlate != null) {
            setCurrentPlate(null);
        }
    }

    @Override
    public void onConnectionClassChanged(ConnectionQuality connectionClass) {
        // Any connection-quality change rebuilds the plate list and reselects the current plate.
        reloadPlates();
    }

    @Override
    public void onPlusOneClick(Intent intent) {
        // A null intent counts as a skip; otherwise busy is set before launching, so idle
        // refreshes leave the plate in place.
        if (intent != null) {
            onToggled(true);
            launchPlusOne(intent);
        } else {
            skipPlate();
        }
    }

    @Analytics
    private void launchPlusOne(Intent intent) {
        Context ctx = (Context) this.getActivity();
        Map<String, String> params = new LinkedHashMap<String, String>();
        String name = "gplus_app";
        params.put("panelName", String.valueOf(name));
        boolean isNotLoaded = !(ctx instanceof NullContextWrapper);
        if (isNotLoaded) {
            AnalyticsHolder.getLogger(ctx).logEvent("MessageListPanel_Plus_Action", params);
        }
        // The PLUS_ONE request code is what onRequestResult matches on.
        getActivity().startActivityForResult(intent, RequestCode.PLUS_ONE.id());
    }

    /**
     * Calls reloadPlates on the owning adapter for each change the data manager reports, and keeps
     * a reference to the adapter until unregistered.
     */
    public static class PlateConfigObserver extends ResourceObserver {
        private PlateListAdapter owner;

        public PlateConfigObserver(PlateListAdapter plateListAdapter, String... types) {
            super(types);
            this.owner = plateListAdapter;
        }

        @Override
        public void onChanged() {
            owner.reloadPlates();
        }
    }
}
