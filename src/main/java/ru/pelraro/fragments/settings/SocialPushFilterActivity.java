/*
 * Push filter screen: a master switch plus a checklist of networks or services parsed from a JSON
 * blob in default shared preferences. Intent extras name three preference keys: the JSON array to
 * read, the live set of checked ids, and a reserved copy of that set. backupChecked fills the
 * reserved copy before each save, and revertToReserved restores it when a change could not go out
 * because there was no network or push was not registered. The already_send flag coordinates the
 * two save paths. onCreate clears it and a switch change sets it. onBackPressed saves list edits
 * only while the flag is still false, then sets it.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.connectivity.DeviceUtils;

public class SocialPushFilterActivity extends PushBaseSettingsActivity {

    protected String emptyTitle;
    private String dataSetKey;
    private String checkedDatasetKey;
    private String reservedCheckedDatasetKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_switch_preference_activity);
        // bindSwitch only needs the key that SwitchActivity.onCreate already read.
        // readIntentExtras must run before setupHeader, which uses emptyTitle, and before
        // createAdapter, which uses the dataset keys.
        bindSwitch(findSwitch());
        readIntentExtras();
        setupHeader();
        setListAdapter(createAdapter());
        // restoreState may call revertToReserved, which works on the adapter, so it must come
        // after setListAdapter.
        restoreState();
        setListVisible(readStoredValue());
        // Clearing already_send marks that nothing from this visit has been sent yet, which
        // onBackPressed checks.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("already_send", false).apply();
    }

    protected SwitchCompat findSwitch() {
        return (SwitchCompat) findViewById(R.id.switch_widget);
    }

    private void setupHeader() {
        ListView list = getListView();
        View header = getLayoutInflater().inflate(R.layout.push_filter_header, null);
        //Forbid to click on items
        header.setOnClickListener(null);
        // The header occupies list position 0, so item positions are shifted by one. It is added
        // before setListAdapter is called in onCreate, which older ListView versions require.
        list.addHeaderView(header);
        ((TextView) findViewById(android.R.id.empty)).setText(emptyTitle);
    }

    private void readIntentExtras() {
        dataSetKey = getIntent().getStringExtra("extra_data_set_key");
        checkedDatasetKey = getIntent().getStringExtra("extra_checked_dataset_key");
        reservedCheckedDatasetKey = getIntent().getStringExtra("extra_reserved_checked_dataset_key");
        emptyTitle = getIntent().getStringExtra("extra_empty_dataset_title");
    }

    @Override
    public void onBackPressed() {
        // The rest of the method still runs after super.onBackPressed.
        super.onBackPressed();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        boolean alreadySend = sp.getBoolean("already_send", false);
        boolean isPushRegistered = isPushRegistered();
        // This branch saves only when all four hold: network available, no switch change sent this
        // visit, push registered, and the adapter flag set. The reserved copy is taken from the
        // stored set before saveChecked overwrites it. The global push preference, defaulting to
        // true, then goes to setNotificationsState.
        if (DeviceUtils.isNetworkAvailable(this) && !alreadySend && isPushRegistered && hasAnyItems()) {
            backupChecked();
            saveChecked();
            editor.putString("push_settings_last_modified_screen", getKey());
            setNotificationsState(sp.getBoolean("push", true));
        } else if ((!DeviceUtils.isNetworkAvailable(this) || !isPushRegistered) && hasAnyItems()) {
            revertToReserved();
        }
        // Runs on every path, so the adapter's change flag and already_send are reset for the next
        // visit whether or not anything was saved.
        setAllChecked(false);
        editor.putBoolean("already_send", true).apply();
    }

    /**
     * Hooks from the base class: a notifications result disables the switch and list, while sound
     * and do-not-disturb results re-enable them. The do-not-disturb result also resyncs the switch
     * with the stored value.
     */
    @Override
    protected void onNotificationsResult() {
        updateEnabled(false);
    }

    @Override
    protected void onSoundResult() {
        updateEnabled(true);
    }

    @Override
    protected void onDontDisturbResult() {
        updateEnabled(true);
        getSwitch().setChecked(readStoredValue());
    }

    /**
     * True only when the stored set under checkedDatasetKey is non-empty. A missing key yields the
     * empty default, which gives false.
     */
    boolean hasCheckedItems() {
        Set<String> set = PreferenceManager.getDefaultSharedPreferences(SocialPushFilterActivity.this).getStringSet(checkedDatasetKey,
                Collections.<String>emptySet());
        return set != null && !set.isEmpty();
    }

    protected void updateEnabled(boolean enable) {
        getSwitch().setEnabled(enable);
        // The enabled state is pushed to the list only while it is visible. A hidden list keeps
        // its previous state until a later call.
        if (getListView().getVisibility() == View.VISIBLE) {
            setListEnabled(enable);
        }
    }

    protected void setListEnabled(boolean enable) {
        getFilterAdapter().setItemsEnabled(enable);
    }

    /**
     * A TreeMap keyed by name keeps items sorted by name, and a repeated name keeps the last id.
     * Ids are read as ints and stored as strings. For example,
     * [{"name":"B","id":2},{"name":"A","id":1}] gives A→"1", B→"2". A missing preference gives an
     * empty map. A JSONException is printed, and any entries parsed before it are kept.
     */
    private Map<String, String> readNetworks() {
        Map<String, String> map = new TreeMap<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            String value = prefs.getString("push_social_networks_and_services_id", null);
            if (value != null) {
                JSONObject json = new JSONObject(value);

                JSONArray array = json.getJSONArray(dataSetKey);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = (JSONObject) array.get(i);
                    map.put(object.getString("name"), String.valueOf(object.getInt("id")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Reverts only when state_need_restored is set and this screen was the last one modified. Both
     * flags are then cleared so the revert happens once.
     */
    private void restoreState() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean needRestored = sp.getBoolean("state_need_restored", false);
        String lastScreen = sp.getString("push_settings_last_modified_screen", null);
        if (needRestored && lastScreen != null && lastScreen.equals(getKey())) {
            revertToReserved();
            sp.edit().putBoolean("state_need_restored", false).putBoolean("already_send", false).apply();
        }
    }

    /**
     * The stored checked ids are copied into a list and handed to the adapter alongside the items
     * from buildItems.
     */
    protected ListAdapter createAdapter() {
        Set<String> checkedSet = PreferenceManager.getDefaultSharedPreferences(this).getStringSet(checkedDatasetKey, Collections.<String>emptySet());
        ArrayList<String> checkedItems = new ArrayList<>(checkedSet);
        List<PushFilter> items = buildItems();
        return new PushFilterAdapter(this, items, checkedItems);
    }

    /**
     * The reserved set becomes the live set again. already_send is cleared, the switch state is
     * stored under the screen key, and the adapter selection is updated to match.
     */
    protected void revertToReserved() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> reserved = sp.getStringSet(reservedCheckedDatasetKey, Collections.<String>emptySet());
        boolean switchChecked = hasCheckedItems();
        setSwitchChecked(switchChecked);
        sp.edit().putStringSet(checkedDatasetKey, reserved).putBoolean("already_send", false).putBoolean(getKey(), switchChecked).apply();
        getFilterAdapter().setSelection(reserved);
    }

    /**
     * This copies the stored set, not the adapter's selection. It must therefore run before
     * saveChecked, or the reserved copy would equal the new selection.
     */
    protected void backupChecked() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> savedPreferences = sp.getStringSet(checkedDatasetKey, Collections.<String>emptySet());
        sp.edit().putStringSet(reservedCheckedDatasetKey, savedPreferences).apply();
    }

    /**
     * The adapter's selected keys become the stored set; any duplicate keys collapse in the
     * HashSet.
     */
    protected void saveChecked() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        List<String> checkedKeys = getFilterAdapter().getSelectedKeys();
        HashSet<String> data = new HashSet<>(checkedKeys);
        sp.edit().putStringSet(checkedDatasetKey, data).apply();
    }

    protected void resetAdapter() {
        PushFilterAdapter adapter = getFilterAdapter();
        adapter.selectDefaults();
        adapter.notifyDataSetChanged();
    }

    protected void clearSelection() {
        getFilterAdapter().clearSelection();
    }

    /**
     * Returns the adapter's change flag, which setAllChecked sets and clears.
     */
    protected boolean hasAnyItems() {
        return getFilterAdapter().hasChanges();
    }

    protected void setAllChecked(boolean enable) {
        getFilterAdapter().setChanged(enable);
    }

    public PushFilterAdapter getFilterAdapter() {
        return (PushFilterAdapter) getListAdapter();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Without network or registration, the switch is flipped back and a dialog is shown.
        // Nothing is stored and the super call is skipped.
        if (!DeviceUtils.isNetworkAvailable(SocialPushFilterActivity.this)) {
            getSwitch().setChecked(!isChecked);
            showNoNetworkDialog(SocialPushFilterActivity.this);
        } else if (!isPushRegistered()) {
            getSwitch().setChecked(!isChecked);
            showPushNotRegisteredDialog(SocialPushFilterActivity.this);
        } else {
            // Turning the switch on selects the adapter defaults and marks the list as changed;
            // turning it off clears the selection. In both cases the previous stored set is backed
            // up before the new selection is saved. already_send is then set, and super stores the
            // boolean and updates the label.
            if (isChecked) {
                resetAdapter();
                setAllChecked(true);
            } else {
                clearSelection();
            }
            backupChecked();
            saveChecked();
            setListVisible(isChecked);
            setNotificationsState(isChecked);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            sp.edit().putString("push_settings_last_modified_screen", getKey()).putBoolean("already_send", true).apply();
            super.onCheckedChanged(buttonView, isChecked);
        }
    }

    /**
     * The list and the empty view are shown exclusively of each other. When the switch is off, the
     * empty view displays emptyTitle.
     */
    protected void setListVisible(boolean visible) {
        ListView listView = getListView();
        View empty = findViewById(android.R.id.empty);
        listView.setVisibility(visible ? View.VISIBLE : View.GONE);
        empty.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Items come out in the TreeMap's ascending name order.
     */
    private List<PushFilter> buildItems() {
        Map<String, String> networks = readNetworks();
        List<PushFilter> result = new ArrayList<>();
        for (Map.Entry<String, String> entry : networks.entrySet()) {
            String name = entry.getKey();
            String id = entry.getValue();
            result.add(new NetworkItem(name, id));
        }
        return result;
    }

    /**
     * The title is the network name and the key is its id string, so checked sets store ids rather
     * than names. Every item reports itself as preselected.
     */
    private static class NetworkItem implements PushFilter {

        private final String key;
        private final String value;

        private NetworkItem(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String getTitle(Context context) {
            return key;
        }

        @Override
        public String getKey() {
            return value;
        }

        @Override
        public boolean isPreselected() {
            return true;
        }
    }
}
