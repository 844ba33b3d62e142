/*
 * Shows mails one per page in a swipeable pager. onCreate takes the current header from saved
 * state or from the launching intent, builds the layout and posts an OpenMailEvent; that event's
 * access() runs the access checks and then calls setAdapter. The pager adapter and a headless
 * accessor fragment, which the subclass builds in buildMailViewIntent and getHeaderAccessor finds
 * by tag, both follow currentHeader. setCurrentHeader notifies the adapter, whose observer runs
 * syncCurrentPage to move the pager, while onPageSelected writes the page the user picked back
 * into currentHeader and the activity result. Load callbacks and page changes drive the reply
 * menu, the toolbar animation and the swipe hints.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.nobu_games.android.view.web.BaseWebView;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.adapter.AbstractCompositeAdapter;
import ru.pelraro.fragments.adapter.AdapterListeners;
import ru.pelraro.fragments.adapter.EndlessViewPagerAdapter;
import ru.pelraro.fragments.mailbox.ContactInfoFragment;
import ru.pelraro.fragments.mailbox.HeadersListener;
import ru.pelraro.fragments.mailbox.InterstitialsFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.ReplyMenuFragment;
import ru.pelraro.fragments.mailbox.SuggestionListAdapter;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailapp.analytics.MailViewUseCase;
import ru.pelraro.mailbox.cmd.database.SelectInterstitial;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ActivityAccess;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.uikit.actionbar.SlideAnimationController;
import ru.pelraro.uikit.actionbar.ViewAnimationController;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * The activity itself implements the pager, web view action mode, header provider, reply menu and
 * interstitial host callbacks, so each of those components calls back into this one instance.
 */
