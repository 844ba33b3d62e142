/*
 * Lets the user choose, per mail account, which folders may send push notifications for new mail,
 * and stores that choice in SharedPreferences. onCreate builds an empty sectioned list and starts
 * a loader; onLoadFinished groups the loaded folders by account (fillFolders), derives the enabled
 * ids from the stored set of filtered folder ids (restoreState), and adds one checkable section
 * per account (readIntentExtras). The parent screen's overridden hooks then save, back up, revert
 * or reset those choices across all sections. A revert requested before the folders arrive is only
 * recorded and is replayed once loading ends.
 */
package ru.pelraro.fragments.settings;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.fragments.adapter.SectionedAdapter;
import ru.pelraro.mailbox.content.GetFoldersLoader;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class FoldersPushFilterActivity extends SocialPushFilterActivity implements LoaderManager.LoaderCallbacks<List<MailBoxFolder>> {

    /**
     * Id passed to initLoader in setupHeader and used again by onLoadFinished to destroy the
     * loader.
     */
    private static final int LOAD_ID = 555;
    /**
     * Login to (folder to folder id string); both levels keep insertion order, so sections follow
     * the order of getAccounts().
     */
    @NonNull
    private final Map<String, Map<MailBoxFolder, String>> foldersByAccount = new LinkedHashMap<>();
    /**
     * Login to the ids of folders outside that account's stored filtered set; each list is handed
     * to its section adapter as the checked ids.
     */
    @NonNull
    private final Map<String, List<String>> enabledFolderIds = new HashMap<>();
    /**
     * Login to the pair of preference keys (current and reserved) for that account's filtered
     * folder set.
     */
    @NonNull
    private final Map<String, FolderPrefKeys> prefKeysByAccount = new HashMap<>();

    /**
     * Set when a revert is asked for before the folders have loaded, so onLoadFinished can apply
     * it afterwards.
     */
    private boolean markedChanged;
    private FolderListAdapter adapter;
    /**
     * MarkChangedAction until the folders load, ApplyAction afterwards; revertToReserved only runs
     * whichever one is current.
     */
    private Action folderAction;

    /**
     * The ids of the account's folders the user switched off in this screen: pushes of new mail in
     * them are filtered out. Empty until the user unchecks a folder. The push settings send this
     * set to the push server.
     */
    @NonNull
    public static Set<String> getPushFilterFolderIds(Context context, String login) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An account that has never been saved yields an empty set, meaning no folder is filtered.
        Set<String> stored = preferences.getStringSet(new FolderPrefKeys(login).getKey(), Collections.<String>emptySet());
        // A copy: the set a SharedPreferences hands out must not be changed.
        return new HashSet<>(stored);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so revertToReserved always finds a non-null action, even
        // if it is reached during the parent's setup.
        folderAction = new MarkChangedAction();
        super.onCreate(savedInstanceState);
        // The switch stays disabled until onLoadFinished, because the hooks it drives read the
        // folder maps, which are empty until then.
        findSwitch().setEnabled(false);
        readNetworks();
        setupHeader();
    }

    private void setupHeader() {
        // onCreateLoader supplies the folder loader; its result arrives in onLoadFinished.
        getLoaderManager().initLoader(LOAD_ID, null, this);
    }

    /**
     * Rebuilds all three maps from scratch: every current account gets an empty entry first, then
     * each folder is filed under its account name.
     */
    private void fillFolders(@NonNull List<MailBoxFolder> folders) {

        foldersByAccount.clear();
        prefKeysByAccount.clear();
        enabledFolderIds.clear();

        for (MailboxProfile profile : CommonDataManager.from(getApplicationContext()).getAccounts()) {
            foldersByAccount.put(profile.getLogin(), new LinkedHashMap<MailBoxFolder, String>());
            enabledFolderIds.put(profile.getLogin(), new ArrayList<String>());
            prefKeysByAccount.put(profile.getLogin(), new FolderPrefKeys(profile.getLogin()));
        }

        for (MailBoxFolder folder : folders) {
            Map<MailBoxFolder, String> folderItemMap = foldersByAccount.get(folder.getAccountName());

            // A folder whose account is not among the current accounts has no map and is dropped.
            if (folderItemMap != null) {
                folderItemMap.put(folder, folder.getId().toString());
            }
        }
    }

    /**
     * Builds one list section per account, titled with the login, in the order of
     * foldersByAccount; this order is what the index-based hooks below depend on.
     */
    private void readIntentExtras() {
        for (String account : foldersByAccount.keySet()) {
            List<String> checkedIds = enabledFolderIds.get(account);
            List<PushFilter> folders = buildFolderItems(account);
            PushFilterAdapter adapter = new PushFilterAdapter(FoldersPushFilterActivity.this, folders, checkedIds);
            CommonDataManager dataManager = CommonDataManager.from(getApplicationContext());
            // Folders of an account without the NOTIFICATIONS feature are shown but cannot be
            // toggled.
            adapter.setItemsEnabled(dataManager.isFeatureSupported(account, MailFeature.NOTIFICATIONS));
            SectionedAdapter.AdapterSection section = new SectionedAdapter.AdapterSection(account, adapter, true);
            this.adapter.addAdapter(section);
        }
        setListAdapter(adapter);
    }

    private void readNetworks() {
        adapter = new FolderListAdapter(getApplicationContext());
    }

    /**
     * Wraps each folder of the account in a FolderItem whose key is the folder id string, keeping
     * the account's folder order.
     */
    private List<PushFilter> buildFolderItems(String account) {
        List<PushFilter> folders = new ArrayList<>();

        for (Map.Entry<MailBoxFolder, String> folderItemEntry : foldersByAccount.get(account).entrySet()) {
            folders.add(new FolderItem(folderItemEntry.getKey(), folderItemEntry.getValue()));
        }

        return folders;
    }

    /**
     * Returns true as soon as one account's stored set lacks at least one of that account's folder
     * ids; with no accounts it returns false. Example: folders "0","1" and stored {"1"} give true,
     * while stored {"0","1"} gives false for that account.
     */
    @Override
    boolean hasCheckedItems() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FoldersPushFilterActivity.this);
        boolean hasUnchecked = false;

        for (Map.Entry<String, FolderPrefKeys> prefKeysEntry : prefKeysByAccount.entrySet()) {
            String account = prefKeysEntry.getKey();
            Set<String> enabledFolderIds = preferences.getStringSet(prefKeysEntry.getValue().getKey(), Collections.<String>emptySet());

            if (!enabledFolderIds.containsAll(foldersByAccount.get(account).values())) {
                hasUnchecked = true;
                break;
            }
        }

        return hasUnchecked;
    }

    /**
     * Stores, per account, every folder id not in its list. Example: folders "0","1","2" and list
     * ["0","2"] store {"1"}.
     */
    @Override
    protected void saveChecked() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FoldersPushFilterActivity.this);

        for (Map.Entry<String, List<String>> entry : enabledFolderIds.entrySet()) {
            String account = entry.getKey();
            List<String> ids = entry.getValue();
            String prefKey = prefKeysByAccount.get(account).getKey();
            Set<String> folderIds = new HashSet<>(foldersByAccount.get(account).values());

            folderIds.removeAll(ids);
            preferences.edit().putStringSet(prefKey, folderIds).apply();
        }
    }

    /**
     * Copies each account's current stored set to its reserved key, so ApplyAction can later
     * restore it.
     */
    @Override
    protected void backupChecked() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FoldersPushFilterActivity.this);

        for (Map.Entry<String, FolderPrefKeys> entry : prefKeysByAccount.entrySet()) {
            String prefKey = entry.getValue().getKey();
            String reservedPrefKey = entry.getValue().getReservedKey();
            Set<String> enabledFolderIds = preferences.getStringSet(prefKey, Collections.<String>emptySet());

            preferences.edit().putStringSet(reservedPrefKey, enabledFolderIds).apply();
        }
    }

    @Override
    protected void revertToReserved() {
        folderAction.execute();
    }

    /**
     * True if any section adapter reports changes; the loop assumes one section per account, added
     * in readIntentExtras.
     */
    @Override
    protected boolean hasAnyItems() {
        boolean hasAnyItems = false;

        for (int i = 0; i < foldersByAccount.keySet().size(); i++) {
            PushFilterAdapter adapter = (PushFilterAdapter) this.adapter.getAdapter(i);

            if (adapter.hasChanges()) {
                hasAnyItems = true;
                break;
            }
        }

        return hasAnyItems;
    }

    @Override
    protected void setAllChecked(boolean allChecked) {
        for (int i = 0; i < foldersByAccount.keySet().size(); i++) {
            PushFilterAdapter adapter = (PushFilterAdapter) this.adapter.getAdapter(i);
            adapter.setChanged(allChecked);
        }
    }

    @Override
    protected void clearSelection() {
        for (int i = 0; i < foldersByAccount.keySet().size(); i++) {
            PushFilterAdapter adapter = (PushFilterAdapter) this.adapter.getAdapter(i);
            adapter.getSelectedKeys().clear();
        }
    }

    @Override
    protected void setListEnabled(boolean enabled) {
        for (int i = 0; i < foldersByAccount.keySet().size(); i++) {
            PushFilterAdapter adapter = (PushFilterAdapter) this.adapter.getAdapter(i);
            CommonDataManager dataManager = CommonDataManager.from(getApplicationContext());
            // Index i selects both section i and account i of getAccounts(), which matches only
            // while the accounts keep the order fillFolders used.
            adapter.setItemsEnabled(dataManager.isFeatureSupported(dataManager.getAccounts().get(i).getLogin(), MailFeature.NOTIFICATIONS) && enabled);
        }
    }

    @Override
    protected void resetAdapter() {
        for (int i = 0; i < foldersByAccount.keySet().size(); i++) {
            PushFilterAdapter adapter = (PushFilterAdapter) this.adapter.getAdapter(i);
            adapter.selectDefaults();
        }
    }

    @Override
    public Loader<List<MailBoxFolder>> onCreateLoader(int id, Bundle args) {
        return new GetFoldersLoader(getApplicationContext());
    }

    /**
     * The order matters: the maps must be filled before restoreState reads them, and the lists
     * must be restored before readIntentExtras hands them to the adapters.
     */
    @Override
    public void onLoadFinished(Loader<List<MailBoxFolder>> loader, List<MailBoxFolder> data) {
        findSwitch().setEnabled(true);
        fillFolders(data);
        restoreState();
        readIntentExtras();
        setListVisible(readStoredValue());
        // From now on revertToReserved applies at once; a revert recorded earlier is replayed
        // immediately below.
        folderAction = new ApplyAction();

        if (markedChanged) {
            folderAction.execute();
        }

        // The loader is destroyed after its first result, so the folder list is built only once
        // per screen.
        getLoaderManager().destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<List<MailBoxFolder>> loader) {

    }

    /**
     * Each account's list becomes all of its folder ids minus its stored set. Example: folders
     * "0","1","2" with stored {"2"} give ["0","1"].
     */
    private void restoreState() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        for (MailboxProfile profile : CommonDataManager.from(getApplicationContext()).getAccounts()) {
            List<String> accountFolderIds = enabledFolderIds.get(profile.getLogin());
            Set<String> disabledFolders = preferences.getStringSet(prefKeysByAccount.get(profile.getLogin()).getKey(), Collections.<String>emptySet());

            accountFolderIds.addAll(foldersByAccount.get(profile.getLogin()).values());
            accountFolderIds.removeAll(disabledFolders);
        }
    }

    private interface Action {
        void execute();
    }

    /**
     * Adapts a MailBoxFolder to a PushFilter row: the title comes from the folder, and the key is
     * the id string stored in the preferences.
     */
    private static class FolderItem implements PushFilter {

        private final MailBoxFolder folder;
        private final String folderId;

        private FolderItem(MailBoxFolder folder, String folderId) {
            this.folder = folder;
            this.folderId = folderId;
        }

        @Override
        public String getTitle(Context context) {
            return folder.getName(context);
        }

        @Override
        public String getKey() {
            return folderId;
        }

        @Override
        public boolean isPreselected() {
            // Only the folder whose id is 0 is preselected.
            return folder.getId() == 0;
        }
    }

    private static class FolderListAdapter extends SectionedAdapter {

        public FolderListAdapter(Context context) {
            super(context);
        }

        @Override
        protected View createHeaderView(String name, int position, View convertView, ViewGroup parent) {
            // The header view is reused when one is offered and inflated only when convertView is
            // null; either way its title becomes the section name.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.folder_push_preference_header, parent, false);
            }

            ((TextView) convertView.findViewById(R.id.title)).setText(name);
            return convertView;
        }
    }

    /**
     * Reads the same key as getPushFilterFolderIds, but returns the set exactly as
     * SharedPreferences hands it out, with no copy, so callers must not change it.
     */
    public static Set<String> getSavedFolderSet(Context context, String account) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = new FolderPrefKeys(account).getKey();
        return prefs.getStringSet(key, Collections.<String>emptySet());
    }

    /**
     * Restores every account's reserved set into its current key, refills the in-memory list with
     * it, then recomputes the switch from hasCheckedItems and stores the result under the screen
     * key.
     */
    private class ApplyAction implements Action {

        @Override
        public void execute() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FoldersPushFilterActivity.this);

            for (String account : prefKeysByAccount.keySet()) {
                String prefKey = prefKeysByAccount.get(account).getKey();
                Set<String> disabledFolders = preferences.getStringSet(prefKeysByAccount.get(account).getReservedKey(), Collections.<String>emptySet());
                preferences.edit().putStringSet(prefKey, disabledFolders).apply();
                enabledFolderIds.get(account).clear();
                enabledFolderIds.get(account).addAll(disabledFolders);
            }
            boolean switchState = hasCheckedItems();
            preferences.edit().putBoolean(getKey(), switchState).apply();
            setSwitchChecked(switchState);
        }
    }

    /**
     * Only records the request; onLoadFinished runs ApplyAction later if this flag is set.
     */
    private class MarkChangedAction implements Action {

        @Override
        public void execute() {
            markedChanged = true;
        }
    }

    /**
     * Builds the per-account preference keys. Example: login "x" gives
     * "push_filtration_folder_set_x" and "push_filtration_folder_set_x_reserved".
     */
    public static class FolderPrefKeys {
        private final String key;
        private final String reservedKey;

        public FolderPrefKeys(String account) {
            this.key = "push_filtration_folder_set_" + account;
            this.reservedKey = "push_filtration_folder_set_" + account + "_reserved";
        }

        public String getKey() {
            return key;
        }

        public String getReservedKey() {
            return reservedKey;
        }
    }
}
