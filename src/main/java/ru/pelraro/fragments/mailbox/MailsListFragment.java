/*
 * Shows the message list for the current mail folder and picks its message controller from the
 * folder type, the filter chosen in a toolbar spinner and the threads setting. The folder id,
 * filter index, filter folder and controller class name are saved in the instance state. They are
 * read back in onCreate and onCreateView, and if the saved controller class differs from the
 * current one, detachAndClear is called. A data-manager observer recounts unread counters. A
 * mailbox context change, or a preference change whose key equals the account login, stops
 * refresh, rebuilds the controller and reloads banners. Quick actions, search, new mail and
 * pull-to-refresh log analytics events while the fragment is added, and the edit-mode avatar
 * tutorial is shown or updated after each list layout.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import gmail.google.mail.app.R;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.MailList;
import ru.pelraro.fragments.adapter.MailListFiltersAdapter;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.fragments.view.EditModeTutorialView;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.mailbox.CountsListener;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.folders.OrdinaryFolderController;
import ru.pelraro.mailbox.content.folders.ThreadsController;
import ru.pelraro.mailbox.content.folders.VirtualFolderController;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.ui.AvatarsTutorialListener;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.Reloadable;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.ToolbarHeightProvider;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ShowNotificationTask;

@LogConfig(logLevel = Level.V, logTag = "MailsFragment")
public class MailsListFragment extends BaseAdvertisingFragment {

	/**
	 * Starts true and is false only between onResume and onPause; showAvatarsTutorial returns
	 * early while it is true.
	 */
	private boolean paused = true;

	/**
	 * Cached copy of the "tutorial_edit_menu_key" preference; detachDecoration re-reads it only
	 * while this is true, so once false it stays false for the fragment's life.
	 */
	private boolean editMenuTutorialPending = true;

	/**
	 * Taken from the host activity in onAttach and cleared in onDetach; showAvatarsTutorial uses
	 * it without a null check, so it must run while attached.
	 */
	private AvatarsTutorialListener avatarsTutorialListener;

	/**
	 * Used unchecked in onResume, so the host activity has to implement Reloadable.
	 */
	private Reloadable lifecycleListener;

	/**
	 * Created lazily by getFiltersAdapter and reused. It is nulled by onFolderLoaded for folders
	 * without filter support and by onContextChanged, so the next getFiltersAdapter call builds a
	 * new one.
	 */
	private MailListFiltersAdapter filtersAdapter;

	/**
	 * Watches account, folder, message and thread content types; any change only triggers
	 * updateCounters, not a list reload.
	 */
	private ResourceObserver resourceObserver = new MailResourceObserver(
			"vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.accounts",
			"vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.folder",
			"vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.mail_message",
			"vnd.android.cursor.item/vnd.gmail.google.mail.app.content.mail_message",
			"vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.mail_thread_representation",
			"vnd.android.cursor.item/vnd.gmail.google.mail.app.content.mail_thread_representation");

	/**
	 * Runs showAvatarsTutorial after each layout pass of the MailList.
	 */
	private MailList.LayoutListener listListener = new TutorialListener();

	/**
	 * Reads whether avatars are shown from "prefs_key_appearance_avatar", falling back to the
	 * resource default; the avatar tutorial is skipped when this is false.
	 */
	private boolean attachDecoration() {
		boolean defaultValue = getResources().getBoolean(R.bool.prefs_appearance_avatar_default_value);
		return PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean("prefs_key_appearance_avatar", defaultValue);
	}

	/**
	 * Returns whether the edit menu tutorial is still pending. The preference defaults to true, so
	 * a fresh install shows the tutorial; after setEditMenuTutorialShown(false) the cached field
	 * stays false without further preference reads.
	 */
	private boolean detachDecoration() {
		if (editMenuTutorialPending) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			editMenuTutorialPending = prefs.getBoolean("tutorial_edit_menu_key", true);
		}
		return editMenuTutorialPending;
	}

	/**
	 * Written asynchronously with apply; passing false is what marks the tutorial as done, because
	 * detachDecoration treats true as pending.
	 */
	private void setEditMenuTutorialShown(boolean state) {
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("tutorial_edit_menu_key", state).apply();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both interfaces are obtained from the attached activity; the fragment relies on them
		// only between attach and detach.
		avatarsTutorialListener = FileSizeFormatter.cast(activity, AvatarsTutorialListener.class);
		lifecycleListener = FileSizeFormatter.cast(activity, Reloadable.class);
	}


	@Override
	public void onDetach() {
		super.onDetach();
		avatarsTutorialListener = null;
		lifecycleListener = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences are initialized only on a fresh start, not when the fragment is recreated
		// from saved state.
		if(savedInstanceState == null){
			BaseSettingsActivity.initPreferences(getActivity());
			BaseSettingsActivity.setPreferencesInitialized(getActivity(), true);
		}
		// The folder id is restored only when no folder is loaded. On recreation the saved id
		// wins; otherwise the arguments are used. getLong returns 0 when the key is missing.
		if (getCurrentFolder() == null) {
			if (savedInstanceState != null) {
				long mainFolderId = savedInstanceState.getLong("extra_folder_id");
				getDataManager2().setFolderId(mainFolderId);
			} else {
				restoreFolderFromArguments();
			}
		}
		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called.
		setHasOptionsMenu(true);
	}

	/**
	 * Sets up the title or filter spinner before the view is built. The folder comes from saved
	 * state, else the data manager's initial folder. The saved filter index is applied after
	 * onFolderLoaded, because that call creates filtersAdapter for folders that support filters.
	 */
	private void restoreFilterState(Bundle savedInstanceState){
		MailBoxFolder mailBoxFolder = null;
		if (savedInstanceState != null) {
			mailBoxFolder = (MailBoxFolder) savedInstanceState.getSerializable("extra_filter_folder");
		}
		if (mailBoxFolder == null) {
			mailBoxFolder = CommonDataManager.from(getActivity()).getInitialFolder(getActivity());
		}
		onFolderLoaded(mailBoxFolder);
		if (savedInstanceState != null && filtersAdapter != null) {
			// Defaults to the first filter when no index was saved.
			int filterIndex = savedInstanceState.getInt("extra_current_filter", 0);
			filtersAdapter.setCurrentFilter(filterIndex);
		}
	}


	@Override
	protected int getLayoutId() {
		return R.layout.mails_list;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Order matters: the filter must be restored before the view and controller exist, since
		// createController reads the current filter. The controller check then compares against
		// the controller for the restored filter.
		restoreFilterState(savedInstanceState);
		View view = super.onCreateView(inflater, container, savedInstanceState);
		restoreControllerConfiguration(savedInstanceState);
		updateRefreshState();
		((MailList) getRecyclerView()).setLayoutListener(listListener);
		return view;
	}

	/**
	 * Compares the saved controller class simple name with the current one. Example: saved
	 * "ThreadsController" while threads are now off gives "OrdinaryFolderController", so the names
	 * differ and detachAndClear drops the old list.
	 */
	private void restoreControllerConfiguration(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey("extra_controller_configuration")) {
			final String previousConfiguration = savedInstanceState.getString("extra_controller_configuration");
			final String currentConfiguration = getController().getClass().getSimpleName();
			if (!currentConfiguration.equals(previousConfiguration)) {
				detachAndClear();
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getController();
		updateRefreshState();
		// The observer, context listener and preference listener registered here are removed in
		// onDestroy, not onDestroyView, so they stay active while the view is gone.
		getDataManager2().registerObserver(resourceObserver);
		getDataManager2().addContextChangedListener(contextChangedListener);
		updateCounters();
		loadBanners();
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.registerOnSharedPreferenceChangeListener(preferenceListener);
	}

	/**
	 * Returns false only when there are no arguments; arguments without the key still set folder
	 * id 0.
	 */
	private boolean restoreFolderFromArguments() {
		Bundle arguments = getArguments();
		if (arguments != null) {
			long folderId = arguments.getLong("extra_folder_id");
			getDataManager2().setFolderId(folderId);
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		// Clears push notifications for the current folder, then retries header loading and asks
		// the host to reload.
		postAccessEvent(new ResetPushNotificationsEvent(this));
		resumeController();
		lifecycleListener.reload();
		((ToolbarHeightProvider) getActivity()).updateToolbar();
	}

	/**
	 * Retries the headers accessor, unlike loadData, which calls onRefresh.
	 */
	private void resumeController() {
		getHeadersAccessor2().onRetry();
	}

	@Override
	protected void invalidateMenu() {
		((SlideStackActivity) getActivity()).setNavigationIcon2(getCounterDrawable());
		super.invalidateMenu();
	}

	@Override
	public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
		super.onRequestResult(requestCode, resultCode, data);
		// The headers adapter may be absent, so results are forwarded only when it exists.
		if (getHeadersAdapter() != null) {
			getHeadersAdapter().dispatchActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Filter state is saved only while a filter adapter is in use. The controller class name
		// is always saved so that restoreControllerConfiguration can detect a change.
		if (filtersAdapter != null) {
			outState.putInt("extra_current_filter", filtersAdapter.getCurrentFilterIndex());
			outState.putSerializable("extra_filter_folder", filtersAdapter.getFolder());
		}
		outState.putString("extra_controller_configuration", getController().getClass().getSimpleName());
	}

	/**
	 * Chooses the controller in priority order. A virtual folder always gets a search over that
	 * folder with mail decoration. Otherwise, a filter other than ALL gets a search from the
	 * filter's factory and its empty-text message. Otherwise, threads (if enabled both globally
	 * and for the folder) give ThreadsController; else OrdinaryFolderController is used. Example:
	 * a threads-enabled normal folder gives ThreadsController under ALL but
	 * VirtualFolderController under any other filter.
	 */
	@Override
	protected BaseMessagesController<?, ?> createController() {
		MailBoxFolder folder = getCurrentFolder2();
		BaseMessagesController controller;
		// Because getFiltersAdapter creates the adapter when missing, filtersAdapter is non-null
		// after every controller creation, even for folders onFolderLoaded treated as having no
		// filter support.
		final MailListFiltersAdapter filtersAdapter = getFiltersAdapter(folder);
		Filter currentFilter = filtersAdapter.getCurrentFilter();
		if (MailBoxFolder.isVirtual(folder)) {
			MailsListDecoration decoration = MailsListDecoration.forMails();
			controller = createVirtualFolderController(MailboxSearch.createSearchForVirtualFolder(folder.getId()), decoration);
		} else if (currentFilter != Filter.ALL) {
			controller = createVirtualFolderController(currentFilter.getSearchFactory().createSearch(folder), MailsListDecoration.forMessage(currentFilter.getEmptyTextResId()));
		} else if (isThreadEnabledFor(folder.getId())) {
			controller = new ThreadsController(this, getSwipeRefreshLayout(), this, new HeadersRefreshCallback<>(), new ThreadListEditModeController(this), folder);
		} else {
			controller = new OrdinaryFolderController(getActivity(), this,
					getSwipeRefreshLayout(), this, new HeadersRefreshCallback<>(),
					new MessageListEditModeController(this), folder, getActivity());
		}
		// Each new controller's adapter gets this fragment's click handling, and the headers
		// adapter is rewired to banner listeners.
		controller.getMailsAdapter().setMailActions(getClickListenerFactory());
		controller.getMailsAdapter().setClickCallback(this);
		getHeadersAdapter().notifySelection((BannerClickListenerFactory)this);
		getHeadersAdapter().notifyData(new BannerActionListener());
		return controller;
	}

	/**
	 * Threads need both the global setting and the folder's own allowance.
	 */
	private boolean isThreadEnabledFor(long folderId) {
		return SettingsActivity.isThreadsEnabled(getActivity()) && MailBoxFolder.isThreadEnabled(folderId);
	}

	@Override
	protected void detachController(BaseMessagesController controller) {
		super.detachController(controller);
		// After the base detach, the toolbar host is refreshed through getAdsManager2.
		getAdsManager2();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Undoes the registrations made in onViewCreated, before the base class is destroyed.
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.unregisterOnSharedPreferenceChangeListener(preferenceListener);

		getDataManager2().unregisterObserver(resourceObserver);
		getDataManager2().removeContextChangedListener(contextChangedListener);
		super.onDestroy();
	}

	/**
	 * Besides the base reset, refreshes the headers adapter and redraws every list row.
	 */
	@Override
	protected void resetAdsState() {
		super.resetAdsState();
		getHeadersAdapter().notifyRefresh();
		getAdapter3().notifyDataSetChanged();
	}

	@Override
	protected Advertising.Location getLocation() {
		return Advertising.Location.FOLDER;
	}

	/**
	 * Every virtual controller gets a fresh refresh callback and a message-level edit-mode
	 * controller, even for folders that could use threads.
	 */
	private VirtualFolderController createVirtualFolderController(MailboxSearch search, MailsListDecoration decoration) {
		HeadersRefreshCallback headersCallback = new HeadersRefreshCallback<>();
		return new VirtualFolderController(this, getSwipeRefreshLayout(), headersCallback, this, decoration, search, new MessageListEditModeController(this));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// R.menu.mails is added only when the list is not in edit mode.
		if(!isEditMode()) {
			inflater.inflate(R.menu.mails, menu);
		}
	}

	/**
	 * Never returns null. When no folder is loaded, it builds a placeholder holding only the data
	 * manager's current folder id and zero unread, so createController and releaseController still
	 * get an id.
	 */
	private MailBoxFolder getCurrentFolder2() {
		MailBoxFolder folder = getCurrentFolder();
		if (folder == null) {
			folder = new MailBoxFolder();
			folder.setId(getDataManager2().getCurrentFolderId());
			folder.setUnreadCount(0);
		}
		return folder;
	}

	@Override
	public void loadData() {
		getHeadersAccessor2().onRefresh();
	}

	@Override
	public String buildTitle(int maxCount, int selectedCount) {
		// maxCount is not used; the title depends only on the selected count as formatted by the
		// controller.
		return getController().buildEditModeTitle(selectedCount);
	}

	@Override
	protected void onFolderLoaded(MailBoxFolder folder) {
		// Folders that support filters get an empty title and the filter spinner. Others drop
		// filtersAdapter and show the folder name instead. The action bar from getSupportActionBar
		// is used without a null check.
		if(MailBoxFolder.supportFilter(folder)) {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setTitle("");
			attachFilterSpinner(actionBar, getFiltersAdapter(folder));
		} else {
			filtersAdapter = null;
			setActionBarTitle(folder.getName(getActivity()));
		}
	}

	private void attachFilterSpinner(ActionBar actionBar, MailListFiltersAdapter filtersAdapter) {
		View customView = actionBar.getCustomView();
		// Reuses an existing custom view that already holds a spinner; otherwise it inflates and
		// installs a new one.
		if(customView == null || customView.findViewById(R.id.spinner) == null) {
			createFilterSpinner(actionBar, filtersAdapter);
		} else {
			bindFilterSpinner(customView, filtersAdapter);
		}
	}

	private void bindFilterSpinner(View spinnerLayout, MailListFiltersAdapter filtersAdapter) {
		Spinner spinner = (Spinner) spinnerLayout.findViewById(R.id.spinner);
		// Only re-binds when a different adapter instance is attached, so the same adapter is not
		// set twice.
		if(spinner.getAdapter() == null || spinner.getAdapter() != filtersAdapter) {
			spinner.setAdapter(filtersAdapter);
		}
	}

	@SuppressLint("NewApi")
	private void createFilterSpinner(ActionBar actionBar, MailListFiltersAdapter filtersAdapter) {
		View spinnerLayout = LayoutInflater.from(getActivity()).inflate(R.layout.toolbar_spinner_custom_view, null);
		Spinner spinner = (Spinner) spinnerLayout.findViewById(R.id.spinner);
		// setDropDownWidth exists from Jelly Bean on, which is why the method suppresses the
		// NewApi lint check.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			spinner.setDropDownWidth(filtersAdapter.getDropDownWidth());
		}
		spinner.setAdapter(filtersAdapter);
		// The stored index is selected before the listener is attached. selectFilter also ignores
		// a position equal to the current filter, so an initial selection callback does not
		// rebuild the controller.
		spinner.setSelection(filtersAdapter.getCurrentFilterIndex());
		spinner.setOnItemSelectedListener(new FilterSelectionListener());
		actionBar.setCustomView(spinnerLayout, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
		// setDisplayOptions replaces all flags, so only the custom view and home-as-up are shown
		// afterwards.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Analytics
	@Override
	protected void performToggle(Comparable<?> item) {
		super.performToggle(item);
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String , String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Move"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("MessageList_Quick_Action", params);
        }
    }

	@Analytics
	@Override
	protected void performSelect(Comparable<?> item) {
		super.performSelect(item);
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String , String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MoveToBin"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("MessageList_Quick_Action", params);
        }
	}

	@Analytics
	@Override
	protected void performRemove(Comparable<?> item) {
		super.performRemove(item);
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String , String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Delete"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("MessageList_Quick_Action", params);
        }
	}

	@Analytics
	@Override
	protected void performMove(Comparable<?> item) {
		super.performMove(item);
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String , String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MarkNoSpam"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("MessageList_Quick_Action", params);
        }
	}

	@Analytics
	@Override
	protected void performLabel(Comparable<?> item) {
		super.performLabel(item);
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String , String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MarkSpam"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("MessageList_Quick_Action", params);
        }
	}

	@Analytics
	@Override
	public void performShow() {
		super.performShow();
		ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", String.valueOf("Show"));
		params.put("Thread", String.valueOf(isThreadsEnabled()));
		if (!(context instanceof NullContextWrapper)) {
			AnalyticsHolder.getLogger(context).logEvent("MessageList_Quick_Action", params);
		}
	}

    @Override
    @Analytics
    protected void performMark(MarkOperation operation, Comparable<?> item) {
        super.performMark(operation, item);
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        params.put("Action", String.valueOf(operation.getNameForLogger()));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("MessageList_Quick_Action", params);
        }
    }

	/**
	 * Creates the adapter once and afterwards only retargets it with setFolder. The same instance
	 * is kept until onFolderLoaded or onContextChanged nulls it.
	 */
	private MailListFiltersAdapter getFiltersAdapter(MailBoxFolder folder) {
		if(filtersAdapter == null) {
			filtersAdapter = new MailListFiltersAdapter(getActivity(), folder);
		}
		filtersAdapter.setFolder(folder);
		return filtersAdapter;
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		// Posts an event that pauses the headers adapter when a profile is logged in.
		postAccessEvent(new LoginAccessEvent(this));
	}

	@Override
	protected String releaseController() {
		// The statistic name comes from the folder id, using the placeholder folder when none is
		// loaded.
		return MailBoxFolder.getStatisticName(getCurrentFolder2().getId());
	}

	/**
	 * Refreshes the toolbar host; called after each controller detach.
	 */
	public void getAdsManager2(){
		getToolbarHost().refresh();
	}

	@Analytics
	@Override
	protected void reloadContent() {
		// Runs the base reload, then logs "MessageList_Action" with Action "Pull_to_Refresh" while
		// the fragment is added.
		super.reloadContent();
		ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", String.valueOf("Pull_to_Refresh"));
		if (!(context instanceof NullContextWrapper)) {
			AnalyticsHolder.getLogger(context).logEvent("MessageList_Action", params);
		}
	}

	@Override
	public void onItemsCountChanged(int position, int count) {
		super.onItemsCountChanged(position, count);
		// Forwards counts to the host, which must implement CountsListener; skipped when detached.
		if(getActivity() != null) {
			((CountsListener) getActivity()).onItemsCountChanged(position, count);
		}
	}

	public void syncTrackers(boolean force) {

	}

	private void showAvatarsTutorial() {
		// Needs avatars enabled, a resumed fragment and more than two items, because rows 1 and 2
		// after the first visible row supply the points. Example: with 3 items and first visible
		// position 0, rows 1 and 2 are used.
		if (!attachDecoration() || paused || getAdapter3().getItemCount() <= 2) {
			return;
		}
		EditModeTutorialView.AvatarsSize size = BaseSettingsActivity.isLargeAvatars(getActivity())
				? EditModeTutorialView.AvatarsSize.LARGE : EditModeTutorialView.AvatarsSize.SMALL;
		Point firstAvatarLocation = getAvatarPosition(1);
		Point secondAvatarLocation = getAvatarPosition(2);
		if (firstAvatarLocation == null || secondAvatarLocation == null) {
			return;
		}

		EditModeTutorialView.AvatarsParams params = new EditModeTutorialView.AvatarsParams(firstAvatarLocation, secondAvatarLocation, size);
		// The first time, the tutorial is shown and the flag is stored as done; later layouts only
		// pass the new positions to updateEditModeTutorial.
		if (detachDecoration()) {
			avatarsTutorialListener.showEditModeTutorial(params);
			setEditMenuTutorialShown(false);
		} else {
			avatarsTutorialListener.updateEditModeTutorial(params);
		}
	}

	/**
	 * Returns null when no more than avatarIndex children are laid out or when the row at that
	 * offset is not a QuickActionView.
	 */
	private Point getAvatarPosition(int avatarIndex) {
		LinearLayoutManager layoutManager = getLayoutManager();
		if (layoutManager != null && layoutManager.getChildCount() > avatarIndex) {
			int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
			View childView = layoutManager.findViewByPosition(firstVisibleItemPosition + avatarIndex);
			if (childView instanceof QuickActionView) {
				return getAvatarLocation((QuickActionView) childView);
			}
		}
		return null;
	}

	/**
	 * Offset of the row's checkbox view from the list's top-left corner, found by subtracting
	 * window positions. Example: checkbox at (48, 300) and list at (0, 200) gives (48, 100).
	 */
	private Point getAvatarLocation(QuickActionView listItem) {
		View avatarView = listItem.findViewById(R.id.checkbox);

		int[] mailListLocation = new int[2];
		int[] avatarViewLocation = new int[2];

		getRecyclerView().getLocationInWindow(mailListLocation);
		avatarView.getLocationInWindow(avatarViewLocation);

		return new Point(avatarViewLocation[0] - mailListLocation[0],
				avatarViewLocation[1] - mailListLocation[1]);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the two handled actions and defers anything else to the base class.
		switch (item.getItemId()) {
			case R.id.toolbar_action_search:
				openSearch();
				break;
			case R.id.toolbar_action_new:
				openNewMail();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Analytics
	private void openSearch() {
		// Starts search with an empty query and passes the current folder. If that folder is null,
		// the open animation is turned off. It also passes the previous orientation, the search
		// button's left edge and the filter index (0 without a spinner), then logs a "Search"
		// action.
		Intent intent = new Intent(getActivity(), SearchActivity.class);
		intent.putExtra("extra_search_query", (Serializable) new MailboxSearch.Builder().setSearchText("").build());
		MailBoxFolder mailBoxFolder = getCurrentFolder();
		intent.putExtra("use_open_animation", mailBoxFolder != null);
		intent.putExtra("extra_folder", (Serializable) mailBoxFolder);
		intent.putExtra("extra_prev_orientation", ((BaseMailActivity) getActivity()).getOrientation());
		intent.putExtra("extra_search_view_left_offset", clearDecorationCache());
		intent.putExtra("extra_folder_filter_index", filtersAdapter != null ? filtersAdapter.getCurrentFilterIndex() : 0);
		startActivity(intent);
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String , String> params = new LinkedHashMap<>();
        params.put("Action",String.valueOf("Search"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("MessageList_Action", params);
        }
	}

	@Analytics
	private void openNewMail() {
		// Opens the compose screen, then logs a "New" action while the fragment is added.
		startActivity(WriteActivity.createActionIntent(getString(R.string.action_new_mail)).
				addCategory(Intent.CATEGORY_DEFAULT));
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String , String> params = new LinkedHashMap<>();
        params.put("Action",String.valueOf("New"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("MessageList_Action", params);
        }
	}

	/**
	 * Returns the left x of the toolbar search button's visible rectangle in global coordinates;
	 * the toolbar and button must exist in the activity or this throws NullPointerException.
	 */
	public int clearDecorationCache() {
		View fragmentToolbar = getActivity().findViewById(R.id.toolbar);
		View button = fragmentToolbar.findViewById(R.id.toolbar_action_search);
		Rect buttonRect = new Rect();
		button.getGlobalVisibleRect(buttonRect);
		return buttonRect.left;
	}

	/**
	 * On a mailbox context change, stops refresh, resets ads, clears the activity's access state
	 * and drops the list and filter adapter. It then rebuilds the controller, updates counters,
	 * clears push notifications for the new context and reloads banners. Nulling filtersAdapter
	 * first makes the next getFiltersAdapter call create a new one.
	 */
	private final DataManager.ContextChangedListener contextChangedListener = new DataManager.ContextChangedListener() {
		@Override
		public void onContextChanged(MailboxContext mailboxContext) {
			getController().stopRefresh();
			resetAdsState();
			((BaseMailActivity) getActivity()).clearAccessState();
			detachAndClear();
			filtersAdapter = null;
			resetController();
			updateCounters();
			clearPushNotification(mailboxContext);
			loadBanners();
		}
	};


	/**
	 * Acts only when the changed key equals the current account login and the fragment is
	 * attached. It then runs the same teardown as a context change, but keeps filtersAdapter and
	 * leaves counters and push notifications alone.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new ThreadPreferenceActivity.ThreadPreferenceChangeListener() {

		@Override
		protected void onThreadPreferenceChanged(String prefKey) {
			if (!isAccountLoginChanged(prefKey)) {
				return;
			}
			if (getActivity() != null) {
				getController().stopRefresh();
				resetAdsState();
				detachAndClear();
				resetController();
				loadBanners();
			}
		}

		// False for an empty or null key and when no profile exists, since equals(null) is false.
		private boolean isAccountLoginChanged(String prefKey) {
			MailboxProfile mailboxProfile = getDataManager2().getMailboxContext().getProfile();
			String accountLogin = mailboxProfile == null ? null : mailboxProfile.getLogin();
			return !TextUtils.isEmpty(prefKey) && prefKey.equals(accountLogin);
		}

	};

	/**
	 * Posted on pause. It pauses the headers adapter only when a profile exists, then completes
	 * the event in either case.
	 */
	private static final class LoginAccessEvent extends FragmentAccessEvent<MailsAbstractFragment> {

		private static final long serialVersionUID = 2311850457046629062L;

		protected LoginAccessEvent(MailsAbstractFragment fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			if (getDataManagerOrThrow().getMailboxContext().getProfile() != null) {
				getFragmentOrThrow().getHeadersAdapter().pause();
			}
			onEventComplete();
		}
	}

	/**
	 * Any change to the watched content types only refreshes counters.
	 */
	private class MailResourceObserver extends ResourceObserver {
		public MailResourceObserver(String... contentTypes) {
			super(contentTypes);
		}

		@Override
		public void onChanged() {
			updateCounters();
		}
	}

	/**
	 * Once headers finish refreshing, the previous selection is restored.
	 */
	private class HeadersRefreshCallback<T extends MailItem<?>> extends RefreshCallback<T> {

		@Override
		public void onRefreshHeadersComplete() {
			super.onRefreshHeadersComplete();
			restoreSelection();
		}
	}

	/**
	 * Handles both spinner selection and action-bar navigation callbacks through selectFilter.
	 */
	private class FilterSelectionListener implements ActionBar.OnNavigationListener, AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			selectFilter(position);
		}

		/**
		 * Rebuilds the controller only when the chosen filter differs from the current one. The
		 * index is stored first, so createController reads the new filter.
		 */
		public void selectFilter(final int position) {
			Filter filter = filtersAdapter.getFilter(position);
			if (!filtersAdapter.getCurrentFilter().equals(filter)) {
				filtersAdapter.setCurrentFilter(position);
				detachAndClear();
				resetController();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			//do nothing
		}

		@Override
		public boolean onNavigationItemSelected(int i, long id) {
			selectFilter(i);
			return true;
		}

	}

	/**
	 * Limits push clearing to the mailbox context's current folder id.
	 */
	private static class ResetPushNotificationsEvent extends MailsAbstractFragment.BaseResetPushNotificationsEvent<MailsListFragment> {

		private static final long serialVersionUID = -8885928548075568948L;

		protected ResetPushNotificationsEvent(MailsListFragment fragment) {
			super(fragment);
		}

		@Override
		protected void appendClearPushParams(ShowNotificationTask.ClearNotificationConfig.Builder builder, CommonDataManager dataManageror , MailsListFragment fragment) {
			builder.setFolderId(dataManageror.getMailboxContext().getFolderId());
		}
	}

	/**
	 * Pairs an activity with a permission and delegates the should-request check and the request
	 * to that permission.
	 */
	public static class PermissionRequester {

		private final Activity activity;
		private final Permission permission;

		public PermissionRequester(Activity activity, Permission permission) {
			this.activity = activity;
			this.permission = permission;
		}

		public boolean shouldRequestPermission() {
			return permission.shouldBeRequested(activity);
		}

		public void requestPermission(int requestCode) {
			permission.request(activity, RequestCode.GET_PERMISSIONS_FOR_ACTIVITY);
		}
	}

	/**
	 * Ties list layout completion to the avatar tutorial.
	 */
	private class TutorialListener implements MailList.LayoutListener {

		@Override
		public void onLayoutCompleted() {
			showAvatarsTutorial();
		}
	}
}
