/*
 * Shows one mail thread: a thread header plus its message list, driven by a
 * ThreadMessagesController built from the thread representation stored in the arguments. The
 * representation is refreshed by ThreadRepresentationEvent, posted on view creation, on controller
 * attach and when ResourceChangeObserver reports folder or thread changes; each match is written
 * back to the arguments and the header adapter. Header buttons and the popup send read, flag,
 * folder-selection, spam, archive and trash actions through a ThreadListEditModeController.
 * Successful thread actions, or a message count of zero, close the screen and forward any undo
 * extra to SlideStackActivity. Quick actions are reported to analytics.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.adapter.ThreadHeaderAdapter;
import ru.pelraro.fragments.view.ThreadHeaderPopupWindow;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.folders.ThreadMessagesController;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ShowNotificationTask;

@LogConfig(logLevel = Level.V, logTag = "ThreadMessagesFragment")
public class ThreadMessagesFragment extends BaseAdvertisingFragment implements ThreadHeaderPopupWindow.ThreadActionListener {

    /**
     * Assigned only in buildController. reloadThread, getAdsManager2, getFolderId2, applyEditState
     * and the toggles all read it, so a controller must be built before any of them runs.
     */
    private ThreadHeaderAdapter headerAdapter;

    /**
     * Registered in onCreate and unregistered in onDestroy before super, so change notifications
     * stop before the base tear-down.
     */
    private ResourceObserver resourceObserver = new ResourceChangeObserver();
    /**
     * Created in onCreate; every thread-level action from the header and the popup goes through
     * it.
     */
    private ThreadListEditModeController threadActions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        threadActions = new WaitThreadEditModeController(this);
        getDataManager2().registerObserver(resourceObserver);
        // Tells the data manager which thread was opened, using the id from the arguments set by
        // newInstance.
        getDataManager2().onThreadLoaded(getThreadRepresentation().getMailThread().getId());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume posts an event whose clear-notification config is scoped to this thread id;
        // see appendClearPushParams.
        postAccessEvent(new ResetPushNotificationsEvent(this));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private static class ResetPushNotificationsEvent extends MailsAbstractFragment.BaseResetPushNotificationsEvent<ThreadMessagesFragment> {

        protected ResetPushNotificationsEvent(ThreadMessagesFragment fragment) {
            super(fragment);
        }

        @Override
        protected void appendClearPushParams(ShowNotificationTask.ClearNotificationConfig.Builder builder, CommonDataManager dataManager2, ThreadMessagesFragment fragment2) {
            // Restricts the clear config to the current thread, using the id taken from the header
            // adapter.
            builder.setThreadId(fragment2.getAdsManager2());
        }
    }

    @Override
    protected String releaseController() {
        // The statistic name is derived from the folder of the representation stored in the
        // arguments.
        return MailBoxFolder.getStatisticName(getThreadRepresentation().getFolderId());
    }

    @Override
    public void onDestroy() {
        getDataManager2().unregisterObserver(resourceObserver);
        super.onDestroy();
    }

    /**
     * The representation goes into the arguments under the key that getThreadRepresentation and
     * updateRepresentation use. A fragment made with the plain constructor has no arguments to
     * read.
     */
    public static ThreadMessagesFragment newInstance(MailThreadRepresentation mailThreadRepresentation) {

        Bundle args = new Bundle();
        args.putParcelable("mail_thread_representation", mailThreadRepresentation);

        ThreadMessagesFragment fragment = new ThreadMessagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Collection<Detachable<?>> prepareDetachables(Intent intent) {
        // Takes the transition extra off the activity intent so later reads of that intent no
        // longer find it; the detachables stay the base class's.
        intent.removeExtra("extra_mail_view_transition");
        return super.prepareDetachables(intent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The controller is requested first because headerAdapter is assigned only while building
        // it; updateRefreshState, loadBanners and reloadThread follow once it exists.
        getController();
        updateRefreshState();
        // Restores the title saved in onSaveInstanceState, or "" on first creation.
        setActionBarTitle(getAbTitle(savedInstanceState));
        setHasOptionsMenu(true);
        loadBanners();
        reloadThread();
        // Tags this recycler as a thread list under threads_recycler_tag_key.
        getRecyclerView().setTag(R.id.threads_recycler_tag_key, true);
    }

    private String getAbTitle(Bundle savedInstanceState) {
        return savedInstanceState == null ? "" : savedInstanceState.getString("ab_title");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the key that getAbTitle reads back. This relies on an AppCompat host whose
        // action bar has a title.
        outState.putString("ab_title", ((AppCompatActivity) getActivity()).getSupportActionBar().getTitle().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected BaseMessagesController<?, ?> createController() {
        // Building the controller also assigns headerAdapter. The mail list then gets click
        // handling, and the headers adapter gets the banner listeners.
        BaseMessagesController<?, ?> controller = buildController();
        controller.getMailsAdapter().setMailActions(getClickListenerFactory());
        controller.getMailsAdapter().setClickCallback(this);
        getHeadersAdapter().notifySelection((BannerClickListenerFactory) this);
        getHeadersAdapter().notifyData(new BannerActionListener());
        return controller;
    }

    private BaseMessagesController<?, ?> buildController() {
        // This fragment and the edit-mode controller are passed in, together with the
        // representation from the arguments. The listener fields used below are set by field
        // initializers, so they are non-null when this runs.
        ThreadMessagesController controller = new ThreadMessagesController(this,
                getSwipeRefreshLayout(), new HeadersRefreshCallback(),
                this, new WaitMessageEditModeController(this), getThreadRepresentation());
        headerAdapter = controller.getHeaderAdapter();
        headerAdapter.setOverflowClickListener(headerPopupListener);
        headerAdapter.setUnreadClickListener(readToggleListener);
        headerAdapter.setFlagClickListener(flagToggleListener);
        return controller;
    }

    @Override
    protected void attachController(BaseMessagesController<?, ?> controller) {
        super.attachController(controller);
        // Reloads after every attach so a newly attached controller shows the latest
        // representation.
        reloadThread();
    }

    private MailThreadRepresentation getThreadRepresentation() {
        // Stays current because updateRepresentation writes each newer representation back under
        // this key.
        return getArguments().getParcelable("mail_thread_representation");
    }

    public void registerMailsObserver(RecyclerView.AdapterDataObserver adapterDataObserver) {
        // Goes through getController(), so the observer lands on the current controller's mail
        // adapter.
        getController().getMailsAdapter().registerAdapterDataObserver(adapterDataObserver);
    }

    public void unregisterMailsObserver(RecyclerView.AdapterDataObserver adapterDataObserver) {
        getController().getMailsAdapter().unregisterAdapterDataObserver(adapterDataObserver);
    }

    public String getAdsManager2() {
        // Thread id of the shown thread, taken from the header adapter's representation, which
        // updateRepresentation keeps current.
        return headerAdapter.getThreadRepresentation().getMailThread().getId();
    }

    private long getFolderId2() {
        return headerAdapter.getThreadRepresentation().getFolderId();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.thread_messages_fragment;
    }

    @Override
    public String buildTitle(int start, int end) {
        // Only end is used; e.g. buildTitle(1, 12) returns "12".
        return String.valueOf(end);
    }

    @Override
    protected void loadData() {
        // Loading here only signals the start through the headers accessor.
        getHeadersAccessor2().onLoadStarted();
    }

    public void clearDecorationCache() {
        getHeadersAccessor2().onClear();
    }

    @Override
    protected Advertising.Location getLocation() {
        return Advertising.Location.THREAD;
    }

    public List<MailMessage> attachDecoration() {
        // Returns a fresh empty list when there is no view; otherwise it returns the mail
        // adapter's items with an unchecked cast.
        return getView() == null ? new ArrayList<MailMessage>() : (List<MailMessage>) getController().getMailsAdapter().getItems();
    }

    private void handleUndoExtra(Intent intent) {
        // Intents without the undo extra are left untouched and start nothing.
        if (intent.hasExtra("extra_undo")) {
            Intent mainActivityIntent = new Intent(getActivity(), SlideStackActivity.class);
            mainActivityIntent.putExtra("extra_undo", intent.getStringExtra("extra_undo"));
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(mainActivityIntent);
            // The extra is removed after forwarding so the same undo is not passed on twice.
            intent.removeExtra("extra_undo");
        }
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // A thread-level move, spam, remove or archive that succeeded leaves the thread screen and
        // hands any undo on to SlideStackActivity.
        if (resultCode == Activity.RESULT_OK) {
            if (isThreadAction(requestCode)) {
                getActivity().finish();
                handleUndoExtra(data);
            }
        }
        // Mail-level results trigger a recount whatever the result code; the data intent lets the
        // count event pass an undo on if the thread became empty.
        if (isMailAction(requestCode)) {
            postAccessEvent(new GetThreadMessagesCountInOrdinaryFoldersEvent(this, data));
        }
        super.onRequestResult(requestCode, resultCode, data);
    }

    @Override
    protected void onFolderLoaded(MailBoxFolder resolvedFolder) {
        // Clears the action bar title once the folder is resolved.
        setActionBarTitle("");
    }

    @Override
    protected void applyEditState(boolean editMode) {
        super.applyEditState(editMode);
        getController();
        // The thread header stays disabled while edit mode is on.
        headerAdapter.setEnabled(!editMode);
    }

    public static boolean isThreadAction(RequestCode requestCode) {
        // Both tests must pass: e.g. MOVE on a THREAD entity gives true, while MOVE on a MAIL
        // entity or MARK-style actions give false.
        EntityAction action = EntityAction.from(requestCode);
        boolean isCorrectAction = action == EntityAction.SPAM
                || action == EntityAction.MOVE
                || action == EntityAction.REMOVE
                || action == EntityAction.ARCHIVE;
        boolean isCurrentAction = EntityAction.getEntity(requestCode) == EntityAction.Entity.THREAD;
        return isCorrectAction && isCurrentAction;
    }

    public static boolean isMailAction(RequestCode requestCode) {
        // True for any MAIL-entity request, and also for READ_MAIL.
        return EntityAction.getEntity(requestCode) == EntityAction.Entity.MAIL || requestCode == RequestCode.READ_MAIL;
    }

    private void postCountEvent() {
        postAccessEvent(new GetThreadMessagesCountInOrdinaryFoldersEvent(this, null));
    }

    @Override
    public void detachDecoration() {
        // Popup callbacks each pass the current thread id to threadActions; folder selection also
        // passes the thread's folder id.
        threadActions.showFolderSelectionDialog(getFolderId2(), getAdsManager2());
    }

    @Override
    public void onMoveToBin() {
        threadActions.showMarkSpamDialog(getAdsManager2());
    }

    @Override
    public void onDelete() {
        threadActions.moveFromTrashOrToTrash(getAdsManager2());
    }

    @Override
    public void onMarkSpam() {
        threadActions.showArchiveDialog(getAdsManager2());
    }

    public void onReadToggle() {
        // An unread thread gets UNREAD_UNSET, i.e. becomes read; a read thread gets UNREAD_SET.
        if (headerAdapter.getThreadRepresentation().isUnread()) {
            setRead();
        } else {
            setUnread();
        }
    }

    public void onFlagToggle() {
        // Same toggle pattern for the flag: FLAG_UNSET when flagged, FLAG_SET otherwise.
        if (headerAdapter.getThreadRepresentation().isFlagged()) {
            clearFlag();
        } else {
            setFlag();
        }
    }

    private void setUnread() {
        threadActions.applyMark(MarkOperation.UNREAD_SET, getAdsManager2());
    }

    private void setRead() {
        threadActions.applyMark(MarkOperation.UNREAD_UNSET, getAdsManager2());
    }

    private void clearFlag() {
        threadActions.applyMark(MarkOperation.FLAG_UNSET, getAdsManager2());
    }

    private void setFlag() {
        threadActions.applyMark(MarkOperation.FLAG_SET, getAdsManager2());
    }

    private void updateRepresentation(MailThreadRepresentation representation) {
        // The arguments are updated as well, so getThreadRepresentation and a recreated fragment
        // start from the newest representation.
        getArguments().putParcelable("mail_thread_representation", representation);
        headerAdapter.setThreadRepresentation(representation);
    }

    private final View.OnClickListener readToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onReadToggle();
        }
    };

    private final View.OnClickListener flagToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onFlagToggle();
        }
    };

    private View.OnClickListener headerPopupListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showHeaderPopup(view);
        }
    };

    public void showHeaderPopup(View view) {
        // Offers every ThreadAction and makes this fragment the listener. The popup drops below
        // the anchor view, shifted down by thread_header_popup_y_offset.
        new ThreadHeaderPopupWindow(getActivity(), Arrays.asList(ThreadHeaderPopupWindow.ThreadAction.values()), this)
                .showAsDropDown(view, 0, getResources().getDimensionPixelSize(R.dimen.thread_header_popup_y_offset));
    }

    private void reloadThread() {
        MailThreadRepresentation representation = headerAdapter.getThreadRepresentation();
        // Posts a lookup for the thread's id and folder id; if a match is found,
        // ThreadRepresentationEvent calls updateRepresentation.
        postAccessEvent(new ThreadRepresentationEvent(this, representation.getMailThread().getId(), representation.getFolderId()));
    }

    @Override
    @Analytics
    protected void performMark(MarkOperation markOperation, Comparable<?> item) {
        // After the base action, logs a quick-action event. Params keep insertion order, e.g.
        // {Thread=true, Action=<name of the mark>}.
        super.performMark(markOperation, item);
        Map<String, String> params = new LinkedHashMap<>();
        ContextWrapper contextWrapper;
        // NullContextWrapper marks the not-added case, and the instanceof test below then skips
        // logging.
        if (isAdded()) {
            contextWrapper = getActivity();
        } else {
            contextWrapper = new NullContextWrapper();
        }
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        params.put("Action", String.valueOf(markOperation.getNameForLogger()));
        if (!(contextWrapper instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(contextWrapper).logEvent("MessageList_Quick_Action", params);
        }
    }

    @Override
    @Analytics
    protected void performToggle(Comparable<?> item) {
        // Same analytics pattern as performMark, but with a fixed Action value.
        super.performToggle(item);
        Map<String, String> params = new LinkedHashMap<>();
        ContextWrapper contextWrapper;
        if (isAdded()) {
            contextWrapper = getActivity();
        } else {
            contextWrapper = new NullContextWrapper();
        }
        params.put("Action", String.valueOf("Move"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(contextWrapper instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(contextWrapper).logEvent("MessageList_Quick_Action", params);
        }
    }

    @Override
    @Analytics
    protected void performSelect(Comparable<?> item) {
        // Same analytics pattern with a fixed Action value.
        super.performSelect(item);
        Map<String, String> params = new LinkedHashMap<>();
        ContextWrapper contextWrapper;
        if (isAdded()) {
            contextWrapper = getActivity();
        } else {
            contextWrapper = new NullContextWrapper();
        }
        params.put("Action", String.valueOf("MoveToBin"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(contextWrapper instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(contextWrapper).logEvent("MessageList_Quick_Action", params);
        }
    }

    @Override
    @Analytics
    protected void performRemove(Comparable<?> item) {
        // Same analytics pattern with a fixed Action value.
        super.performRemove(item);
        Map<String, String> params = new LinkedHashMap<>();
        ContextWrapper contextWrapper;
        if (isAdded()) {
            contextWrapper = getActivity();
        } else {
            contextWrapper = new NullContextWrapper();
        }
        params.put("Action", String.valueOf("Delete"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(contextWrapper instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(contextWrapper).logEvent("MessageList_Quick_Action", params);
        }
    }

    @Override
    @Analytics
    protected void performMove(Comparable<?> item) {
        // Same analytics pattern with a fixed Action value.
        super.performMove(item);
        Map<String, String> params = new LinkedHashMap<>();
        ContextWrapper contextWrapper;
        if (isAdded()) {
            contextWrapper = getActivity();
        } else {
            contextWrapper = new NullContextWrapper();
        }
        params.put("Action", String.valueOf("MarkNoSpam"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(contextWrapper instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(contextWrapper).logEvent("MessageList_Quick_Action", params);
        }
    }

    @Override
    @Analytics
    protected void performLabel(Comparable<?> item) {
        // Same analytics pattern with a fixed Action value.
        super.performLabel(item);
        Map<String, String> params = new LinkedHashMap<>();
        ContextWrapper contextWrapper;
        if (isAdded()) {
            contextWrapper = getActivity();
        } else {
            contextWrapper = new NullContextWrapper();
        }
        params.put("Action", String.valueOf("MarkSpam"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(contextWrapper instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(contextWrapper).logEvent("MessageList_Quick_Action", params);
        }
    }

    @Override
    @Analytics
    public void performShow() {
        // Same analytics pattern with a fixed Action value.
        super.performShow();
        Map<String, String> params = new LinkedHashMap<>();
        ContextWrapper contextWrapper;
        if (isAdded()) {
            contextWrapper = getActivity();
        } else {
            contextWrapper = new NullContextWrapper();
        }
        params.put("Action", String.valueOf("Show"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(contextWrapper instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(contextWrapper).logEvent("MessageList_Quick_Action", params);
        }
    }

    /**
     * Once headers finish refreshing, the previous selection is put back on the reloaded items.
     */
    private class HeadersRefreshCallback extends BaseAdvertisingFragment.RefreshCallback<MailMessage> {

        @Override
        public void onRefreshHeadersComplete() {
            super.onRefreshHeadersComplete();
            restoreSelection();
        }
    }

    private static class ThreadRepresentationEvent extends FragmentAccessEvent<ThreadMessagesFragment> {

        /**
         * Events are serializable; keeping this constant lets saved events be read back.
         */
        private static final long serialVersionUID = 3498030758494357826L;

        private final String mThreadId;
        private final long mFolderId;

        private ThreadRepresentationEvent(ThreadMessagesFragment fragment, String threadId, long folderId) {
            super(fragment);
            mThreadId = threadId;
            mFolderId = folderId;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // Loads the cached thread list of the folder; this event is both the access callback
            // target and the completion listener.
            List<MailThreadRepresentation> loadedThreads = (List<MailThreadRepresentation>) getDataManagerOrThrow()
                    .getThreadsLoader()
                    .getFromCache(mFolderId)
                    .withAccessCallBack(holder)
                    .withCompleteListener(this)
                    .load();
            ThreadMessagesFragment fragment = getFragmentOrThrow();
            // The first representation whose id matches wins; if none matches, the fragment keeps
            // its current representation.
            for (MailThreadRepresentation representation : loadedThreads) {
                if (representation.getMailThread().getId().equals(mThreadId)) {
                    fragment.updateRepresentation(representation);
                    break;
                }
            }
        }
    }

    public static class GetThreadMessagesCountInOrdinaryFoldersEvent extends FragmentAccessEvent<ThreadMessagesFragment> {

        private static final long serialVersionUID = 8798238734050612092L;
        /**
         * Transient, so it is null after the event is restored from serialized state; the code
         * below tests it for null.
         */
        private final transient Intent intent;
        /**
         * Starts at MAX_VALUE so an event that has not run never reads as an empty thread.
         */
        private int count = Integer.MAX_VALUE;

        public GetThreadMessagesCountInOrdinaryFoldersEvent(ThreadMessagesFragment fragment, Intent intent) {
            super(fragment);
            this.intent = intent;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            String threadId = getFragmentOrThrow().getAdsManager2();
            // Refreshes the thread's message loader and counts what it holds.
            count = getDataManagerOrThrow().getThreadMessagesLoader().refresh(threadId).countOf();
            // the thread has no messages left: leave the screen
            if ((getFragmentOrThrow().isResumed() || hasUndoExtra(intent)) && count == 0) {
                getFragmentOrThrow().getActivity().finish();
                if (intent != null) {
                    getFragmentOrThrow().handleUndoExtra(intent);
                }
            }
            // Completion is signalled whether or not the screen was closed.
            onEventComplete();
        }

        private boolean hasUndoExtra(Intent intent) {
            return intent != null && this.intent.hasExtra("extra_undo");
        }
    }

    private class ResourceChangeObserver extends ResourceObserver {

        public ResourceChangeObserver() {
            // Listens to three content types: folder lists, thread representation lists and single
            // thread representations.
            super("vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.folder",
                    "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.mail_thread_representation",
                    "vnd.android.cursor.item/vnd.gmail.google.mail.app.content.mail_thread_representation");
        }

        @Override
        public void onChanged() {
            super.onChanged();
            // A change reloads the representation and also recounts messages, which may close an
            // emptied thread.
            reloadThread();
            ThreadMessagesFragment.this.postCountEvent();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            // Invalidation only reloads the representation, without a recount.
            reloadThread();
        }


    }
}