@LogConfig(logTag = "ReadActivity", logLevel = Level.D)
public abstract class ReadActivity extends AccessActivity implements ViewPager.OnPageChangeListener, BaseWebView.ActionModeListener,
        EndlessViewPagerAdapter.HeaderProvider, ReplyMenuFragment.ReplyMenuListener, InterstitialsFragment.Host,
        MailViewProvider, ToolbarHost, MailActivity {

    /**
     * Assigned only in setupViewPager, which onCreate runs only when a current header was found.
     */
    private ViewPager viewPager;

    /**
     * Set in onCreate, and only on the branch where a current header exists.
     */
    protected CommonDataManager commonDataManager;
    protected SimpleAccessor accessor2;

    /**
     * Null until OpenMailEvent.access calls setAdapter; code that uses it either checks for null
     * or goes through applyResourcesConfiguration, which throws while it is null.
     */
    private EndlessViewPagerAdapter adapter;
    /**
     * Saved under "current_header" in onSaveInstanceState and sent back under the same key by
     * setResultHeader.
     */
    private MailViewFragment.HeaderInfo<?> currentHeader;
    /**
     * True while the pager sits on a position at or past getHeadersCount2, that is, past the last
     * mail; syncCurrentPage then moves on to a header that arrives later.
     */
    private boolean atLastPage = false;
    /**
     * Records what caused the next page selection. onPageSelected reads it for the hints and the
     * toolbar and then resets it to SWIPE; syncCurrentPage sets INTERNAL before it moves the pager
     * itself.
     */
    private PageChangeMethod pageChangeMethod = PageChangeMethod.SWIPE;
    /**
     * Not written to the saved bundle, so it is false again after the activity is recreated.
     */
    private boolean tutorialShown;

    /**
     * Built lazily by getAnimationController and replaced when action mode starts or ends: the
     * window-mode controller animates the action-mode bar, and the other one animates the toolbar
     * layout.
     */
    private ViewAnimationController actionModeHelper;
    private ViewAnimationController.VisibilityController actionModeCallback;

    /**
     * Found in the layout during onCreate; setReplyMenuVisible checks it for null, but the action
     * mode callbacks and onPrepareMenu use it directly.
     */
    private ReplyMenuFragment replyMenuFragment;

    @Override
    @Analytics
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content view is set, so this runs ahead
        // of super.onCreate and setContentView.
        requestFeatures();
        super.onCreate(savedInstanceState);
        // A restored instance takes its header from saved state, which holds the page the user
        // last selected rather than the one the intent opened.
        final MailViewFragment.HeaderInfo<?> headerInfo = extractHeaderInfo(savedInstanceState);
        setCurrentHeader(headerInfo);
        // With no header there is nothing to show, so the activity finishes and opens
        // SlideStackActivity with no selected mail.
        if (provideCurrentHeader() == null) {
            finish();
            openSlideStack(null);
        } else {
            // Push launches also log a use case that carries the message id.
            if(isLaunchFromPush()) {
                AnalyticUtilsOnCreate(headerInfo.getMailMessageId());
            }
            setContentView(R.layout.read_activity);

            setupToolbar();

            // The reply menu fragment is declared in the layout, so it can only be found after
            // setContentView.
            replyMenuFragment = (ReplyMenuFragment) getSupportFragmentManager().findFragmentById(R.id.floating_menu_fragment_container);
            commonDataManager = CommonDataManager.from(getContext());
            accessor2 = getAccessor();
            // The menu stays disabled until updateFragmentState sees the current mail reach
            // LOADED_CONTENT_OK or RENDERED.
            setReplyMenuVisible(false);

            postAccessEvent(new BaseMailActivity.ChangeAccountAccessEvent(getAccessorFragment()));
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle("");

            // The pager has to exist before OpenMailEvent runs, because its access() calls
            // setAdapter, which puts the adapter on viewPager.
            setupViewPager();
            // The saved bundle goes along with the event so that setAdapter can restore the
            // adapter helper's state.
            postAccessEvent(new OpenMailEvent(getAccessorFragment(), savedInstanceState));

            InterstitialsFragment.show(this, new SelectInterstitial.Params(Advertising.Location.READ), false);
        }
        // This runs on both branches. When there is no header, describeHeader records the miss and
        // the Message_View event is not logged.
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("fromPush", String.valueOf(isLaunchFromPush()));
        CurrentHeaderState currentHeaderState = new CurrentHeaderState();

        params.put("currentHeader", String.valueOf(currentHeaderState.describeHeader(provideCurrentHeader())));
        boolean isHeaderMissing = currentHeaderState.isHeaderMissing();
        params.put("read", String.valueOf(isRead()));
        boolean shouldNotReport = (Object) this instanceof NullContextWrapper
                || isHeaderMissing;
        if (!shouldNotReport) {
            AnalyticsHolder.getLogger(this).logEvent("Message_View", params);
        }
    }

    /**
     * String.valueOf turns a null id into the text "null" instead of failing.
     */
    @UseCaseAnalytics
    private void AnalyticUtilsOnCreate(String headerInfo) {
        final String params = String.valueOf(headerInfo);
        final boolean shouldNotReport = (Object) this instanceof NullContextWrapper;
        if (!shouldNotReport) {
            AnalyticsHolder.getLogger(this).logUseCase(MailViewUseCase.READACTIVITY_ONCREATE, params);
        }
    }

    /**
     * describeHeader returns "" for a null header and sets the missing flag. The flag is never
     * cleared, so after one null it stays true for every later call on the same instance.
     */
    public static class CurrentHeaderState{
        private boolean currentHeaderMissing;
        public String describeHeader(final MailViewFragment.HeaderInfo<?> header) {
            if (header == null) {
                this.currentHeaderMissing = true;
                return "";
            } else {
                return "currentHeaderNotNull";
            }
        }

        public boolean isHeaderMissing() {
            return currentHeaderMissing;
        }
    }

    /**
     * Returns false both when there is no header and when the mail is new.
     */
    private boolean isRead(){
        MailViewFragment.HeaderInfo<?> messageInfo = provideCurrentHeader();
        return messageInfo != null && !messageInfo.isNew();
    }

    private void requestFeatures() {
        if (SlideAnimationController.isHoneycombOrLater()) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }
    }

    /**
     * Either lookup gives null when the extra or key is absent, and onCreate handles that by
     * finishing.
     */
    private MailViewFragment.HeaderInfo<?> extractHeaderInfo(Bundle savedInstanceState) {
        return savedInstanceState == null ?
            (MailViewFragment.HeaderInfo<?>) getIntent().getParcelableExtra("extra_mail_header_info") :
            (MailViewFragment.HeaderInfo<?>) savedInstanceState.getParcelable("current_header");
    }

    /**
     * Storing the new intent makes later getIntent() reads see the new extras; the header already
     * on screen does not change here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * The layout's toolbar becomes the support action bar, which onCreate and the action mode
     * callbacks use straight after.
     */
    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Creates the toolbar-mode controller on first use. Between onActionModeStarted and
     * onActionModeFinished it returns the window-mode controller that those callbacks put in
     * place.
     */
    @Override
    public ViewAnimationController getAnimationController() {
        if (actionModeHelper == null) {
            actionModeHelper = createActionMode(false);
        }
        return actionModeHelper;
    }

    /**
     * Both controllers slide relative to the pager, and the bar mode comes from
     * BaseSettingsActivity.getActionBarMode.
     */
    private ViewAnimationController createActionMode(boolean isWindowMode) {
        return isWindowMode ?
                SlideAnimationController.create(viewPager, findViewById(R.id.action_mode_bar), BaseSettingsActivity.getActionBarMode(this)) :
                SlideAnimationController.create(viewPager, findToolbarLayout(), BaseSettingsActivity.getActionBarMode(this));
    }

    /**
     * Hides the action bar and swaps in a controller for the action-mode bar, then runs the mail
     * view's scroll-listener setup and the reply menu's registration again after the swap.
     */
    @Override
    public void onActionModeStarted() {
        getSupportActionBar().hide();
        actionModeHelper = createActionMode(true);
        getMailViewFragment().setupScrollListeners();
        replyMenuFragment.registerMenuAction();
        actionModeHelper.scheduleInitialState();
    }

    /**
     * Mirror of onActionModeStarted: shows the action bar, goes back to the toolbar controller and
     * repeats the same re-registration.
     */
    @Override
    public void onActionModeFinished() {
        getSupportActionBar().show();
        actionModeHelper = createActionMode(false);
        getMailViewFragment().setupScrollListeners();
        replyMenuFragment.registerMenuAction();
        actionModeHelper.scheduleInitialState();
    }

    /**
     * An offscreen limit of 1 keeps one page on each side of the current page alive.
     */
    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.view_pager_page_margin));
        viewPager.setOffscreenPageLimit(1);
        viewPager.setPageMarginDrawable(R.color.view_pager_page_margin_drawable);
    }

    /**
     * Detaches the observer from any previous adapter and clears that adapter, then installs the
     * new one. onChanged is called by hand so that syncCurrentPage moves the pager to the current
     * header at once, without waiting for a data change. The headers listener is added before
     * saved state is restored, and onLoadStarted runs last.
     */
    protected void setAdapter(EndlessViewPagerAdapter newAdapter, Bundle savedInstanceState) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataSetObserver);
            adapter.clearAdapter();
        }
        adapter = newAdapter;
        adapter.refreshAdapter();
        adapter.registerDataSetObserver(dataSetObserver);
        viewPager.setAdapter(adapter);
        dataSetObserver.onChanged();
        getAdapterHelper().addStateListener(getHeaderAccessor(provideCurrentHeader()));
        if (savedInstanceState != null) {
            getAdapterHelper().restoreState(savedInstanceState);
        }
        getHeaderAccessor(provideCurrentHeader()).onLoadStarted();
    }


    /**
     * Called only from OpenMailEvent.access, and it creates the accessor fragment if that fragment
     * is not there yet.
     */
    private EndlessViewPagerAdapter createAdapter() {
        return new EndlessViewPagerAdapter(this, getSupportFragmentManager(), this, getHeaderAccessor(provideCurrentHeader()));
    }

    /**
     * In a two-pane layout the page-change listener is never attached, because onResumed returns
     * the header and leaves.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getAnimationController().scheduleInitialState();
        if (!getFromSource()) {
            viewPager.setOnPageChangeListener(this);
        }
    }

    /**
     * In a two-pane layout this screen is not kept: the current header goes back with RESULT_OK,
     * folder access is cancelled and goBack closes the activity.
     */
    @Override
    public void onResumed() {
        super.onResumed();
        if(getFromSource()) {
           setResultHeader(Activity.RESULT_OK, provideCurrentHeader());

            cancelFolderAccess2();
            goBack();
        }
    }

    /**
     * True when the resources select a two-pane layout; ReadSearchActivity narrows this further.
     */
    protected boolean getFromSource() {
        return SlideStackActivity.hasTwoPanes(getResources());
    }

    /**
     * The header is cast to Parcelable, so a HeaderInfo that is not Parcelable throws
     * ClassCastException; a null header passes and is stored as null.
     */
    private void setResultHeader(int resultCode, MailViewFragment.HeaderInfo<?> header) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("current_header", (Parcelable) header);
        setResult(resultCode, resultIntent);
    }

    /**
     * Applies the controller's initial state again after a configuration change that this activity
     * handles itself.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        getAnimationController().scheduleInitialState();
    }

    /**
     * The adapter stays null when onCreate found no header or OpenMailEvent never completed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.clearAdapter();
        }
    }

    @Override
    public void showContactInfo(ContactInfoFragment.ContactInfo contactInfo) {
        Intent intent = new Intent(this, ContactActivity.class);
        intent.putExtra("contactInfo", contactInfo);
        startActivity(intent);
    }

    /**
     * Adds the subclass's headless fragment under the tag that getHeaderAccessor looks for.
     * executePendingTransactions makes the add take effect at once, so the fragment is attached
     * before getHeadersListener is called and a second lookup finds it instead of adding another
     * copy. commitAllowingStateLoss lets this run even after state has been saved.
     */
    private SuggestionListAdapter addAccessorFragment(MailViewFragment.HeaderInfo<?> currentHeader) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        SuggestionListAdapter accessFragment = buildMailViewIntent(currentHeader);
        transaction.add(accessFragment, "headers_accessor_fragment");
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
        return accessFragment;
    }

    /**
     * The header argument is used only when the fragment has to be created; an existing fragment
     * keeps whatever it was built with.
     */
    protected HeadersListener getHeaderAccessor(MailViewFragment.HeaderInfo<?> currentHeader) {
        SuggestionListAdapter accessFragment = (SuggestionListAdapter) getSupportFragmentManager()
                .findFragmentByTag("headers_accessor_fragment");
        if (accessFragment == null) {
            accessFragment = addAccessorFragment(currentHeader);
        }
        return accessFragment.getHeadersListener();
    }

    /**
     * Marks the result as cancelled first. If the interstitial is attached and tryShow succeeds,
     * leaving waits for onInterstitialDone; otherwise the activity goes back at once.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED, null);
        InterstitialsFragment interstitial = (InterstitialsFragment) findFragmentByTag("INTERSTITIAL");
        if (interstitial == null || !interstitial.isAdded() || !interstitial.tryShow()) {
            goBack();
        }
    }
    
    /**
     * Runs the inherited back handling directly, skipping the interstitial check, and then
     * getSettings reopens the list for push launches.
     */
    private void goBack(){
        super.onBackPressed();
        getSettings();
    }

    @Override
    public void onInterstitialDone() {
        finish();
        getSettings();
    }

    /**
     * Only push launches reopen SlideStackActivity, and they pass the current header so a two-pane
     * layout can select it.
     */
    protected void getSettings() {
        if (isLaunchFromPush()) {
            openSlideStack(provideCurrentHeader());
        }
    }

    /**
     * CLEAR_TOP brings back an existing SlideStackActivity in the task instead of stacking a new
     * one. The selected mail is sent only for two panes and only when a header exists.
     */
    public void openSlideStack(MailViewFragment.HeaderInfo<?> selectedMailInfo) {
        Intent intent = new Intent(this, SlideStackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if(SlideStackActivity.hasTwoPanes(getResources()) && selectedMailInfo != null) {
            intent.putExtra("selected_mail", (Parcelable) selectedMailInfo);
        }
        startActivity(intent);
    }

    /**
     * Resets the folder id to 0 and closes; push launches first open SlideStackActivity with no
     * selection.
     */
    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        getCommonDataManager().setFolderId(0L);
        if (isLaunchFromPush()) {
            Intent intent = new Intent(this, SlideStackActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Returns the current header's message id, or null when there is no header; the load callbacks
     * compare incoming ids with it to ignore events for other pages.
     */
    public String clearPushNotification() {
        MailViewFragment.HeaderInfo<?> info = provideCurrentHeader();
        return info == null ? null : info.getMailMessageId();
    }

    /**
     * Matches the header at the pager's current position against every attached MailViewFragment
     * using compareTo. Returns null before the adapter exists, on a page past the last header, or
     * when that page's fragment is not attached.
     */
    @Override
    public MailViewFragment getMailViewFragment() {
        if (adapter == null || viewPager.getCurrentItem() >= adapter.getHeadersCount2()) {
            return null;
        }
        MailViewFragment.HeaderInfo<?> currentHeader = adapter.getHeaderInfo(viewPager.getCurrentItem());
        for (Fragment current : getSupportFragmentManager().getFragments()) {
            if (current instanceof MailViewFragment) {
                MailViewFragment read = (MailViewFragment) current;
                if (read.getHeaderInfo() != null && currentHeader.compareTo(read.getHeaderInfo()) == 0) {
                    return read;
                }
            }
        }
        return null;
    }

    /**
     * Only RESULT_OK results reach the entity action handling.
     */
    @Override
    public void onRequestResult(RequestCode result, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            handleEntityAction(result, resultCode, data);
        }
    }

    /**
     * The reader's action dialogs have no target fragment: their results come here, and go on as
     * the activity's own results do.
     */
    @Override
    public void handleRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        super.handleRequestResult(requestCode, resultCode, data);
        onRequestResult(requestCode, resultCode, data);
    }

    /**
     * True when a header exists before the current one (position greater than 0); showTutorial
     * uses this for the left hint.
     */
    protected boolean isErrorPush() {
        return adapter != null && adapter.getCurrentHeaderPosition() > 0;
    }

    /**
     * True when the pager is not on its final page; getCount counts pages, and the pager can have
     * a page past the last header.
     */
    protected boolean callSuperOnBackPressed() {
        return adapter != null && viewPager.getCurrentItem() < (adapter.getCount() - 1);
    }

    /**
     * Acts only on results that EntityAction.from recognises and that concern the shown message.
     * If a later header exists, the activity moves to it and passes the result to the mail view
     * found for the new page. Otherwise it returns RESULT_CANCELED with the data and closes.
     */
    protected void handleEntityAction(RequestCode result, int resultCode, Intent data) {

        EntityAction action = EntityAction.from(result);
        // copyIntentWithoutExtras is true when the result names a different message, and such
        // results are ignored.
        if (action != null && !copyIntentWithoutExtras(data)) {
            if (action == EntityAction.ARCHIVE) {
                Toast.makeText(this, R.string.message_archived, Toast.LENGTH_SHORT).show();
            }
            if (hasNextHeader()) {
                startSplashScreen();
                getMailViewFragment().onRequestResult(result, resultCode, data);
            } else {
                setResult(Activity.RESULT_CANCELED, data);
                finish();
                getSettings();
            }
        }
    }

    private boolean copyIntentWithoutExtras(Intent data) {
        return !isCurrentMessage(data);
    }

    /**
     * A missing id, or having no current mail view, counts as the current message. For example,
     * with the current mail "A", a result for "A" or for no id is acted on, and a result for "B"
     * is skipped.
     */
    private boolean isCurrentMessage(Intent data) {
        MailViewFragment currentFragment = getMailViewFragment();
        if (currentFragment != null) {
            String mailMessageId = data.getStringExtra("extra_msg_id_from_complete");
            return currentFragment.getHeaderInfo().getMailMessageId().equals(mailMessageId) || mailMessageId == null;
        }
        return true;
    }

    /**
     * For example, with 5 headers, positions 0 to 3 have a next header, while position 4 or -1
     * (the current header is not in the list) gives false.
     */
    private boolean hasNextHeader() {
        if (getAdapter() != null) {
            int position = getAdapter().getCurrentHeaderPosition();
            if (position < 0 || position >= (getAdapter().getHeadersCount2() - 1)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Callers check hasNextHeader first, as handleEntityAction does. setCurrentHeader notifies the
     * adapter, whose observer moves the pager to position + 1 before that mail is marked read, its
     * notification cleared and the reply menu collapsed.
     */
    protected void startSplashScreen() {
        applyResourcesConfiguration();
        int position = getAdapter().getCurrentHeaderPosition();
        MailViewFragment.HeaderInfo<?> nextHeaderInfo = getAdapter().getHeaderInfo(position + 1);
        setCurrentHeader(nextHeaderInfo);
        updateCurrentFragment();
        resumeCurrentFragment();
        getReplyMenu().collapseMenu();
    }

    /**
     * Hints appear only for users with fewer than 2 swipes and fewer than 10 hint displays. For
     * example, swipe_count 1 with read_tutorial_count 9 still shows a hint, and that display
     * raises the count to 10, which stops them.
     */
    private boolean shouldShowTutorial() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int swipeCount = sharedPreferences.getInt("swipe_count", 0);
        int readTutorialCount = sharedPreferences.getInt("read_tutorial_count", 0);
        return swipeCount < 2 && readTutorialCount < 10;
    }

    /**
     * Shows the left hint when an earlier header exists and the right hint when a later page
     * exists. The display count rises by one for each call that showed any hint, not once per
     * arrow.
     */
    private void showTutorial() {
        if (shouldShowTutorial()) {
            if (isErrorPush()) {
                animateTutorial(findViewById(R.id.tutorial_left));
            }
            if (callSuperOnBackPressed()) {
                animateTutorial(findViewById(R.id.tutorial_right));
            }
            if (isErrorPush() || callSuperOnBackPressed()) {
                incrementTutorialCount();
            }
        }
    }

    /**
     * A swipe counts toward learning the gesture instead of showing a hint; an INTERNAL change
     * does neither.
     */
    private void showTutorialIfNeeded() {
        if (pageChangeMethod == PageChangeMethod.SWIPE) {
            incrementSwipeCount();
        } else if (pageChangeMethod == PageChangeMethod.BUTTON) {
            showTutorial();
        }
    }

    /**
     * The listener makes the hint view visible only for as long as the animation runs.
     */
    private void animateTutorial(final View tutorialView) {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.read_tutorial_anim);
        anim.setAnimationListener(new TutorialAnimationListener(tutorialView));
        tutorialView.startAnimation(anim);
    }

    private void incrementTutorialCount() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int tutorialCount = preferences.getInt("read_tutorial_count", 0);
        preferences.edit().putInt("read_tutorial_count", tutorialCount + 1).apply();
    }

    private void incrementSwipeCount() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int tutorialCount = preferences.getInt("swipe_count", 0);
        preferences.edit().putInt("swipe_count", tutorialCount + 1).apply();
    }

    /**
     * Resets the hint count only for users who have never swiped, which gives them up to 10 more
     * hints; swipe_count itself is left unchanged.
     */
    public static void resetTutorialCount(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getInt("swipe_count", 0) == 0) {
            preferences.edit().putInt("read_tutorial_count", 0).apply();
        }
    }

    /**
     * Ignores loads for any mail other than the current header. The mail is marked read and a hint
     * is tried only when content is present; the options menu and the reply menu are refreshed
     * either way.
     */
    @Override
    public void onMessageLoaded(String mailId) {
        if (mailId != null && mailId.equals(clearPushNotification())) {
            MailViewFragment fragment = getMailViewFragment();
            if (fragment != null && fragment.getMessageContent() != null) {
               fragment.markAsReadIfNew();
                showTutorial();
            }
            invalidateOptionsMenu();
            updateFragmentState();
        }
    }

    /**
     * Leaves the reply menu unchanged when no current fragment is found.
     */
    private void updateFragmentState() {
        final MailViewFragment fragment = getMailViewFragment();
        if (fragment != null) {
            setReplyMenuVisible(fragment.getState() == MailViewFragment.State.LOADED_CONTENT_OK ||
                                        fragment.getState() == MailViewFragment.State.RENDERED);
        }
    }

    /**
     * Every permission list is requested with the GET_EXTERNAL_STORAGE_PERMISSION request code,
     * whatever it contains.
     */
    @Override
    public void startRequestPermissions(List<Permission> permissions) {
        requestVitalPermissions(permissions, RequestCode.GET_EXTERNAL_STORAGE_PERMISSION);
    }

    @Override
    public void onMessageAccessDenied(String mailId) {
        // The hint is tried only on the first mail of this activity instance that stays closed.
        if (!tutorialShown) {
            showTutorial();
            tutorialShown = true;
        }
        // The hint check above runs for any mail id, but the reply menu is refreshed only for the
        // current header.
        if (mailId != null && mailId.equals(clearPushNotification())) {
            updateFragmentState();
        }
    }

    @Override
    public void onMessageLoadError(String mailId) {
        if (mailId != null && mailId.equals(clearPushNotification())) {
            updateFragmentState();
        }
    }

    /**
     * Does nothing when the reply menu fragment was not found.
     */
    private void setReplyMenuVisible(boolean isVisible){
        if(replyMenuFragment != null) {
            replyMenuFragment.setEnabled2(isVisible);
            replyMenuFragment.updateMenuState();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // do nothing
    }

    /**
     * Reply, reply-all and forward all go to the current mail view and do nothing when there is
     * none.
     */
    @Override
    public void onForward() {
        MailViewFragment fragment = getMailViewFragment();
        if (fragment != null) {
            fragment.forward();
        }
    }

    @Override
    public void onReplyAll() {
        MailViewFragment fragment = getMailViewFragment();
        if (fragment != null) {
            fragment.replyAll();
        }
    }

    @Override
    public void onReply() {
        MailViewFragment fragment = getMailViewFragment();
        if (fragment != null) {
            fragment.reply();
        }
    }

    @Override
    public View getContentView() {
        return viewPager;
    }

    /**
     * getMailViewFragment already sees the new position, so the newly shown mail is marked read
     * and its notification cleared before the header changes. For example, with 3 headers,
     * positions 0 to 2 hold mails and position 3 sets atLastPage.
     */
    @Analytics
    @Override
    public void onPageSelected(int position) {
        applyResourcesConfiguration();
        updateCurrentFragment();
        resumeCurrentFragment();

        if (position < adapter.getHeadersCount2()) {
            // The header is replaced and sent back as the result only when the page's message id
            // differs from the adapter's current id.
            if (!adapter.getHeaderInfo(position).getMailMessageId().equals(adapter.getCurrentMessageId())) {
                MailViewFragment.HeaderInfo headerInfo = adapter.getHeaderInfo(position);
                setCurrentHeader(headerInfo);
                setResultHeader(Activity.RESULT_OK, headerInfo);
            }
            atLastPage = false;
        } else {
            atLastPage = true;
        }
        showTutorialIfNeeded();
        // Moves made by syncCurrentPage do not bring the toolbar back.
        if (pageChangeMethod != PageChangeMethod.INTERNAL) {
            getAnimationController().setVisible(true, true);
        }
        // Resets the method so that the next selection counts as a swipe unless something sets it
        // again.
        pageChangeMethod = PageChangeMethod.SWIPE;
        updateFragmentState();
        if (getMailViewFragment() != null) {
            getMailViewFragment().notifyBodyLoaded();
        }
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("PageChange"));
        params.put("PageChangeMethod", String.valueOf(getPageChangeMethod()));
        final boolean shouldNotReport = (Object) this instanceof NullContextWrapper;
        if(!shouldNotReport) {
            AnalyticsHolder.getLogger(this).logEvent("Message_Action", params);
        }
    }
    @Keep
    private PageChangeMethod getPageChangeMethod(){
        return pageChangeMethod;
    }

    public ReplyMenuFragment getReplyMenu() {
        return replyMenuFragment;
    }

    /**
     * Guard at the start of the page handlers: it throws IllegalStateException while no adapter is
     * set.
     */
    protected void applyResourcesConfiguration() {
        if(adapter == null) {
            throw new IllegalStateException("adapter not initialized");
        }
    }

    /**
     * Marks the mail read only once its content is loaded; otherwise onMessageLoaded does it
     * later.
     */
    protected void updateCurrentFragment() {
        if (getMailViewFragment() != null && getMailViewFragment().getMessageContent() != null) {
            getMailViewFragment().markAsReadIfNew();
        }
    }

    protected void resumeCurrentFragment() {
        if (getMailViewFragment() != null) {
            getMailViewFragment().clearNotification();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing
    }

    @Override
    public void onMailViewResumed() {
        // no op
    }

    public EndlessViewPagerAdapter getAdapter() {
        return adapter;
    }

    /**
     * Reaches the listeners object stored as the extra of the composite inner adapter; returns
     * null before setAdapter.
     */
    public AdapterListeners getAdapterHelper() {
        return adapter == null ? null :
                (AdapterListeners) ((AbstractCompositeAdapter) adapter.getAdapter().getInnerAdapter()).getExtra();
    }

    /**
     * Registered by setAdapter, so every adapter data change, including each setCurrentHeader
     * call, brings the pager back in line with the current header.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            syncCurrentPage();
        }
    };

    /**
     * If the current header is not among the loaded headers (-1), the pager goes to its final
     * page. If the user was resting past the last mail and more headers now follow the current
     * one, the next header is adopted first. For example, with current 4 and the pager on 5,
     * loading more headers makes header 5 current. INTERNAL is set before each move so
     * onPageSelected can tell it was not a swipe.
     */
    protected void syncCurrentPage() {
        applyResourcesConfiguration();
        int position = adapter.getCurrentHeaderPosition();
        if (position == -1) {
            pageChangeMethod = PageChangeMethod.INTERNAL;
            viewPager.setCurrentItem(adapter.getCount() - 1, false);
            return;
        }
        if (viewPager.getCurrentItem() != position) {
            if (atLastPage && position + 1 < adapter.getHeadersCount2()) {
                viewPager.setCurrentItem(++position, false);
                MailViewFragment.HeaderInfo headerInfo = adapter.getHeaderInfo(position);
                setCurrentHeader(headerInfo);
                updateFragmentState();
                setResultHeader(Activity.RESULT_OK, headerInfo);
            }
            pageChangeMethod = PageChangeMethod.INTERNAL;
            viewPager.setCurrentItem(adapter.getCurrentHeaderPosition(), false);
        }
    }

    private View findToolbarLayout() {
        return findViewById(R.id.toolbar_layout);
    }

    /**
     * Created once; it forwards to whichever actionModeHelper is in place at call time.
     */
    @Override
    public ViewAnimationController.VisibilityController getVisibilityController() {
        if (actionModeCallback == null) {
            actionModeCallback = new ActionModeCallback();
        }
        return actionModeCallback;
    }

    @Override
    public void onPrepareMenu() {
        replyMenuFragment.updateMenuState();
    }

    /**
     * Throws IllegalArgumentException when there is no header. "current_header" is the key
     * extractHeaderInfo reads on restore, and helper state is saved only once an adapter exists.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (provideCurrentHeader() == null) {
            throw new IllegalArgumentException("OnSaveInstanceState mAdapter.getCurrentHeader is null");
        }
        outState.putParcelable("current_header", provideCurrentHeader());
        AdapterListeners helper = getAdapterHelper();
        if (helper != null) {
            helper.saveState(outState);
        }
    }

    @Override
    public MailViewFragment.HeaderInfo<?> provideCurrentHeader() {
        return currentHeader;
    }

    /**
     * Before setAdapter the header is only stored; after it, each change notifies the adapter and
     * so reaches dataSetObserver.
     */
    protected void setCurrentHeader(MailViewFragment.HeaderInfo<?> header) {
        this.currentHeader = header;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the same dimension whether or not addActionBarHeight is set.
     */
    @Override
    public int getHeaderTopPadding(boolean addActionBarHeight) {
        return getResources().getDimensionPixelSize(R.dimen.mailview_header_top_margin);
    }

    /**
     * Subclasses return the headless fragment that supplies headers to the pager;
     * addAccessorFragment calls this only when no fragment with the accessor tag exists.
     */
    protected abstract SuggestionListAdapter buildMailViewIntent(MailViewFragment.HeaderInfo<?> header);

    /**
     * Passes the same flag as both arguments to the controller that is current when it is called,
     * so it follows the swaps made when action mode starts and ends.
     */
    public class ActionModeCallback extends ViewAnimationController.BlockingVisibilityController {

        @Override
        public void setVisible(boolean isVisible) {
            actionModeHelper.setVisible(isVisible, isVisible);
        }
    }

    /**
     * SWIPE is the default after each selection, INTERNAL marks moves made by syncCurrentPage, and
     * BUTTON sends showTutorialIfNeeded down the hint path.
     */
    private enum PageChangeMethod {
        SWIPE,
        BUTTON,
        INTERNAL
    }

    private static class TutorialAnimationListener implements Animation.AnimationListener {

        private View view;

        private TutorialAnimationListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            view.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * savedBundle is transient, so a serialized and rebuilt event carries a null bundle and
     * setAdapter then restores nothing.
     */
    private static class OpenMailEvent extends FragmentAccessEvent<MailboxHostFragment> {

        private static final long serialVersionUID = -4703733790540668149L;

        private final transient Bundle savedBundle;

        protected OpenMailEvent(MailboxHostFragment fragment, Bundle savedInstanceState) {
            super(fragment);
            savedBundle = savedInstanceState;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // access() declares AccessibilityException; if either check throws, setAdapter and
            // onEventComplete are not reached.
            new ActionBuilderImpl<>(getFragmentOrThrow().getContext(), getDataManagerOrThrow())
                    .withAccessCallBack(holder)
                    .performChecks();
            ReadActivity activity = (ReadActivity) getFragmentOrThrow().getActivity();
            new ActivityAccess(activity).checkAccess();
            activity.setAdapter(activity.createAdapter(), savedBundle);
            onEventComplete();
        }

    }
}
