/*
 * Hosts a horizontal slide stack whose page 0 is the mail list fragment and page 1 the folders
 * fragment. Both are fetched through the stack's SlideStackAdapter. The activity wires the
 * floating reply menu, the toolbar and a lazily built bar animation controller. It reacts to
 * folder and profile picks, panel collapse, action mode, and the back and menu keys by sliding
 * pages, resetting the folder or swapping the controller. The resumed flag, set in onResume and
 * cleared in onPause, gates reload. A list-view analytics event is logged on both onCreate and
 * onNewIntent.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nobu_games.android.view.web.BaseWebView;

import gmail.google.mail.app.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NoAnalytics;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.adapter.AdapterListeners;
import ru.pelraro.fragments.mailbox.FoldersFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.fragments.mailbox.MailsListFragment;
import ru.pelraro.fragments.mailbox.ReplyMenuFragment;
import ru.pelraro.fragments.mailbox.ReplyMessageMenuFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.fragments.tutorial.EditModeTutorialFragment;
import ru.pelraro.fragments.view.EditModeTutorialView;
import ru.pelraro.fragments.view.MailSlideStackView;
import ru.pelraro.fragments.view.RelativeLayoutPosition;
import ru.pelraro.fragments.view.SlideStackAdapter;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailapp.analytics.MailListUseCase;
import ru.pelraro.mailbox.CountsListener;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SetAccountEvent;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.uikit.actionbar.SlideAnimationController;
import ru.pelraro.uikit.actionbar.ViewAnimationController;
import ru.pelraro.util.AnalyticsManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.view.slide.SlideStackView;
import ru.pelraro.view.slide.SlideStackView;

@LogConfig(logLevel = Level.D, logTag = "SlideStackActivity")
public class SlideStackActivity extends TwoPanelActivity implements BaseWebView.ActionModeListener,
        FolderListener, AvatarsTutorialListener, TutorialHost, ReplyMenuFragment.ReplyMenuListener, CountsListener, DataManager.LogoutLastAccountListener,
        MailboxProfileListener, Reloadable, MailViewProvider, VisibilityListener, MenuKeyListener, DateRangeListener, PanelStateListener {
    /**
     * Built lazily by getAnimationController and rebuilt on each action mode start and finish. The
     * rebuild picks either the action mode bar or the toolbar layout as the animated view.
     */
    private ViewAnimationController actionBarController;
    private ViewAnimationController.VisibilityController visibilityController;
    private SlideStackAdapter pagerAdapter;
    private MailSlideStackView slideStackView;
    /**
     * Stays null when the layout has no floating menu container, so callers that use it check for
     * null first.
     */
    private ReplyMessageMenuFragment replyMenuFragment;
    /**
     * Filled from page 0 on the first setupFragments call and kept afterwards; it receives social
     * request results.
     */
    private MailsListFragment mailFragment;

    /**
     * True only between onResume and onPause; reload does nothing while it is false.
     */
    private boolean resumed = false;

    @Override
    @Analytics
    @UseCaseAnalytics
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slide_stack);
        // Looking the fragment up by tag first reuses the one the fragment manager restored after
        // recreation, instead of adding a second copy under the same tag.
        replyMenuFragment = (ReplyMessageMenuFragment) getSupportFragmentManager().findFragmentByTag("reply_menu_fragment_tag");
        if (replyMenuFragment == null && findViewById(R.id.floating_menu_fragment_container) != null) {
            replyMenuFragment = new ReplyMessageMenuFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.floating_menu_fragment_container, replyMenuFragment, "reply_menu_fragment_tag");
            fragmentTransaction.commit();
        }
        slideStackView = (MailSlideStackView) findViewById(R.id.slideStackView1);
        // The adapter needs the stack view to instantiate pages, and the listener needs the
        // adapter, so this order must hold before any slide event arrives.
        pagerAdapter = new SlideStackAdapter(this, getSupportFragmentManager(), slideStackView);
        slideStackView.setAdapter(pagerAdapter);
        slideStackView.setOnSlideListener(new SlideStackListener());
        slideStackView.setSlideCondition(this);

        initToolbar();

        // The analytics setup is queued as a command that holds the activity only weakly.
        RequestArbitor.from(this).execute4(new ActivityAnalyticsTask(this));
        postAccessEvent(new ChangeAccountAccessEvent(getAccessorFragment()));

        // A LinkedHashMap keeps the parameters in the order they are put.
        final Map<String, String> vars = new LinkedHashMap<>();
        vars.put("fromPush", String.valueOf(isLaunchFromPush()));
        vars.put("Thread", String.valueOf(isThreadsEnabled()));
        final FoldersFragment.StatisticsHelper helper = new FoldersFragment.StatisticsHelper();
        vars.put("Folder_name", String.valueOf(helper.getStatisticName(getCurrentFolderId4())));
        final boolean trackingBlocked = helper.isTrackingBlocked();

        // The view event is skipped when the activity implements NoAnalytics or the statistics
        // helper reports tracking as blocked; the use-case log below checks only NoAnalytics.
        if (!((Object) this instanceof NoAnalytics) && !trackingBlocked) {
            AnalyticsHolder.getLogger(this).logEvent("MessageList_View", vars);
        }

        final String value = String.valueOf("");
        if (!((Object) this instanceof NoAnalytics)) {
            AnalyticsHolder.getLogger(this).logUseCase(MailListUseCase.SLIDESTACKACTIVITY_ONCREATE, value);
        }
    }

    private void initToolbar() {
        CustomToolbar toolbar = (CustomToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.getTitleView()).setEllipsize(TextUtils.TruncateAt.MIDDLE);
    }

    @Keep
    private boolean isThreadsEnabled() {
        return SettingsActivity.isThreadsEnabled(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag must be set before reload, or reload would return without updating the list.
        resumed = true;
        reload();
        getAnimationController().scheduleInitialState();
    }

    @Override
    protected boolean canShowHeader(MailViewFragment.HeaderInfo<?> headerInfo) {
        // All three checks must pass: the base rule, a header from the current account and folder,
        // and a list whose RecyclerView already exists.
        return super.canShowHeader(headerInfo) && matchesCurrentFolder(headerInfo) && getFirstFragment().getRecyclerView() != null;
    }

    @Override
    protected boolean isSlideEnabled() {
        // Sliding the stack is refused while the mail list is in edit mode.
        return super.isSlideEnabled() && (!getFirstFragment().isEditMode());
    }

    /**
     * A null profile gives a null login, and the comparison then fails. In a virtual folder any
     * header of the same account matches. Otherwise the folder ids must be equal: a header from
     * folder 5 matches only when the current folder is 5.
     */
    public boolean matchesCurrentFolder(MailViewFragment.HeaderInfo<?> headerInfo) {
        MailboxProfile profile = getCommonDataManager().getMailboxContext().getProfile();
        String name = profile == null ? null : profile.getLogin();
        long folderId = getCommonDataManager().getCurrentFolderId();
        return headerInfo.getAccountName() != null && headerInfo.getAccountName().equals(name)
                && (MailBoxFolder.isVirtual(folderId) || headerInfo.getFolderId() == folderId
        );
    }

    private Long getCurrentFolderId4() {
        final Long id = getCommonDataManager().getCurrentFolderId();
        return id;
    }

    @Override
    @Nullable
    protected ViewGroup getMailViewContainer() {
        return (ViewGroup) findViewById(R.id.mail_view_fragment_container);
    }

    @Nullable
    @Override
    protected RelativeLayoutPosition getContainerLayout() {
        return (RelativeLayoutPosition) findViewById(R.id.container);
    }

    @Override
    @Nullable
    protected ReplyMenuFragment getReplyMenuFragment() {
        return replyMenuFragment;
    }


    @Nullable
    @Override
    protected MailsAbstractFragment getMailFragment() {
        return mailFragment;
    }

    @Override
    protected void handleActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        // Only FACEBOOK_LIKE and PLUS_ONE results go to the list fragment; every result still
        // reaches the base handler afterwards.
        if (isSocialRequest(requestCode) && mailFragment != null) {
            mailFragment.onRequestResult(requestCode, resultCode, data);
        }
        super.handleActivityResult(requestCode, resultCode, data);
    }

    private boolean isSocialRequest(RequestCode requestCode) {
        return requestCode == RequestCode.FACEBOOK_LIKE || requestCode == RequestCode.PLUS_ONE;
    }

    @Override
    public void setupFragments() {
        // The list fragment is captured once, so later calls keep the first instance.
        if (mailFragment == null) {
            mailFragment = getFirstFragment();
        }
        super.setupFragments();
    }

    @Override
    protected boolean isEntityActionResult(RequestCode requestCode, int resultCode, Intent data) {
        // An entity action result is an OK result whose request code maps to an EntityAction.
        return resultCode == Activity.RESULT_OK && EntityAction.from(requestCode) != null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Analytics
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new intent; it runs before sanitizing and
        // before the account access event that reads it.
        setIntent(intent);
        sanitizeIntent(intent);
        postAccessEvent(new ChangeAccountAccessEvent(getAccessorFragment()));

        // Same event as in onCreate, but without the threads parameter and without the use-case
        // log.
        final Map<String, String> vars = new LinkedHashMap<>();
        vars.put("fromPush", String.valueOf(isLaunchFromPush()));
        final FoldersFragment.StatisticsHelper helper = new FoldersFragment.StatisticsHelper();
        vars.put("Folder_name", String.valueOf(helper.getStatisticName(getCurrentFolderId4())));
        final boolean trackingBlocked = helper.isTrackingBlocked();
        if (!((Object) this instanceof NoAnalytics) && !trackingBlocked) {
            AnalyticsHolder.getLogger(this).logEvent("MessageList_View", vars);
        }
    }

    @Override
    public void onFolderSelected(MailBoxFolder folder) {
        // The stack is slid back first, so the list page is shown when the new folder loads.
        collapseStackIfOpen();
        getCommonDataManager().setFolderId(folder.getId());
        refresh();
    }

    @Override
    public void refresh() {
        super.refresh();
        // Forces the bar visible with false as the second argument, whereas other callers pass
        // hasMailFragment().
        getAnimationController().setVisible(true, false);
    }

    @Override
    public void reload() {
        if (resumed) {
            updateMailFragment(isFoldersOpen());
        }
    }

    private void updateMailFragment(boolean tracking) {
        // Skipped until the stack has child views, because getFirstFragment asks the adapter to
        // instantiate page 0.
        if (slideStackView != null && slideStackView.getChildCount() > 0) {
            getFirstFragment().syncTrackers(tracking);
        }
    }

    MailsListFragment getFirstFragment() {
        // The cast assumes the adapter's page 0 is always a MailsListFragment.
        return (MailsListFragment) pagerAdapter.instantiateItem(slideStackView, 0);
    }

    private boolean isFoldersOpen() {
        // Needs at least two children. It then returns page 1's hasMainIconAd result, and false
        // otherwise; that value is what reload passes to syncTrackers.
        return slideStackView != null && slideStackView.getChildCount() > 1
                ? ((FoldersFragment) pagerAdapter.instantiateItem(slideStackView, 1)).hasMainIconAd() : false;
    }

    private void collapseStackIfOpen() {
        // Only page 1 or 2 triggers a single animated slide back, and only while the activity is
        // resumed.
        if (isActivityResumed() && (slideStackView.getCurrentItem() == 1 || slideStackView.getCurrentItem() == 2)) {
            slideStackView.slideBack(true);
        }
    }

    @Override
    public void onProfileSelected(MailboxProfile newSelected) {
        // The account switch goes through an access event, which cancels pending requests and
        // resets the folder.
        startAccountEvent(new SwitchAccountEvent(this, newSelected));
        refresh();
    }

    @Override
    public void onFolderTitleChanged(String title) {
        super.onFolderTitleChanged(title);
        getAnimationController().setVisible(true, hasMailFragment());
    }

    @Override
    public void onPrepareMenu() {
        if (replyMenuFragment != null) {
            replyMenuFragment.updateMenuState();
        }
    }

    @Override
    public ViewAnimationController getAnimationController() {
        if (actionBarController == null) {
            // The first controller is always the toolbar variant; action mode swaps it later.
            actionBarController = createActionBarController(false);
        }
        return actionBarController;
    }

    private ViewAnimationController createActionBarController(boolean actionMode) {
        // The container is the animated content, the bar is either the action mode bar or the
        // toolbar layout, and the mode comes from the settings screen.
        return SlideAnimationController.create(findViewById(R.id.container),
                findViewById(actionMode ? R.id.action_mode_bar : R.id.toolbar_layout), BaseSettingsActivity.getActionBarMode(this));
    }

    @Override
    public ViewAnimationController.VisibilityController getVisibilityController() {
        if (visibilityController == null) {
            // Built once; its setVisible routes through whichever controller is current at the
            // time.
            visibilityController = new ActionModeHelper();
        }
        return visibilityController;
    }

    public void setNavigationIcon2(Drawable sans_icon) {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(sans_icon);
    }

    @Override
    public void onPanelStateChanged(boolean collapsed) {
        super.onPanelStateChanged(collapsed);

        // The panel is expanded exactly when it is not collapsed.
        setPanelExpanded(!collapsed);
        MailViewFragment view = getMailViewFragment();
        // On collapse the mail view's action mode ends, the reply menu folds up and the bar is
        // shown again; the landscape toolbar and the options menu are updated in both directions.
        if (view != null && collapsed) {
            view.finishActionMode();
        }
        if (collapsed && replyMenuFragment != null) {
            replyMenuFragment.collapseMenu();
        }

        if (collapsed) {
            getAnimationController().setVisible(true, hasMailFragment());
        }
        getLandscapeToolbar().setExpanded(!collapsed);

        final ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.invalidateOptionsMenu();
    }

    public CustomTabletLandscapeToolbar getLandscapeToolbar() {
        return (CustomTabletLandscapeToolbar)findViewById(R.id.toolbar);
    }

    private boolean hasMailFragment() {
        return getMailViewFragment() != null;
    }

    @Override
    public void onItemsCountChanged(int selected, int count) {
        final ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.invalidateOptionsMenu();
    }

    @Override
    public void onActionModeStarted() {
        // The toolbar layout is hidden while the action mode bar is used, and the controller is
        // rebuilt around that bar. The reply menu and mail view then re-register against the new
        // controller.
        getFirstFragment().invalidateDecorations();
        findViewById(R.id.toolbar_layout).setVisibility(View.INVISIBLE);
        actionBarController = createActionBarController(true);
        replyMenuFragment.registerMenuAction();
        getMailViewFragment().setupScrollListeners();
    }

    @Override
    public void onActionModeFinished() {
        // Mirrors onActionModeStarted: the toolbar comes back and the controller is rebuilt around
        // it.
        findViewById(R.id.toolbar_layout).setVisibility(View.VISIBLE);
        actionBarController = createActionBarController(false);
        replyMenuFragment.registerMenuAction();
        getMailViewFragment().setupScrollListeners();
    }

    @Override
    public View getContentView() {
        // While a mail is shown the mail view container is the content; otherwise it is the list
        // fragment's view, which may still be null.
        if (isMailViewShown()) {
            return getMailViewContainer();
        }
        MailsListFragment firstFragment = getFirstFragment();
        return firstFragment == null ? null : firstFragment.getView();
    }

    @Override
    public void onReply() {
        if (getMailViewFragment() != null) {
            getMailViewFragment().reply();
        }
    }

    @Override
    public void onReplyAll() {
        if (getMailViewFragment() != null) {
            getMailViewFragment().replyAll();
        }
    }

    @Override
    public void onForward() {
        if (getMailViewFragment() != null) {
            getMailViewFragment().forward();
        }
    }

    @Override
    public void onLogout(MailboxProfile profile) {
        startSplashAfterLogout(profile);
        finish();
    }

    private void startSplashAfterLogout(MailboxProfile profile) {
        Intent intent = new Intent(this, SplashScreenActivity.class);
        // The splash screen receives the login and the logout action. FLAG_ACTIVITY_CLEAR_TOP
        // removes activities above an existing splash instance in the task.
        intent.putExtra("account_login", profile.getLogin());
        intent.setAction("ru.pelraro.mailapp.ACTION_LOGOUT");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The current page's fragment gets the back press first if it implements BackPressHandler.
        // If it declines, a resumed stack slides back one page. Only on page 0, or when not
        // resumed, does the default back handling run.
        Object fr = pagerAdapter.instantiateItem(slideStackView, slideStackView.getCurrentItem());
        if (!(fr instanceof BackPressHandler) || !((BackPressHandler) fr).handleBackPressed()) {
            if (isActivityResumed() && slideStackView.getCurrentItem() > 0) {
                slideStackView.slideBack(true);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key is consumed on key up and toggles the stack; other keys go to the base
        // class.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            onMenuKeyPressed();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is cleared and the adapter dropped after super.onDestroy.
        slideStackView.setOnSlideListener((SlideStackView.OnStackChangeListener) null);
        pagerAdapter = null;
    }

    @Override
    protected boolean hasMailView() {
        return getMailViewFragment() != null;
    }

    @Override
    protected void onMailHeaderSelected(MailViewFragment.HeaderInfo info) {
        super.onMailHeaderSelected(info);
        // The list fragment keeps the selected header as pending as well.
        getFirstFragment().setPendingHeader(info);
    }

    @Override
    public void onMenuKeyPressed() {
        toggleSlideStack();
    }

    @Override
    public boolean isHeaderVisible() {
        return isMailViewShown();
    }

    @Override
    public int getToolbarHeight() {
        return getResources().getDimensionPixelSize(R.dimen.toolbar_min_height);
    }

    public class ActionModeHelper extends ViewAnimationController.BlockingVisibilityController {
        @Override
        public void setVisible(boolean isVisible) {
            // The second argument is true only when showing the bar while a mail view fragment
            // exists.
            getAnimationController().setVisible(isVisible, isVisible && hasMailFragment());
        }
    }

    private void toggleSlideStack() {
        // slideForward makes page 1 current at once, so only one of the checks runs: an open
        // menu at page 1 is closed and a closed one at page 0 is opened.
        if (isActivityResumed() && slideStackView.getCurrentItem() == 0) {
            slideStackView.slideForward(true);
            ((FoldersFragment) pagerAdapter.instantiateItem(slideStackView, 1)).trackMenuOpen();
        } else if (isActivityResumed() && slideStackView.getCurrentItem() == 1) {
            slideStackView.slideBack(true);
        }
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder lastSelected) {
        // Cancelling login on any folder other than 0 falls back to folder 0. Cancelling on folder
        // 0 itself moves to the next account, or finishes when none is left.
        if (lastSelected.getId().longValue() != 0L) {
            getCommonDataManager().setFolderId(0L);
        } else {
            openNextAccount();
        }
        super.onFolderLoginCancelled(lastSelected);
    }

    private void openNextAccount() {
        // The cast assumes the common data manager is a DefaultDataManagerImpl.
        DefaultDataManagerImpl dataManager = (DefaultDataManagerImpl) getCommonDataManager();
        MailboxProfile next = dataManager.getNextMailboxProfile();
        if (next != null) {
            // Pending requests are cancelled before the account changes, so none of them completes
            // for the new account.
            RequestArbitor.from(getApplicationContext()).cancelAll();
            getCommonDataManager().setAccount(next);
        } else {
            finish();
        }
    }

    @Override
    public void showEditModeTutorial(EditModeTutorialView.AvatarsParams avatarsParams) {
        // The stack is slid back page by page to page 0 before the tutorial fragment is added over
        // the container.
        while (isActivityResumed() && slideStackView.getCurrentItem() != 0) {
            slideStackView.slideBack(true);
        }
        EditModeTutorialFragment tutorialFragment = new EditModeTutorialFragment();
        Bundle args = new Bundle();
        args.putParcelable("avatar_params", avatarsParams);
        tutorialFragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, tutorialFragment, "EDIT_MODE_TUTORIAL")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    @Override
    public void updateEditModeTutorial(EditModeTutorialView.AvatarsParams avatarsParams) {
        // Nothing happens when no tutorial is showing.
        Fragment tutorialFragment = getSupportFragmentManager().findFragmentByTag("EDIT_MODE_TUTORIAL");
        if (tutorialFragment != null) {
            ((EditModeTutorialFragment) tutorialFragment).setAvatarsParams(avatarsParams);
        }
    }

    @Override
    public void setToolbarTag(String tag) {
        final View toolbarView = findViewById(R.id.toolbar);
        if (toolbarView != null) {
            toolbarView.setTag(tag);
        }
    }

    public static boolean hasTwoPanes(Resources resources) {
        // Reads a boolean resource, so the answer follows the resource qualifiers of the current
        // configuration.
        return resources.getBoolean(R.bool.has_two_panes);
    }

    /**
     * Runs the analytics setup while holding the activity only weakly, so the queued command does not keep it alive.
     */
    private static class ActivityAnalyticsTask extends BaseCommand {
        private WeakReference<Activity> activityRef;

        public ActivityAnalyticsTask(Activity activityRef) {
            // The command is built with no argument; only the weakly held activity is used.
            super(null);
            this.activityRef = new WeakReference<>(activityRef);
        }

        @Override
        protected Object onExecute() {
            return runAnalytics();
        }

        protected Void runAnalytics() {
            // If the activity has already been collected, the setup is skipped and the command
            // returns null.
            Activity activity = activityRef.get();
            if (activity != null) {
                AnalyticsManager.initHockeyApp(activity);
            }
            return null;
        }
    }

    private static class SwitchAccountEvent extends SetAccountEvent<SlideStackActivity> {

        private static final long serialVersionUID = -4559533904620414283L;

        public SwitchAccountEvent(SlideStackActivity activity, MailboxProfile newSelected) {
            super(activity, newSelected);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // Requests are cancelled before the base switch. The folder is reset to 0 after it, so
            // the reset applies to the newly selected account.
            RequestArbitor.from(getActivity().getApplicationContext()).cancelAll();
            super.access(holder);
            getDataManager().setFolderId(0L);
        }

        @Override
        public void onSignInButtonClick() {
            // Same order as access: cancel requests, run the base handling, then reset to folder
            // 0.
            RequestArbitor.from(getActivity().getApplicationContext()).cancelAll();
            super.onSignInButtonClick();
            getDataManager().setFolderId(0L);
        }
    }

    private final class SlideStackListener implements SlideStackView.OnStackChangeListener {
        /**
         * Ensures the list is refreshed and the bar shown only once per drag away from page 0. It
         * is cleared when the offset returns to exactly 0.
         */
        private boolean settled;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // At page 0 the pixel offset of the drag is used; for later pages the list view's left
            // edge stands in as the offset.
            if (position == 0) {
                onStackOffsetChanged(positionOffsetPixels);
            } else {
                View view = getFirstFragment().getView();
                if (view != null) {
                    onStackOffsetChanged(view.getLeft());
                }
            }
            // Example: the first frame at position 0 with offset 0.1 refreshes page 0 and sets
            // settled. Later frames skip the refresh until a frame with offset 0 resets it.
            if (position == 0 && positionOffset > 0 && !settled) {
                ((MailsAbstractFragment) pagerAdapter.instantiateItem(slideStackView, position)).refreshAdapter();
                getAnimationController().setVisible(true, hasMailFragment());
                settled = true;
            } else if (position == 0 && positionOffset == 0) {
                settled = false;
            }
        }

        public void onStackOffsetChanged(int offset) {
            SlideStackActivity.this.setStackOffset(offset);
            updateToolbarAlpha(offset);
        }

        private void updateToolbarAlpha(int offset) {
            Resources res = getResources();
            float maxStackWidth = res.getDimensionPixelSize(R.dimen.slide_stack_landscape_width) / 2f;
            // Example: with a 600 px landscape width the half width is 300. An offset of 0 gives
            // alpha 1, 30 gives 0.9, 150 gives 0.5, and 300 or more gives 0. The result is clamped
            // to the range 0 to 1.
            float alpha = Math.min(1, Math.max(0f, (float)(maxStackWidth - offset) / maxStackWidth));
            // Content stays clickable only when alpha is above 0.9, so the offset of 30 in the
            // example above already disables it.
            boolean enabled = alpha > 0.9;
            CustomTabletLandscapeToolbar toolbar = getLandscapeToolbar();
            if (toolbar != null) {
                toolbar.setContentAlpha(alpha);
                toolbar.setContentEnabled(enabled);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Selecting page 1 records a folder list view on the folders fragment; selecting page
            // 0 calls that fragment's getAccessor and discards the result.
            if (position==1) {
                ((FoldersFragment) pagerAdapter.instantiateItem(slideStackView, 1)).trackFolderListView();
            } else if (position==0) {
                ((FoldersFragment) pagerAdapter.instantiateItem(slideStackView, 1)).getAccessor();
            }
        }
    }
}
