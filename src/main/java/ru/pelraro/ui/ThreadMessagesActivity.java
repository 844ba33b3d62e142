/*
 * Shows the messages of one mail thread in a two-panel screen, with a floating reply menu and a
 * toolbar that slides with the content. onCreate reads the MailThreadRepresentation from the
 * launching intent, then either adds a ThreadMessagesFragment under the tag
 * "thread_messages_fragment" or recovers it, and posts an account-change access event. While the
 * activity is resumed, a data observer watches the fragment's message list so that the reply menu
 * and the toolbar track whether the thread is empty. Reply, reply-all and forward collect extras
 * in a serializable builder and post an access event, which checks folder access before it opens
 * the write screen.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import gmail.google.mail.app.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.mailbox.AccessFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.fragments.mailbox.ReplyMenuFragment;
import ru.pelraro.fragments.mailbox.ThreadMailHeaderInfo;
import ru.pelraro.fragments.mailbox.ThreadMessagesFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.RelativeLayoutPosition;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ActionBuilder;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.uikit.actionbar.ViewAnimationController;
import ru.pelraro.uikit.actionbar.SlideAnimationController;
import ru.pelraro.ui.writemail.WriteActivity;

public class ThreadMessagesActivity extends TwoPanelActivity implements ReplyMenuFragment.ReplyMenuListener, MailViewProvider, DateRangeListener {

    /**
     * Assigned in onCreate, either freshly created or looked up by tag after recreation. Most
     * other methods look the fragment up again through getThreadFragment instead of reading this
     * field.
     */
    private ThreadMessagesFragment threadFragment;
    /**
     * A single instance is registered in onResumeFragments and unregistered in onPause, so its
     * remembered count carries over between pause and resume.
     */
    private RecyclerView.AdapterDataObserver messageCountObserver = new MessageCountObserver();

    private CustomTabletLandscapeToolbar toolbar;
    private ToolbarStateListener toolbarListener;
    /**
     * Created lazily by getAnimationController, using views that exist only after setContentView.
     */
    private ViewAnimationController layoutHelper;

    @Override
    @Analytics
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the layout is set, but used only when there is no saved state.
        final MailThreadRepresentation threadRepresentation = getThreadRepresentation();
        setContentView(R.layout.thread_messages_activity);
        toolbar = (CustomTabletLandscapeToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The reply menu starts disabled and is enabled by onPrepareMenu once the thread has
        // messages.
        findFloatingMenu().setEnabled2(false);
        // After recreation the fragment manager has already restored the fragment under the same
        // tag, so it is looked up rather than replaced.
        if (savedInstanceState == null) {
            threadFragment = ThreadMessagesFragment.newInstance(threadRepresentation);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.thread_messages_fragment_container, threadFragment, "thread_messages_fragment")
                    .commitAllowingStateLoss();
        } else {
            threadFragment = (ThreadMessagesFragment) getSupportFragmentManager().findFragmentByTag("thread_messages_fragment");
        }
        postAccessEvent(new ChangeAccountAccessEvent(getAccessorFragment()));

        // Records whether the screen was opened from a push notification. Nothing is logged when
        // the activity is a NullContextWrapper.
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("fromPush", String.valueOf(isLaunchFromPush()));
        if(!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("ThreadMessages_View", eventParams);
        }
    }

    @Override
    protected void handleActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        // The thread fragment sees the result before the base class handles it.
        ThreadMessagesFragment fragment = getThreadFragment();
        if (fragment != null) {
            fragment.onRequestResult(requestCode, resultCode, data);
        }
        super.handleActivityResult(requestCode, resultCode, data);
    }

    private MailThreadRepresentation getThreadRepresentation() {
        // Requires the intent to carry extras holding the parcelable under
        // "thread_representation".
        return getIntent().getExtras().getParcelable("thread_representation");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the account-change event is repeated here. The thread fragment is not replaced.
        postAccessEvent(new ChangeAccountAccessEvent(getAccessorFragment()));
    }

    @Override
    protected void handleLaunchFromPush() throws AccessibilityException {
        if (isLaunchFromPush()) {
            MailThreadRepresentation representation = getThreadRepresentation();
            if (representation != null) {
                // Switches to the thread's account and folder so the mailbox state matches the
                // thread opened from the notification.
                selectAccount(representation.getMailThread().getAccountName(), representation.getFolderId());
            }
        }
    }

    @Override
    public void onFolderLoginCompleted() {
        super.onFolderLoginCompleted();
        ThreadMessagesFragment fragment = getThreadFragment();
        if (fragment != null) {
            fragment.clearDecorationCache();
        }
    }

    /**
     * A result counts as an entity action only when it is RESULT_OK and maps to a known
     * EntityAction. A MOVE counts only if the destination folder does not have threads enabled, so
     * a move into a threaded folder returns false.
     */
    @Override
    protected boolean isEntityActionResult(RequestCode requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            EntityAction action = EntityAction.from(requestCode);
            if (action == EntityAction.MOVE) {
                // If the extra is missing, -1 is passed to isThreadEnabled unchanged.
                long destinationFolderId = data.getLongExtra("destination_folder_id", -1);
                return !MailBoxFolder.isThreadEnabled(destinationFolderId);
            } else if (action != null) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    @Override
    protected RelativeLayoutPosition getContainerLayout() {
        View findViewById = findViewById(R.id.fragment_root_view);
        // Returns null whenever the root view is not a RelativeLayoutPosition.
        return findViewById instanceof RelativeLayoutPosition ? (RelativeLayoutPosition) findViewById : null;
    }

    @Nullable
    @Override
    protected ViewGroup getMailViewContainer() {
        return (ViewGroup) findViewById(R.id.message_fragment_container);
    }

    @Nullable
    @Override
    protected ReplyMenuFragment getReplyMenuFragment() {
        return findFloatingMenu();
    }

    @Override
    protected MailsAbstractFragment getMailFragment() {
        return threadFragment;
    }

    @Override
    protected boolean isSlideEnabled() {
        // Sliding between panels is blocked while the thread list is in edit mode.
        return super.isSlideEnabled() && !threadFragment.isEditMode();
    }

    @Override
    protected void onMailHeaderSelected(MailViewFragment.HeaderInfo headerInfo) {
        super.onMailHeaderSelected(headerInfo);
        if (threadFragment != null) {
            // The header is stored on the fragment as pending.
            threadFragment.setPendingHeader(headerInfo);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Registered once fragments are resumed. The immediate onPrepareMenu call then brings the
        // menu in line with the current message count, because the observer reacts only to later
        // changes.
        getThreadFragment().registerMailsObserver(messageCountObserver);
        onPrepareMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The initial slide state is scheduled before the panels are updated.
        getAnimationController().scheduleInitialState();
        updatePanelState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getThreadFragment().unregisterMailsObserver(messageCountObserver);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded reply menu. A screen opened from a push goes to
        // SlideStackActivity, clearing the activities above it without animation. Otherwise normal
        // back runs with a fade-out.
        if (findFloatingMenu().getMenu().isExpanded()) {
            findFloatingMenu().collapseMenu();
        } else if(isLaunchFromPush()) {
            Intent intent = new Intent(this, SlideStackActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
            overridePendingTransition(0, R.anim.fade_out);
        }
    }

    private ReplyMenuFragment findFloatingMenu() {
        return (ReplyMenuFragment) getSupportFragmentManager().findFragmentById(R.id.floating_menu_fragment);
    }

    @Override
    public void onPrepareMenu() {
        // The menu is enabled only when the thread has at least one message. The same flag becomes
        // the controller's second visibility argument, while the primary visibility stays as it
        // is.
        boolean enabled = !getThreadFragment().attachDecoration().isEmpty();
        ReplyMenuFragment fragment = findFloatingMenu();
        if (fragment != null) {
            fragment.setEnabled2(enabled);
        }
        getAnimationController().setVisible(getAnimationController().isPrimaryVisible(), enabled);
    }

    @Override
    protected boolean hasMailView() {
        // True when a mail view fragment is present or the thread has any messages.
        return getMailViewFragment() != null || !getThreadFragment().attachDecoration().isEmpty();
    }

    private ThreadMessagesFragment getThreadFragment() {
        return (ThreadMessagesFragment) getSupportFragmentManager().findFragmentByTag("thread_messages_fragment");
    }

    @Override
    public void onEditModeChanged(boolean valve) {
        super.onEditModeChanged(valve);
        // Entering edit mode forces both toolbar parts visible and collapses the reply menu. Slide
        // and toolbar navigation are disabled while editing and turned back on when it ends.
        if (valve) {
            getAnimationController().setVisible(true, true);
            findFloatingMenu().collapseMenu();
        }
        setSlideEnabled(!valve);
        toolbar.setNavigationEnabled(!valve);
    }

    @Override
    public void openMenu() {
        // From a push, this goes through onBackPressed, which leads to SlideStackActivity.
        // Otherwise the activity just finishes.
        if (isLaunchFromPush()) {
            onBackPressed();
        } else {
            finish();
        }
    }


    @Override
    public boolean isHeaderVisible() {
        // The header is shown only in tablet landscape mode.
        return isTabletLandscapeMode();
    }

    @Override
    public int getToolbarHeight() {
        return getResources().getDimensionPixelSize(R.dimen.toolbar_min_height);
    }

    @Override
    public ViewAnimationController getAnimationController() {
        if (layoutHelper == null) {
            // Built on the first call with the root view, the toolbar layout and the action bar
            // mode read from settings. Later calls reuse it, so the mode is read only once.
            layoutHelper = SlideAnimationController.create(findViewById(R.id.fragment_root_view), findViewById(R.id.toolbar_layout), BaseSettingsActivity.getActionBarMode(this));
        }
        return layoutHelper;
    }

    @Override
    public ViewAnimationController.VisibilityController getVisibilityController() {
        if (toolbarListener == null) {
            // Created on first request and reused afterwards.
            toolbarListener = new ToolbarStateListener();
        }
        return toolbarListener;
    }

    @Override
    public void setToolbarTag(String tag) {
        View view = findViewById(R.id.toolbar);
        if (view != null) {
            view.setTag(tag);
        }
    }

    @Override
    public View getContentView() {
        // In tablet landscape the mail view container is the content view. Otherwise it is the
        // fragment's recycler view, or null if the fragment or its view is not available yet.
        if (isTabletLandscapeMode()) {
            return getMailViewContainer();
        } else {
            final ThreadMessagesFragment f = getThreadFragment();
            final View view = f == null ? null : f.getView();
            return view != null ? view.findViewById(R.id.recycler_view) : null;
        }
    }

    protected MailBoxFolder getCurrentFolder() {
        // Looks up the folder whose id the data manager reports as current.
        return getCommonDataManager().getFolder(new AccessCallBackHolder(this, null), getCommonDataManager().getCurrentFolderId());
    }

    @Override
    @Analytics
    public void onReply() {
        // Reply uses only the selected header and does not fall back to the first message as
        // reply-all and forward do. With no selection no intent is posted, but the analytics event
        // is still logged.
        MailViewFragment.HeaderInfo headerInfo = getSelectedHeaderInfo();
        if (headerInfo != null) {
            ActionIntentBuilder intentBuilder = new ActionIntentBuilder(getString(R.string.action_reply));
            // Reply and reply-all share the same action string and are told apart only by this
            // flag.
            intentBuilder.addExtra("reply_all", false);
            // The current folder id is passed along with the reply.
            intentBuilder.addExtra("previous_folder", getCurrentFolder().getId());
            intentBuilder.addExtra("extra_new_mail_params", buildNewMailParameters(headerInfo));
            sendActionEvent(headerInfo, intentBuilder);
        }

        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("Action", String.valueOf("Reply"));
        eventParams.put("Thread", String.valueOf(true));
        if(!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Message_Action", eventParams);
        }
    }

    @Override
    @Analytics
    public void onReplyAll() {
        // Falls back to the thread's first message when no header is selected.
        MailViewFragment.HeaderInfo<?> headerInfo = getCurrentHeaderInfo();
        if (headerInfo != null) {
            ActionIntentBuilder intentBuilder = new ActionIntentBuilder(getString(R.string.action_reply));
            intentBuilder.addExtra("reply_all", true);
            intentBuilder.addExtra("previous_folder", getCurrentFolder().getId());
            intentBuilder.addExtra("extra_new_mail_params", buildNewMailParameters(headerInfo));
            sendActionEvent(headerInfo, intentBuilder);
        }
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("Action", String.valueOf("ReplyAll"));
        eventParams.put("Thread", String.valueOf(true));
        if(!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Message_Action", eventParams);
        }
    }

    @Override
    @Analytics
    public void onForward() {
        MailViewFragment.HeaderInfo<?> headerInfo = getCurrentHeaderInfo();
        if (headerInfo != null) {
            // Forward carries only the new-mail parameters, with no reply_all or previous_folder
            // extra.
            ActionIntentBuilder intentBuilder = new ActionIntentBuilder(getString(R.string.action_forward));
            intentBuilder.addExtra("extra_new_mail_params", buildNewMailParameters(headerInfo));
            sendActionEvent(headerInfo, intentBuilder);
        }
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("Action", String.valueOf("Forward"));
        eventParams.put("Thread", String.valueOf(true));
        if(!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Message_Action", eventParams);
        }
    }

    private void sendActionEvent(final MailViewFragment.HeaderInfo<?> headerInfo, ActionIntentBuilder intentBuilder) {
        // The intent is not built here. The builder travels inside the event and is turned into an
        // intent only when the access action runs.
        postAccessEvent(new StartActivityAccessEvent(getAccessorFragment(), headerInfo, intentBuilder));
    }

    private NewMailParameters buildNewMailParameters(MailViewFragment.HeaderInfo headerInfo) {
        return new NewMailParameters.Builder()
                .setHeaderInfo(headerInfo)
                .build();
    }

    private MailViewFragment.HeaderInfo<?> getCurrentHeaderInfo() {
        // A selected header takes priority. Otherwise the header of the first message in the
        // thread is used.
        MailViewFragment.HeaderInfo headerInfo = getSelectedHeaderInfo();
        if (headerInfo == null) {
            headerInfo = getFirstMessageHeaderInfo();
        }
        return headerInfo;
    }

    private MailViewFragment.HeaderInfo getFirstMessageHeaderInfo() {
        List<MailMessage> messages = getThreadFragment().attachDecoration();
        MailMessage firstMessage = messages.isEmpty() ? null : messages.get(0);
        return new MailViewFragment.MailMessageHeaderInfo(firstMessage);
    }

    @Override
    protected <T extends Parcelable> MailViewFragment.HeaderInfo<T> wrapHeaderInfo(MailViewFragment.HeaderInfo<T> headerInfo) {
        // Every header handed to the base class is wrapped together with its thread id.
        return new ThreadMailHeaderInfo<T>(headerInfo, headerInfo.getThreadId());
    }

    /**
     * An access event that opens the write screen for a header. In access it checks access to the
     * header's folder, then starts the built intent from the fragment's activity.
     */
    private static class StartActivityAccessEvent extends FragmentAccessEvent<AccessFragment> {

        private static final long serialVersionUID = 2072031423763589698L;

        private MailViewFragment.HeaderInfo<?> mHeaderInfo;
        private ActionIntentBuilder mIntentBuilder;

        protected StartActivityAccessEvent(AccessFragment fragment, MailViewFragment.HeaderInfo<?> headerInfo, ActionIntentBuilder intentBuilder) {
            super(fragment);
            this.mHeaderInfo = headerInfo;
            this.mIntentBuilder = intentBuilder;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // The folder access check uses the folder id from the header, not the activity's
            // current folder.
            new ActionBuilderImpl<>(getFragmentOrThrow().getContext(), getDataManagerOrThrow())
                    .withAccessCallBack(accessCallBackHolder).withFolderAccessCheck(mHeaderInfo.getFolderId())
                    .doAction(new ActionBuilder.AccessAction() {
                        @Override
                        public void run() {
                            AccessFragment fragment = getFragmentOrThrow();

                            // Open the write screen only while the fragment is still attached to an activity
                            if (fragment.getActivity() != null) {
                                fragment.getActivity().startActivity(mIntentBuilder.build());
                            }
                        }
                    });
            // Marks the event complete once doAction has returned.
            onEventComplete();
        }

        @Override
        public boolean onCancelled() {
            // Always returns false from onCancelled.
            return false;
        }
    }

    /**
     * Calls onPrepareMenu only when the thread goes from empty to non-empty or back, not on
     * every change. With lastCount 3 and count 5 nothing happens; with 3 and 0 the menu is
     * refreshed. lastCount starts at 0, so the first change that shows messages always enables the
     * menu.
     */
    private class MessageCountObserver extends RecyclerView.AdapterDataObserver {

        private int lastCount = 0;

        @Override
        public void onChanged() {
            // The current size of the thread's message list is compared with the last size the
            // observer saw.
            int count = getThreadFragment().attachDecoration().size();
            if ((lastCount == 0 && count > 0) || (lastCount > 0 && count == 0)) {
                onPrepareMenu();
            }

            lastCount = count;
        }
    }

    public class ToolbarStateListener extends ViewAnimationController.BlockingVisibilityController {

        @Override
        public void setVisible(boolean visible) {
            // Hiding hides both parts. Showing makes the second part visible only when the thread
            // has messages, which matches the rule in onPrepareMenu.
            getAnimationController().setVisible(visible, visible && !getThreadFragment().attachDecoration().isEmpty());
        }
    }

    /**
     * Holds an action string and serializable extras so that the request can be stored in the
     * serializable access event and built into an intent later.
     */
    private static class ActionIntentBuilder implements Serializable {

        private static final long serialVersionUID = -4253441806827110403L;

        private final String mAction;
        /**
         * A HashMap, so the order in which extras are copied into the intent is not defined.
         */
        private final Map<String, Serializable> mExtras = new HashMap<>();

        private ActionIntentBuilder(String action) {
            mAction = action;
        }

        public String getAction() {
            return mAction;
        }

        public Map<String, Serializable> getExtras() {
            return mExtras;
        }

        /**
         * Adding an extra under an existing key replaces the earlier value.
         */
        public void addExtra(String key, Serializable value) {
            mExtras.put(key, value);
        }

        public Intent build() {
            // The base intent comes from WriteActivity for the given action. Each stored extra is
            // then copied onto it.
            Intent intent = WriteActivity.createActionIntent(mAction);
            for (Map.Entry<String, Serializable> e : mExtras.entrySet()) {
                intent.putExtra(e.getKey(), e.getValue());
            }
            return intent;
        }
    }
}
