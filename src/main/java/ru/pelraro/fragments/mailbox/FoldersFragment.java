/*
 * Shows the mailbox navigation list: one ListView fed by a SectionedFolderAdapter that stacks
 * three sections in order, the mail folders, an account menu with a single quit entry, and a promo
 * section backed by FolderListAdapter2. Folders arrive asynchronously by posting a
 * LoadFoldersEvent. Promo sections come from a cursor loader, which is started only when ads are
 * enabled and only through the callable registered for ConnectionQuality.GOOD. Clicks are
 * dispatched by the runtime type of the tapped item, and the tracking methods log analytics only
 * while the fragment is attached. The host activity supplies FolderListener and Reloadable, which
 * are looked up in onAttach and cleared in onDetach.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.network.connectionclass.ConnectionQuality;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.pelraro.ConnectionClassSelector;
import ru.pelraro.MailApplication;
import ru.pelraro.adman.AdmanService;
import ru.pelraro.adman.BaseAdmanService;
import ru.pelraro.adman.cache.DatabaseHelper;
import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.ctrl.dialogs.CleanFolderConfirmDialog;
import ru.pelraro.ctrl.dialogs.ExitDialog;
import ru.pelraro.fragments.adapter.FolderListAdapter2;
import ru.pelraro.fragments.adapter.MailFoldersAdapter2.FolderChangeListener;
import ru.pelraro.fragments.adapter.FolderListAdapter;
import ru.pelraro.fragments.adapter.MailFoldersAdapter;
import ru.pelraro.fragments.adapter.MailFoldersAdapter.FolderCleanListener;
import ru.pelraro.fragments.adapter.SectionedAdapter.AdapterSection;
import ru.pelraro.fragments.adapter.SectionedFolderAdapter;
import ru.pelraro.fragments.adapter.SectionedFolderAdapter.FolderSectionItem;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.utils.LifecycleRequests;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager.ContextChangedListener;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.AllAppsPromoActivity;
import ru.pelraro.ui.ClearTaskActivity;
import ru.pelraro.ui.FolderListener;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.Reloadable;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "FoldersFragment", logLevel = Level.D)
public class FoldersFragment extends AccessFragment implements LoaderCallbacks, OnItemClickListener, FolderCleanListener, FolderChangeListener {

    /**
     * Tag used when adding either clean-folder confirmation dialog, the spam one and the bin one
     * alike.
     */
    private static final String SPAM_DIALOG_TAG = "CleanConfirmDialog";

    /**
     * Host callback told which folder was picked. It is null outside onAttach to onDetach, and
     * onFolderClick dereferences it without a check, so folder clicks rely on the fragment being
     * attached.
     */
    private FolderListener mFolderSelectedListener;
    /**
     * Host callback whose reload is called each time new promo sections arrive from the loader.
     */
    private Reloadable mContentsObserver;
    private TextView mCurrentAccountLogin;
    /**
     * Promo adapter holding Section and Banner rows. It is created in onCreate, so it already
     * exists when the view builds its promo section and when loader results arrive.
     */
    private FolderListAdapter2 adapter;
    /**
     * Folders section adapter. It stays null until onCreateView runs, which is why
     * refreshFolderAdapter and onDestroyView check it.
     */
    protected MailFoldersAdapter folderAdapter;
    protected ListView folderList;
    private CommonDataManager dataManager;

    /**
     * Re-reads the login and refreshes the folders whenever the data manager switches mailbox
     * context. It is registered in onViewCreated and removed in onDestroyView, so it only runs
     * while the views it writes to exist.
     */
    private final ContextChangedListener contextListener = new ContextChangedListener() {
        @Override
        public void onContextChanged(MailboxContext mailboxContext) {
            updateAccountLogin();
            refreshFolderAdapter();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both host interfaces are resolved from the activity through FileSizeFormatter.find and
        // are used later without null checks.
        mFolderSelectedListener = FileSizeFormatter.find(activity, FolderListener.class);
        mContentsObserver = FileSizeFormatter.find(activity, Reloadable.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host references so a detached fragment keeps no reference to the old activity.
        mFolderSelectedListener = null;
        mContentsObserver = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = CommonDataManager.from(getActivity());
        adapter = new FolderListAdapter2(getActivity());
        // Seeds the promo adapter with the sections AdmanService already returns. setAdSections
        // replaces them once the loader delivers a cursor.
        adapter.setSections(AdmanService.getSections(getActivity()));
        loadBanners();
    }

    /**
     * Starts the promo loader only when ads are enabled in settings. The selector is given
     * initLoaderTask for ConnectionQuality.GOOD only, so no other quality level is mapped to a
     * task here.
     */
    private void loadBanners() {
        if (BaseSettingsActivity.isAdsEnabled(getContext())) {
            new ConnectionClassSelector.Builder<Void>(getContext())
                    .addCallable(ConnectionQuality.GOOD, initLoaderTask)
                    .build()
                    .select();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_folders, container, false);

        mCurrentAccountLogin = (TextView) view.findViewById(R.id.current_account_login);

        folderList = (ListView) view.findViewById(R.id.folder_list);

        // Turns off the overscroll effect for the folder list.
        folderList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        SectionedFolderAdapter sectionedAdapter = new SectionedFolderAdapter(getActivity());
        folderAdapter = new MailFoldersAdapter(getActivity(), this, this);
        // Requests the folders right away. folderAdapter stays empty until LoadFoldersEvent calls
        // setFolders on it.
        onFoldersChanged();

        // The order in which sections are added is the order on screen: folders first, then the
        // account menu, then promos.
        AdapterSection folderSection = new AdapterSection(folderAdapter);
        sectionedAdapter.addAdapter(folderSection);


        // The account menu holds one entry whose action is exitTask. FoldersMenuAdapter finds that
        // row again by comparing its title with this same quit string.
        AdapterSection menuSection = new AdapterSection(getString(R.string.mapp_mails_account), new FoldersMenuAdapter(getActivity(),
                Arrays.asList(new FolderSectionItem(exitTask, R.drawable.ic_sign_out, getString(R.string.contactlistmenu_quit)))));
        sectionedAdapter.addAdapter(menuSection);

        AdapterSection adManSection = new AdapterSection(adapter);
        sectionedAdapter.addAdapter(adManSection);

        folderList.setAdapter(sectionedAdapter);
        // onItemClick reads items through the view's adapter, so it sees whatever this sectioned
        // adapter returns for a position, including the menu and promo rows.
        folderList.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registers the context listener, then shows the current login and folders once. Both
        // steps run again on every later context change.
        dataManager.addContextChangedListener(contextListener);
        updateAccountLogin();
        refreshFolderAdapter();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Stops the folder adapter's observer together with the view. The null check covers a view
        // that was never fully created.
        if (folderAdapter != null) {
            folderAdapter.unregisterFolderObserver();
        }
        dataManager.removeContextChangedListener(contextListener);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows the current profile's login. With no profile, the text view keeps whatever it already
     * showed.
     */
    private void updateAccountLogin() {
        MailboxProfile mailboxProfile = dataManager.getMailboxContext().getProfile();
        if (mailboxProfile != null) {
            mCurrentAccountLogin.setText(mailboxProfile.getLogin());
        }
    }

    /**
     * Asks the folders adapter to notify its listener. Before onCreateView this does nothing.
     */
    private void refreshFolderAdapter() {
        if (folderAdapter != null) {
            folderAdapter.notifyListener();
        }
    }

    /**
     * Dispatches on the item's runtime type. Menu entries run their action, banners are reported
     * as clicks, a Section opens AllAppsPromoActivity with itself as the "adman_section" extra,
     * and folders go to onFolderClick. Any other item, such as a header row, is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final Object itemAt = adapterView.getItemAtPosition(i);
        if (itemAt instanceof FolderSectionItem) {
            FolderSectionItem item = (FolderSectionItem) itemAt;
            item.action.run();
        } else if (itemAt instanceof Banner) {
            trackBannerClick((Banner) itemAt, i);
        } else if (itemAt instanceof Section) {
            Section item = (Section) itemAt;
            Intent intent = new Intent(getActivity(), AllAppsPromoActivity.class);
            intent.putExtra("adman_section", item);
            startActivity(intent);
        } else if (itemAt instanceof MailBoxFolder) {
            if (folderAdapter != null) {
                // Reads the same position from the view's adapter as itemAt did. The folder is
                // also skipped while folderAdapter is still null.
                MailBoxFolder folder = (MailBoxFolder) adapterView.getAdapter().getItem(i);
                if (folder != null) {
                    onFolderClick(folder);
                }
            }
        }
    }

    /**
     * The click is sent to BaseAdmanService even when the fragment is detached, while the
     * analytics event is logged only while it is attached. The position is the raw index in the
     * whole sectioned list, so a banner in row 12 after the folder and menu rows logs adPosition
     * 12.
     */
    @Analytics
    private void trackBannerClick(Banner banner, int position) {
        ContextWrapper context;
        BaseAdmanService.sendBannerClick(getActivity(), banner);
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }

        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("App_Click"));
        // String.valueOf turns a null title into the text "null" rather than throwing.
        params.put("App_name", String.valueOf(banner.getTitle()));
        params.put("adPosition", String.valueOf(position));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("FolderList_Action", params);
        }
    }

    @Analytics
    public void onFolderClick(MailBoxFolder folder) {
        mFolderSelectedListener.onFolderSelected(folder);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }

        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Folder_Click"));
        // Creating the helper here routes the name mapping and the blocking flag through one
        // class. As written, isTrackingBlocked returns false, so only attachment gates the event.
        StatisticsHelper statisticsHelper = new StatisticsHelper();
        params.put("Folder_name", String.valueOf(statisticsHelper.getStatisticName(folder.getId())));
        boolean folderSkip = statisticsHelper.isTrackingBlocked();
        if (!(context instanceof NullContextWrapper) && !folderSkip) {
            AnalyticsHolder.getLogger(context).logEvent("FolderList_Action", params);
        }
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK is tracked. The result is still passed to the superclass for every code
        // and result.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // CLEAR_BIN and CLEAR_SPAM are the request codes bound to the dialogs in
                // showClearBinDialog and showClearSpamDialog.
                case CLEAR_BIN:
                    trackClearBin();
                    break;
                case CLEAR_SPAM:
                    trackClearSpam();
                    break;
            }
        }
        super.onRequestResult(requestCode, resultCode, data);
    }

    /**
     * Logs ClearBin under FolderList_Action, but only while the fragment is attached.
     */
    @Analytics
    private void trackClearBin() {
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }

        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("ClearBin"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("FolderList_Action", params);
        }
    }

    /**
     * Logs ClearSpam under FolderList_Action, but only while the fragment is attached.
     */
    @Analytics
    private void trackClearSpam() {
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }

        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("ClearSpam"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("FolderList_Action", params);
        }
    }

    /**
     * Only folder ids 950 and 500002 open a confirmation dialog, the spam and bin dialogs
     * respectively. Any other id does nothing. getId is unboxed here, so it must not be null.
     */
    @Override
    public void onCleanClick(MailBoxFolder folder) {
        if (folder.getId().longValue() == 950L) {
            showClearSpamDialog();
        } else if (folder.getId().longValue() == 500002L) {
            showClearBinDialog();
        }
    }

    /**
     * The dialog reports back through onRequestResult with CLEAR_SPAM. commitAllowingStateLoss
     * lets the dialog be added even after the activity saved its state, in which case it may be
     * lost on restore.
     */
    private void showClearSpamDialog() {
        final CleanFolderConfirmDialog dialog = CleanFolderConfirmDialog.newInstance(950L);
        dialog.bindTarget(this, RequestCode.CLEAR_SPAM);
        getFragmentManager().beginTransaction().add(dialog, SPAM_DIALOG_TAG).commitAllowingStateLoss();
    }

    /**
     * Same as the spam dialog but for id 500002, reporting CLEAR_BIN. It is added under the same
     * tag.
     */
    private void showClearBinDialog() {
        final CleanFolderConfirmDialog dialog = CleanFolderConfirmDialog.newInstance(500002L);
        dialog.bindTarget(this, RequestCode.CLEAR_BIN);
        getFragmentManager().beginTransaction().add(dialog, SPAM_DIALOG_TAG).commitAllowingStateLoss();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return ((MailApplication) getActivity().getApplicationContext()).getAdmanDataBaseHelper().getLoader(getActivity());
    }

    /**
     * Menu adapter that marks the quit row's view with the tag_exit_button string, stored under
     * the key R.id.folder_list.
     */
    private class FoldersMenuAdapter extends FolderListAdapter {
        public FoldersMenuAdapter(Context context, List<FolderSectionItem> entries) {
            super(context, entries);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Matches by the localized quit title, the same resource used when the entry is built
            // in onCreateView. A row with any other title gets no tag.
            if (getEntry(position).getTitle().equals(getString(R.string.contactlistmenu_quit))) {
                view.setTag(R.id.folder_list, getString(R.string.tag_exit_button));
            }
            return view;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        setAdSections(loader, (Cursor) o);
    }

    /**
     * Replaces the promo sections with those read from the cursor, redraws the list and asks the
     * host to reload. This dereferences mContentsObserver, so it relies on the fragment being
     * attached.
     */
    public void setAdSections(Loader<Cursor> loader, Cursor cursor) {
        List<Section> sections = DatabaseHelper.readSections(cursor);
        adapter.setSections(sections);
        adapter.notifyDataSetChanged();
        mContentsObserver.reload();
    }

    /**
     * Returns false before onCreate has created the adapter. After that, Section.needShowMainIcon
     * decides from the current sections.
     */
    public boolean hasMainIconAd() {
        return adapter != null && Section.needShowMainIcon(adapter.getSections());
    }

    @Override
    public void onLoaderReset(Loader loader) {
        adapter.setSections(new ArrayList<Section>());
        adapter.notifyDataSetChanged();
    }

    /**
     * Run by ConnectionClassSelector. initLoader with id 0 reuses an existing loader with that id
     * instead of creating a second one, and results go to this fragment's callbacks.
     */
    private final Callable<Void> initLoaderTask = new Callable<Void>() {
        public Void call() throws Exception {
            getLoaderManager().initLoader(0, null, FoldersFragment.this);
            return null;
        }
    };

    @Override
    public void onFoldersChanged() {
        postAccessEvent(new LoadFoldersEvent(this));
    }

    @Analytics
    public void trackMenuOpen() {
        scrollToMainBanner();
        BaseAdmanService.sendMainIconClick(getActivity());
        final ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("MenuOpen_Action", params);
        }
    }

    @Keep
    private String getCurrentFolderName() {
        // The activity must implement AccessibilityErrorDelegate for this cast. A missing folder
        // yields null, which trackFolderListView records as the text "null".
        MailBoxFolder folder = dataManager.getFolder(new AccessCallBackHolder((AccessibilityErrorDelegate) getActivity(), null), dataManager.getCurrentFolderId());
        return folder == null ? null : folder.getName();
    }

    /**
     * Finds the first and last main banners in the whole sectioned list and smooth-scrolls to the
     * last one while keeping the first in view. For example, main banners at rows 9 and 11 give
     * smoothScrollToPosition(11, 9). With no main banner nothing scrolls.
     */
    private void scrollToMainBanner() {
        ListAdapter adapter = folderList.getAdapter();
        int firstMainIndex = -1;
        int lastMainIndex = -1;
        for (int i = 0; i < adapter.getCount(); ++i) {
            Object item = adapter.getItem(i);
            if (item instanceof Banner && ((Banner) item).isMain()) {
                if (firstMainIndex == -1) {
                    firstMainIndex = i;
                }
                lastMainIndex = i;
            }
        }
        if (firstMainIndex != -1) {
            folderList.smoothScrollToPosition(lastMainIndex, firstMainIndex);
        }
    }

    @Analytics
    public void trackFolderListView() {
        adapter.notifyDataSetChanged();
        final ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }

        Map<String, String> params = new LinkedHashMap<>();
        params.put("adEnabled", String.valueOf(isAdEnabled()));
        params.put("CurrentFolder", String.valueOf(getCurrentFolderName()));
        params.put("adQty", String.valueOf(getAdCount()));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("FolderList_View", params);
        }
    }

    private boolean isAdEnabled() {
        return BaseSettingsActivity.isAdsEnabled(getActivity());
    }

    /**
     * Row count of FolderListAdapter2 as its getCount reports it, with no filtering by item type.
     */
    private int getAdCount() {
        return adapter.getCount();
    }

    public void getAccessor() {
        // Clears the banners the promo adapter has recorded as shown.
        adapter.clearShownBanners();
    }

    /**
     * Maps folder ids to the names used in analytics. If isTrackingBlocked returned true,
     * Folder_Click events would be suppressed.
     */
    public static class StatisticsHelper {
        public String getStatisticName(Long folderId) {
            return MailBoxFolder.getStatisticName(folderId);
        }

        public boolean isTrackingBlocked() {
            return false;
        }
    }

    /**
     * Access event that loads every folder through the supplied callback holder and hands the list
     * to the fragment's folderAdapter.
     */
    private static class LoadFoldersEvent extends FragmentAccessEvent<FoldersFragment> {

        private static final long serialVersionUID = 6782936204837316901L;

        protected LoadFoldersEvent(FoldersFragment folderListFragment) {
            super(folderListFragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            final FoldersFragment fragment = getFragmentOrThrow();
            final List<MailBoxFolder> mailBoxFolder = fragment.dataManager.getAllFolders(accessCallBackHolder);
            fragment.folderAdapter.setFolders(mailBoxFolder);
            // Completion is signalled only after the adapter has the folders. An
            // AccessibilityException from getAllFolders skips this call.
            onEventComplete();
        }

        @Override
        public boolean onCancelled() {
            FoldersFragment fragment = getFragment();
            if (fragment != null && fragment.isAdded()) {
                Activity activity = fragment.getActivity();
                Intent intent = new Intent(activity, ClearTaskActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                activity.finish();
                return true;
            }
            return false;
        }
    }

    /**
     * Quit action for the account menu. It shows ExitDialog through
     * LifecycleRequests.runAfterLifecycle, with get() called on the request that create builds.
     */
    private final Runnable exitTask = new Runnable() {
        @Override
        public void run() {
            LifecycleRequests.create(getActivity())
                    .runAfterLifecycle(new Runnable() {
                        @Override
                        public void run() {
                            ExitDialog.newInstance().show(getFragmentManager(), "ExitDialog");
                        }
                    }).get();
        }
    };
}
