package ru.pelraro.fragments.mailbox;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.android.internal.util.Predicate;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.ctrl.AppWidgetHelper;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.MailList;
import ru.pelraro.fragments.adapter.AbstractCompositeAdapter;
import ru.pelraro.fragments.adapter.AdapterListeners;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.MailMessageListAdapter;
import ru.pelraro.fragments.adapter.ValueCallback;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.fragments.view.CounterDrawable;
import ru.pelraro.mailbox.CountsListener;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ActionBuilder;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailMessageId;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.pulltorefresh.SwipeRefreshLayout;
import ru.pelraro.ui.BackPressHandler;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.DateRangeListener;
import ru.pelraro.ui.MailActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.ToolbarHeightProvider;
import ru.pelraro.ui.VisibilityListener;
import ru.pelraro.uikit.actionbar.SlideAnimationController;
import ru.pelraro.uikit.actionbar.ViewAnimationController;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ShowNotificationTask;

/**
 * Base list fragment for one mail folder. It owns a BaseMessagesController that is rebuilt with
 * each view, drives edit mode from the adapter's selected count, and posts access events to
 * refresh the title and counters.
 */
@LogConfig(logLevel = Level.V, logTag = "MailsAbstractFragment")
public abstract class MailsAbstractFragment extends ReceiverFragment<HeadersEvent.AdapterProvider<?>> implements
        ValueCallback<BaseMailMessagesAdapter.MailViewHolder<MailMessageListAdapter.MessageViewHolder, ? extends MailItem<?>>>,
        AdapterListeners.ActionListener, ReplyMenuCallbacks, CountsListener, BackPressHandler {

    private LinearLayoutManager layoutManager;
    private CommonDataManager dataManager;

    private VisibleMailIdCollector collector;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ToolbarHeightProvider host;
    private RefreshListener refreshListener;
    private ViewAnimationController.AnimatorProvider animatorProvider;
    private ViewAnimationController.AnimationBlocker scrollChecker;
    private ViewAnimationController headerHandler;
    private PrefetchScrollListener scrollListener;

    private BaseMessagesController<?, ?> controller;
    private CounterDrawable folderCounter;
    private Bundle savedState;
    private View rootView;
    private MailViewFragment.HeaderInfo<?> pendingHeader;
    /**
     * Each get*ClickListener returns whatever its paired create* method builds. The getter names
     * and the listener classes do not line up one to one, so read the create* method to see which
     * action a getter really triggers.
     */
    private final MailActionListenerFactory clickListenerFactory = new MailActionListenerFactory() {
        @Override
        public View.OnClickListener getMarkClickListener(MarkOperation operation, Comparable<?> mailId) {
            return createMarkClickListener(operation, mailId);
        }

        @Override
        public View.OnClickListener getUnmarkClickListener(MarkOperation operation, Comparable<?> mailId) {
            return createUnmarkClickListener(operation, mailId);
        }

        @Override
        public View.OnClickListener getFolderClickListener(Comparable<?> mailId) {
            return createToggleClickListener(mailId);
        }

        @Override
        public View.OnClickListener getThreadClickListener(Comparable<?> mailId) {
            return createLabelClickListener(mailId);
        }

        @Override
        public View.OnClickListener getMailClickListener(Comparable<?> mailId) {
            return createActionClickListener(mailId);
        }

        @Override
        public View.OnClickListener getSenderClickListener(Comparable<?> mailId) {
            return createFolderClickListener(mailId);
        }

        @Override
        public View.OnClickListener getLabelClickListener(Comparable<?> mailId) {
            return createSelectClickListener(mailId);
        }

        public MailActionClickListener createUnmarkClickListener(MarkOperation operation, Comparable<?> mailId) {
            return new MarkClickListener(operation, mailId);
        }

        public MailActionClickListener createMarkClickListener(MarkOperation operation, Comparable<?> mailId) {
            return new MarkClickListener(operation, mailId);
        }

        public MailActionClickListener createFolderClickListener(Comparable<?> mailId) {
            return new TrashClickListener(mailId);
        }

        public MailActionClickListener createLabelClickListener(Comparable<?> mailId) {
            return new SpamClickListener(mailId);
        }

        public MailActionClickListener createToggleClickListener(Comparable<?> mailId) {
            return new NoSpamClickListener(mailId);
        }

        public MailActionClickListener createSelectClickListener(Comparable<?> mailId) {
            return new FolderSelectionClickListener(mailId);
        }

        public MailActionClickListener createActionClickListener(Comparable<?> mailId) {
            return new ArchiveClickListener(mailId);
        }
    };

    /**
     * Swiping rows is allowed only outside edit mode.
     */
    private final MailList.SwipeCondition mailListCallback = new MailList.SwipeCondition() {
        @Override
        public boolean canSwipe() {
            return !MailsAbstractFragment.this.isEditMode();
        }
    };

    MailActionListenerFactory getClickListenerFactory() {
        return clickListenerFactory;
    }

    protected abstract void loadData();

    protected abstract int getLayoutId();

    protected abstract void onFolderLoaded(MailBoxFolder mailBoxFolder);

    public abstract String buildTitle(int selectedCount, int totalCount);

    /**
     * Only the first row gets a top inset, equal to the toolbar height, so the list starts below
     * the toolbar overlay. The bottom inset is always zero, and both sides are set explicitly
     * because the offsets are reused between rows.
     */
    private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int position = parent.getChildViewHolder(view).getPosition();
            if (position == 0) {
                outRect.top = getTopOffset();
                outRect.bottom = 0;
            } else {
                outRect.top = 0;
                outRect.bottom = 0;
            }
        }
    };

    /**
     * Runs before every frame while attached. It keeps the mail decoration's top offset in step
     * with the current toolbar height. It returns true so drawing is never cancelled.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            getController().getMailsDecor().setOffset(getTopOffset());
            return true;
        }
    };

    protected BaseMailMessagesAdapter<? extends MailItem<?>, ?> getAdapter3() {
        return getController().getMailsAdapter();
    }

    @Override
    public void accept(BaseMailMessagesAdapter.MailViewHolder<MailMessageListAdapter.MessageViewHolder,
            ? extends MailItem<?>> viewHolder) {
        MailItem<?> item = viewHolder.getItem();
        // The header is built by the current controller. The event goes to the host activity, so
        // host must be attached here: it is null after onDetach.
        MailViewFragment.HeaderInfo headerInfo = headerInfoFor(controller, item);
        MailViewFragment.GetMessageEvent event = new MailViewFragment.GetMessageEvent(this, headerInfo, false);
        host.postEvent(event);
    }


    protected abstract BaseMessagesController<?, ?> createController();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context is assumed to be a MailApplication. The collector and host are
        // set up here so they exist before onCreateView.
        dataManager = ((MailApplication) activity.getApplicationContext()).getDataManager();
        collector = new VisibleMailIdCollector();
        host = FileSizeFormatter.cast(activity, ToolbarHeightProvider.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Drop any controller left from an earlier view before building a new one bound to the
        // fresh RecyclerView.
        releaseController();
        int layoutId = getLayoutId();
        View view = inflater.inflate(layoutId, container, false);
        rootView = view;

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe1, R.color.swipe2, R.color.swipe3, R.color.swipe4);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new GalleryItemAnimator());
        recyclerView.addItemDecoration(itemDecoration);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        ((MailList) recyclerView).setSwipeCondition(mailListCallback);
        // The controller is created only after recyclerView exists, because attachController
        // registers listeners on it.
        controller = createController();
        attachController(controller);
        controller.onControllerApplied();

        setRefreshOffsetOnDraw(container);

        return view;
    }

    private void setRefreshOffsetOnDraw(final ViewGroup container) {
        // One-shot listener that removes itself on its first pre-draw. The toolbar height is read
        // only once layout has run, so the refresh indicator sits below the toolbar.
        container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                container.getViewTreeObserver().removeOnPreDrawListener(this);
                swipeRefreshLayout.setProgressBarTopOffset(getTopOffset());
                return true;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps the bundle so restoreSelection and isEditMode can use it until the adapter accepts
        // the selection.
        if (savedInstanceState != null) {
            savedState = savedInstanceState;
            restoreSelection();
        }
        // Edit mode is derived from whether any item is selected after restoring.
        applyEditState(getController().getMailsAdapter().getSelectedCount() > 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseController();
    }

    @Override
    protected View getSnackbarContainer() {
        return getActivity().findViewById(R.id.coordinator_layout);
    }

    /**
     * "edit_state_select_all" takes priority over "edit_state". savedState is cleared only once
     * the adapter reports a successful restore. Until then it is kept for a later retry, and
     * isEditMode keeps reporting the saved edit flag.
     */
    protected void restoreSelection() {
        if (savedState == null) {
            return;
        }

        boolean isSelectionMode = savedState.getBoolean("edit_state_select_all");
        boolean isEditMode = savedState.getBoolean("edit_state");
        BaseMailMessagesAdapter.StateList selectedMails = (BaseMailMessagesAdapter.StateList) savedState.getSerializable("extra_selected_state");

        BaseMailMessagesAdapter adapter = getAdapter3();
        boolean selectionRestored = false;
        if (isSelectionMode) {
            selectionRestored = adapter.restoreState(selectedMails);
        } else if (isEditMode) {
            selectionRestored = adapter.applyState(selectedMails);
        }
        if (selectionRestored) {
            savedState = null;
        }
    }

    @Override
    public HeadersEvent.AdapterProvider<?> getReceiver2() {
        return getController().getReceiver();
    }

    /**
     * Creates the controller on demand, so callers never get null. Calling this while no view
     * exists still runs attachController, which needs recyclerView.
     */
    protected BaseMessagesController<?, ?> getController() {
        if (controller == null) {
            resetController();
        }
        return controller;
    }

    private EditModeController getEditModeController() {
        return getController().getEditModeController();
    }

    /**
     * Full teardown and rebuild. The order matters: release detaches listeners from the old
     * controller before the new one attaches.
     */
    final void resetController() {
        releaseController();
        controller = createController();
        attachController(controller);
        controller.onControllerApplied();
    }

    private void releaseController() {
        if (controller != null) {
            detachController(controller);
            controller.destroy();
            controller = null;
        }
    }

    /**
     * Applies any header stored while no controller existed. It also registers preDrawListener and
     * this fragment's action listener, and reapplies saved adapter state if a restore is still
     * pending.
     */
    protected void attachController(BaseMessagesController<?, ?> controller) {
        setPendingHeader(pendingHeader);
        recyclerView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        getHeadersAdapter().addActionListener((AdapterListeners.ActionListener) this);
        getHeadersAdapter().addStateListener(controller.getHeadersAccessor());
        if (savedState != null) {
            getHeadersAdapter().restoreState(savedState);
        }
    }

    /**
     * Mirrors attachController. Without it, the listeners would outlive the controller that is
     * being destroyed.
     */
    protected void detachController(BaseMessagesController controller) {
        recyclerView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        getHeadersAdapter().removeActionListener(this);
    }

    /**
     * Returns the first following item whose header the editor has not edited, or null at the end
     * of the list. When the header is not found, it falls back to the item at the insertion point.
     */
    public MailViewFragment.HeaderInfo<?> findNextHeader(MailViewFragment.HeaderInfo<?> headerInfo, EditorFactory editFactory) {
        MailViewFragment.HeaderInfo<?> nextHeader = null;
        List<?> headers = getController().getMailsAdapter().getItems();
        // The comparator compares rhs to lhs, so the search assumes the items are ordered by
        // descending message id.
        int id = Collections.binarySearch(headers, headerInfo, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return ((MailMessageId) rhs).getMailMessageId().compareTo(((MailMessageId) lhs).getMailMessageId());
            }
        });
        if (id >= 0) {
            boolean isLast = id >= headers.size() - 1;
            if (!isLast) {
                for (int i = id + 1; i < headers.size(); i++) {
                    MailItem<?> nextItem = (MailItem<?>) headers.get(i);
                    MailViewFragment.HeaderInfo<?> info = headerInfoFor(getController(), nextItem);
                    if (!editFactory.isHeaderEdited(info)) {
                        nextHeader = info;
                        break;
                    }
                }
            }
        } else {
            // A miss returns -(insertion point) - 1, and ~id recovers the insertion point. For
            // example, id = -3 gives next = 2.
            int next = ~id;
            boolean isLast = next > headers.size() - 1;
            if (!isLast) {
                MailItem<?> nextItem = (MailItem<?>) headers.get(next);
                nextHeader = headerInfoFor(getController(), nextItem);
            }
        }
        return nextHeader;
    }

    private <T extends MailItem<?>> MailViewFragment.HeaderInfo<?> headerInfoFor(BaseMessagesController<T, ?> controller, MailItem<?> nextItem) {
        return ((BaseMessagesController) controller).getHeaderInfoFromItem(nextItem);
    }

    @Override
    public void onPrimaryAction() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AdapterListeners.ActionListener) {
            ((AdapterListeners.ActionListener) activity).onPrimaryAction();
        }
    }

    @Override
    public void onSecondaryAction() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AdapterListeners.ActionListener) {
            ((AdapterListeners.ActionListener) activity).onSecondaryAction();
        }
    }

    protected HeadersListener getHeadersAccessor2() {
        return getController().getHeadersAccessor();
    }

    /**
     * Created lazily and then reused, so the same instance can be removed in onPause after being
     * added in createScrollListener.
     */
    ViewAnimationController.AnimationBlocker getScrollChecker() {
        if (scrollChecker == null) {
            scrollChecker = new ViewAnimationController.AnimationBlocker() {
                @Override
                public boolean isReleased() {
                    // Toolbar animation is allowed only when not editing and the list is neither
                    // at the top nor at the bottom.
                    return !isEditMode() && !isAtTop(recyclerView) && !isAtBottom(recyclerView);
                }

                public boolean isAtTop(RecyclerView recyclerView) {
                    // An empty adapter or no laid-out child counts as being at the top.
                    return recyclerView.getAdapter().getItemCount() == 0 ||
                            recyclerView.getChildAt(0) == null ||
                            recyclerView.getChildViewHolder(recyclerView.getChildAt(0)).getPosition() == 0;
                }

                public boolean isAtBottom(RecyclerView recyclerView) {
                    boolean atBottom = recyclerView.getChildAt(recyclerView.getChildCount() - 1) != null &&
                            recyclerView.getChildViewHolder(recyclerView.getChildAt(recyclerView.getChildCount() - 1)).getPosition() ==
                                    recyclerView.getAdapter().getItemCount() - 1;
                    // The bottom counts only when the last item's view type is not 0. With an
                    // empty adapter, this asks for the view type at position -1.
                    int lastItem = recyclerView.getAdapter().getItemViewType(recyclerView.getAdapter().getItemCount() - 1);
                    return atBottom && lastItem != 0;
                }
            };
        }
        return scrollChecker;
    }

    protected ViewAnimationController.AnimatorProvider getAnimatorProvider() {
        if (animatorProvider == null) {
            animatorProvider = new RefreshAnimatorFactory();
        }
        return animatorProvider;
    }

    protected void notifyOnPreDraw() {
        // One-shot refresh on the next frame after resume. The adapter is touched only if a
        // controller still exists then.
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                if (controller != null) {
                    getAdapter3().notifyDataSetChanged();
                }
                return true;
            }
        });
    }

    protected int getTopOffset() {
        return host.getToolbarHeight();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity is assumed to be a MailActivity. The animator provider and scroll listener
        // registered here are unregistered in onPause.
        headerHandler = ((MailActivity) getActivity()).getAnimationController();
        headerHandler.addPrimaryItem(getAnimatorProvider());
        scrollListener = createScrollListener();
        recyclerView.addOnScrollListener(scrollListener);
        notifyOnPreDraw();
        setMenuVisibility(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back by restoreSelection and isEditMode. Keep the names in sync.
        outState.putBoolean("edit_state", isEditMode());
        outState.putBoolean("edit_state_select_all", getAdapter3().isSelectionMode());
        outState.putSerializable("extra_selected_state", getController().getMailsAdapter().getState());
        getHeadersAdapter().saveState(outState);
    }

    @Override
    public void onPause() {
        ((MailActivity) getActivity()).getVisibilityController().removeBlocker(getScrollChecker());
        if (headerHandler != null) {
            headerHandler.removeItem(animatorProvider);
        }
        if (scrollListener != null) {
            scrollListener.cancelPrefetch();
            recyclerView.removeOnScrollListener(scrollListener);
        }
        headerHandler = null;
        super.onPause();
    }

    /**
     * Side effect: it registers the scroll checker as a visibility blocker. Every call must be
     * matched by the removeBlocker in onPause.
     */
    protected PrefetchScrollListener createScrollListener() {
        ViewAnimationController.VisibilityController visibilityController = ((MailActivity) getActivity()).getVisibilityController();
        visibilityController.addBlocker(getScrollChecker());
        return new PrefetchScrollListener(this, visibilityController);
    }

    public CommonDataManager getDataManager2() {
        return dataManager;
    }

    public boolean hasArchiveAction() {
        return dataManager.showArchiveActionInCurrentFolder();
    }

    @Override
    public void onMessageLoadFailed() {
    }

    public void showTitle(String folderName) {
        ((DateRangeListener) getActivity()).onFolderTitleChanged(folderName);
    }

    public void invalidateDecorations() {
        if (recyclerView != null) {
            recyclerView.invalidateItemDecorations();
        }
    }

    /**
     * With no controller, the header is parked in pendingHeader and applied by attachController.
     * Otherwise it is applied at once, or cleared if the host's header is hidden.
     */
    public void setPendingHeader(MailViewFragment.HeaderInfo<?> headerInfo) {
        if (controller == null) {
            pendingHeader = headerInfo;
        } else {
            pendingHeader = null;
            controller.getMailsAdapter().setHeaderInfo(isHostVisible()
                    ? headerInfo
                    : null);
        }
    }

    private boolean isHostVisible() {
        return ((ToolbarHeightProvider) getActivity()).isHeaderVisible();
    }

    @Override
    public void onMessageLoadingStarted() {
    }

    public void notifyDataChanged() {
        getAdapter3().notifyDataSetChanged();
    }

    @Override
    public void onMessageLoaded(BaseCommand<?, ?> command) {
    }

    @Override
    public void onMessageAccessDenied() {
    }

    /**
     * A selection count moving from zero to non-zero enters edit mode, and moving from non-zero to
     * zero leaves it. Any other change only refreshes the title.
     */
    @Override
    public void onItemsCountChanged(int oldCount, int newCount) {
        if (oldCount == 0 && newCount != 0) {
            trackEditModeEnabled();
        } else if (oldCount != 0 && newCount == 0) {
            applyEditState(false);
        } else {
            refreshFolderInfo();
        }
    }

    @Analytics
    private void trackEditModeEnabled() {
        applyEditState(true);
        // Without an attached activity the event is not logged. Edit state is still applied first.
        ContextWrapper holder = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Edit"));
        if (!(holder instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(holder).logEvent("MessageList_Action", params);
        }
    }

    protected void refreshFolderInfo() {
        postAccessEvent(new RefreshFolderEvent(this));
    }

    /**
     * Returns 1 if every selected item is unread, 0 if none is, and -1 if the selection is mixed
     * or empty.
     */
    int findFirstUnread() {
        return findFirstTransition(new Predicate<MailItem<?>>() {
            @Override
            public boolean apply(MailItem<?> item) {
                return item.isUnread();
            }
        });
    }

    // 1 if the predicate holds for every selected item, 0 if for none, -1 if mixed or nothing is selected
    private int findFirstTransition(Predicate<MailItem<?>> predicate) {
        int myId = -1;
        int id = -1;
        for (MailItem<?> entity : getAdapter3().getSelectedItems()) {
            boolean unread = predicate.apply(entity);
            if (myId < 0) {
                myId = unread ? 1 : 0;
            } else {
                if ((myId == 0 && unread) || (myId == 1 && !unread)) {
                    return -1;
                }
            }
            id = myId;
        }
        return id;
    }

    /**
     * The predicate is negated, so 1 means every selected item is unflagged.
     */
    int findFirstUnflagged() {
        return findFirstTransition(new Predicate<MailItem<?>>() {
            @Override
            public boolean apply(MailItem<?> item) {
                return !item.isFlagged();
            }
        });
    }

    public Comparable<?>[] getSelectedIds() {
        // The array is sized from getSelectedCount. If it differs from the id collection's size,
        // toArray still returns every id.
        return getAdapter3().getSelectedIds().toArray(new Comparable[getAdapter3().getSelectedCount()]);
    }

    /**
     * && binds tighter than ||, so a pending saved edit flag makes this true even when no
     * controller exists.
     */
    public boolean isEditMode() {
        return controller != null && getAdapter3().getSelectedCount() > 0 || (savedState != null && savedState.getBoolean("edit_state"));
    }

    public boolean isAllSelected() {
        return controller != null && getAdapter3().isSelectionMode();
    }

    protected MailBoxFolder getCurrentFolder() {
        return dataManager.getFolder(new AccessCallBackHolder((AccessibilityErrorDelegate) getActivity(), null), getCurrentFolderId3());
    }

    protected String getFolderName() {
        MailBoxFolder folder = getCurrentFolder();
        return folder != null ? folder.getName(getActivity()) : null;
    }

    protected void refreshHeaders() {
        getHeadersAccessor2().onRefresh();
    }

    /**
     * In edit mode, back clears the selection and is consumed. That drops the count to zero, and
     * onItemsCountChanged then leaves edit mode.
     */
    @Override
    public boolean handleBackPressed() {
        if (isEditMode()) {
            getAdapter3().deselectAll();
            return true;
        }
        return false;
    }

    public ToolbarHeightProvider getToolbarHost() {
        return host;
    }

    public long getCurrentFolderId3() {
        return dataManager.getCurrentFolderId();
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    protected AdapterListeners getHeadersAdapter() {
        // The endless adapter is assumed to wrap an AbstractCompositeAdapter whose extra is the
        // AdapterListeners.
        AbstractCompositeAdapter adapter = (AbstractCompositeAdapter) getController().getEndlessAdapter().getWrappedAdapter();
        return (AdapterListeners) adapter.getExtra();
    }

    public void refreshAdapter() {
        if (recyclerView.getAdapter() != null) {
            getHeadersAdapter().notifyRefresh();
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public abstract class MailActionClickListener implements View.OnClickListener {
        private Comparable<?> mailId;

        /**
         * A null id is rejected at construction, so performAction always receives a non-null id.
         */
        public MailActionClickListener(Comparable<?> mailId) {
            if (mailId == null) {
                throw new IllegalArgumentException("mailId is empty");
            }
            this.mailId = mailId;
        }

        @Override
        public void onClick(View v) {
            // The click is ignored once the mail is no longer accessible in the adapter, for
            // example after it has been removed.
            if (isItemPresent()) {
                performAction(mailId);
            }
        }

        private boolean isItemPresent() {
            return getController().getMailsAdapter().getItemById(mailId) != null;
        }

        public abstract void performAction(Comparable<?> mailId);
    }

    public class MarkClickListener extends MailActionClickListener {
        private final MarkOperation operation;

        public MarkClickListener(MarkOperation operation, Comparable<?> mailId) {
            super(mailId);
            this.operation = operation;
        }

        @Override
        public void performAction(Comparable<?> mailId) {
            MailsAbstractFragment.this.performMark(operation, mailId);
        }
    }

    public final class FolderSelectionClickListener extends MailActionClickListener {
        public FolderSelectionClickListener(Comparable<?> mailId) {
            super(mailId);
        }

        @Override
        public void performAction(Comparable<?> mailId) {
            MailsAbstractFragment.this.performToggle(mailId);
        }
    }

    public class ArchiveClickListener extends MailActionClickListener {
        public ArchiveClickListener(Comparable<?> mailId) {
            super(mailId);
        }

        @Override
        public void performAction(Comparable<?> mailId) {
            MailsAbstractFragment.this.getEditModeController().showArchiveDialog(mailId);
        }
    }

    public final class TrashClickListener extends MailActionClickListener {
        public TrashClickListener(Comparable<?> mailId) {
            super(mailId);
        }

        @Override
        public void performAction(Comparable<?> mailId) {
            // In folder 500002 this opens the move-from-trash dialog; in every other folder it
            // opens the move-to-trash dialog.
            if (getCurrentFolderId3() == 500002L) {
                MailsAbstractFragment.this.performRemove(mailId);
            } else {
                MailsAbstractFragment.this.performSelect(mailId);
            }
        }
    }

    public class SpamClickListener extends MailActionClickListener {
        public SpamClickListener(Comparable<?> mailId) {
            super(mailId);
        }

        @Override
        public void performAction(Comparable<?> mailId) {
            MailsAbstractFragment.this.performLabel(mailId);
        }
    }

    public class NoSpamClickListener extends MailActionClickListener {
        private NoSpamClickListener(Comparable<?> mailId) {
            super(mailId);
        }

        @Override
        public void performAction(Comparable<?> mailId) {
            MailsAbstractFragment.this.performMove(mailId);
        }
    }

    /**
     * The quick actions of a row were shown; the list screens log it as their "Show" quick
     * action. The shown row's actions close any other row's (QuickActionsAdapter), so nothing else
     * is to be done here.
     */
    public void performShow() {
        invalidateDecorations();
    }

    protected void performMark(MarkOperation operation, Comparable<?> mailId) {
        getEditModeController().applyMark(operation, new Comparable[]{mailId});
    }

    protected void performToggle(Comparable<?> mailId) {
        getEditModeController().showFolderSelectionInCurrentFolder(mailId);
    }

    protected void performSelect(Comparable<?> mailId) {
        getEditModeController().showMoveToTrashDialog(mailId);
    }

    protected void performRemove(Comparable<?> mailId) {
        getEditModeController().showMoveFromTrashDialog(mailId);
    }

    protected void performMove(Comparable<?> mailId) {
        getEditModeController().showMarkNoSpamDialog(new Comparable[]{mailId});
    }

    protected void performLabel(Comparable<?> mailId) {
        getEditModeController().showMarkSpamDialog(mailId);
    }

    /**
     * Notifies the activity first, then updates the menu or up button, title and counters.
     * Entering edit mode also refreshes the adapter.
     */
    protected void applyEditState(boolean editState) {
        if (getActivity() instanceof VisibilityListener) {
            ((VisibilityListener) getActivity()).onEditModeChanged(editState);
        }
        if (editState) {
            refreshAdapter();
            showUpButton();
        } else {
            invalidateMenu();
        }
        refreshFolderInfo();
        updateCounters();
    }

    protected void showUpButton() {
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_up_normal);
            ((AppCompatActivity) getActivity()).getSupportActionBar().invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isEditMode()) {
            getEditModeController().inflateMenu(menu, inflater);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (isEditMode()) {
            getEditModeController().updateMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit-mode menu items are handled by the edit controller first. Home either leaves edit
        // mode or opens the host menu.
        boolean result = isEditMode() && getEditModeController().handleMenuItemClick(item);
        if (!result) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    if (isEditMode()) {
                        handleBackPressed();
                    } else {
                        host.openMenu();
                    }
                    result = true;
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    protected void invalidateMenu() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    protected Drawable getCounterDrawable() {
        return getFolderCounter();
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // Results that arrive with no view are dropped before the base class sees them.
        if (rootView == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            if (isEditMode()) {
                getAdapter3().deselectAll();
            }
            EntityAction action = EntityAction.from(requestCode);
            if (action != null) {
                BaseMailActivity activity = (BaseMailActivity) getActivity();
                if (activity == null) {
                    // If the activity is gone, the failure carries the result's meta data list.
                    // Its toString assumes that list is not null.
                    throw new MetaDataException(data.getStringArrayListExtra("state_meta_data_key"));
                }
                activity.handleRequestResult(requestCode, resultCode, data);
                refreshHeaders();
                if (action == EntityAction.ARCHIVE) {
                    Toast.makeText(getActivity(), R.string.message_archived, Toast.LENGTH_SHORT).show();
                }
            }
        }
        super.onRequestResult(requestCode, resultCode, data);
    }

    /**
     * The event fills its counter while it is posted, and the value is read right after. The
     * result is 0 if access did not run.
     */
    protected int countFolderUnread(long folderId) {
        GetOrangeFolderCounterEvent event = new GetOrangeFolderCounterEvent(this, folderId);
        postAccessEvent(event);
        return event.getCounter();
    }

    protected void updateRefreshState() {
        swipeRefreshLayout.setOnRefreshListener(getRefreshListener());
    }

    protected RefreshListener getRefreshListener() {
        if (refreshListener == null) {
            refreshListener = new RefreshListener();
        }
        return refreshListener;
    }

    protected void reloadContent() {
        loadData();
    }

    protected void updateCounters() {
        if (getActivity() != null) {
            // Virtual folders always show 0. The counter is hidden in edit mode but still
            // computed.
            int unreadCount = !MailBoxFolder.isVirtual(getCurrentFolderId3()) ? countFolderUnread(getCurrentFolderId3()) : 0;
            if (!isEditMode()) {
                showFolderCounter(unreadCount);
            }
            refreshFolderInfo();
            Context context = getActivity().getApplicationContext();
            AppWidgetHelper.updateCounter(context, getDataManager2().getAccountsUnreadCount());
        }
    }

    protected void showFolderCounter(long unreadCount) {
        getFolderCounter().setCount(unreadCount);
        Activity activity = getActivity();
        Toolbar target = activity == null ? null : (Toolbar) activity.findViewById(R.id.toolbar);
        if (target != null) {
            // The count is also stored as a tag on the toolbar under R.id.counter for other
            // readers.
            target.setTag(R.id.counter, unreadCount);
        }
    }

    private CounterDrawable createFolderCounter() {
        return new CounterDrawable(getActivity().getApplicationContext());
    }

    protected CounterDrawable getFolderCounter() {
        if (folderCounter == null) {
            folderCounter = createFolderCounter();
        }
        return folderCounter;
    }

    protected void updateTitle(int messagesCount, int selectedCount) {
        setActionBarTitle(buildTitle(messagesCount, selectedCount));
        getActivity().invalidateOptionsMenu();
    }

    protected void setActionBarTitle(String title) {
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        supportActionBar.setDisplayShowTitleEnabled(true);
        // 0 is NAVIGATION_MODE_STANDARD. The display options 12 are DISPLAY_HOME_AS_UP |
        // DISPLAY_SHOW_TITLE, so the empty custom view set above is not shown.
        supportActionBar.setNavigationMode(0);
        supportActionBar.setTitle(title);
        supportActionBar.setCustomView(new View(getActivity()));
        supportActionBar.setDisplayOptions(12);
    }

    @Keep
    protected boolean isThreadsEnabled() {
        return SettingsActivity.isThreadsEnabled(getContext());
    }

    private static class MetaDataException extends IllegalStateException {
        private static final long serialVersionUID = -1787818555918605528L;
        private final List<String> mMetaData;

        private MetaDataException(List<String> metaData) {
            mMetaData = metaData;
        }

        @Override
        public String toString() {
            return super.toString() + " MetaData : " + Arrays.toString(mMetaData.toArray());
        }

        @Override
        public String getMessage() {
            return toString();
        }
    }

    /**
     * Prefetches content only for rows visible when it runs, and only while the fragment is added.
     */
    private class DelayedSnippetsPrefetch implements Runnable {

        @Override
        public void run() {
            if (isAdded()) {
                List<String> ids = collector.collectVisibleIds(getRecyclerView());
                dataManager.prefetchMailContents(ids);
            }
        }
    }

    private static class RefreshFolderEvent extends FragmentAccessEvent<MailsAbstractFragment> {
        private static final long serialVersionUID = -1734998905594454374L;

        protected RefreshFolderEvent(MailsAbstractFragment fragment) {
            super(fragment);
        }

        /**
         * When the current folder is missing, it completes without touching the UI. In edit mode
         * the title shows the counts; otherwise the subclass handles the loaded folder.
         */
        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            CommonDataManager dataManager = getDataManagerOrThrow();
            dataManager.checkAuthAccessOrThrow();
            long currentFolderId = dataManager.getCurrentFolderId();
            MailBoxFolder mailBoxFolder = dataManager.getFolder(holder, currentFolderId);
            if (mailBoxFolder == null) {
                onEventComplete();
                return;
            }
            MailsAbstractFragment fragment = getFragmentOrThrow();
            Activity activity = fragment.getActivity();
            if (activity != null) {
                if (fragment.isEditMode()) {
                    // Arguments are messages count, then selected count. buildTitle declares
                    // (selectedCount, totalCount), so updateTitle passes its two parameters
                    // through in swapped order.
                    fragment.updateTitle(mailBoxFolder.getMessagesCount(), fragment.getAdapter3().getSelectedCount());
                } else {
                    fragment.onFolderLoaded(mailBoxFolder);
                }
                fragment.showTitle(fragment.getFolderName());
            }
            onEventComplete();
        }
    }

    public static class VisibleMailIdCollector {
        public List<String> collectVisibleIds(RecyclerView recyclerView) {
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View view = recyclerView.getChildAt(i);
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                // Non-mail rows such as headers or footers are skipped.
                if (holder instanceof BaseMailMessagesAdapter.MailViewHolder<?, ?>) {
                    BaseMailMessagesAdapter.MailViewHolder<?, ?> mailViewHolder = (BaseMailMessagesAdapter.MailViewHolder<?, ?>) holder;
                    ids.add(mailViewHolder.getItem().getMailMessageId());
                }
            }
            return ids;
        }
    }

    /**
     * Moves the refresh indicator between hidden (-progressSize) and the toolbar offset. The
     * duration scales with the distance left to travel.
     */
    private class RefreshAnimatorFactory implements ViewAnimationController.AnimatorProvider {
        @Override
        public Animator createShowAnimator(int anim_duration) {
            return createAnimator(anim_duration, getHideOffset());
        }

        @Override
        public Animator createHideAnimator(int anim_duration) {
            return createAnimator(anim_duration, getRefreshOffset());
        }

        private Animator createAnimator(int anim_duration, int target) {
            int position = swipeRefreshLayout.getProgressBarTopOffset();
            Property<SwipeRefreshLayout, Integer> control = SwipeRefreshLayout.PROGRESS_BAR_TOP_OFFSET;
            ObjectAnimator animator = ObjectAnimator.ofInt(swipeRefreshLayout, control, position, target);
            int duration = computeDuration(target, anim_duration);
            animator.setDuration(duration);
            return animator;
        }

        /**
         * Constant speed over the full range. For example, hide 56 and refresh -40 give a range of
         * 96; with 300 ms the rate is 0.32 px/ms, so a move from 0 to 56 takes 175 ms. A range of
         * zero divides by zero.
         */
        private int computeDuration(int targetPos, int animationTime) {
            float range = getRange();
            float rate = range / animationTime;
            return (int) (Math.abs(targetPos - swipeRefreshLayout.getProgressBarTopOffset()) / rate);
        }

        private float getRange() {
            return getHideOffset() - getRefreshOffset();
        }

        private int getRefreshOffset() {
            return -(int) swipeRefreshLayout.getProgressBarSize();
        }

        private int getHideOffset() {
            return getTopOffset();
        }
    }

    private class PrefetchScrollListener extends SlideAnimationController.ScrollVisibilityListener {
        private DelayedSnippetsPrefetch prefetchTask;

        public PrefetchScrollListener(MailsAbstractFragment mailsFragment, ViewAnimationController.VisibilityController controller) {
            super(mailsFragment.getActivity(), controller);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (recyclerView.getAdapter() == null) {
                return;
            }
            // Prefetch is scheduled only after scrolling stops. Any scrolling cancels a pending
            // prefetch and refreshes the adapter.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                schedulePrefetch(recyclerView);
            } else {
                cancelPrefetch();
                refreshAdapter();
            }
        }

        private void schedulePrefetch(RecyclerView recyclerView) {
            // Cancelling first keeps at most one pending task. It runs 1000 ms after the list
            // settles.
            cancelPrefetch();
            prefetchTask = new DelayedSnippetsPrefetch();
            recyclerView.postDelayed(prefetchTask, 1000L);
        }

        public void cancelPrefetch() {
            if (getRecyclerView() == null || prefetchTask == null) {
                return;
            }
            getRecyclerView().removeCallbacks(prefetchTask);
        }
    }

    protected class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            refreshAdapter();
            reloadContent();
            clearPushNotification(dataManager.getMailboxContext());
        }
    }

    protected void clearPushNotification(MailboxContext context) {
        ShowNotificationTask.clearNotification(new ShowNotificationTask.ClearNotificationConfig.Builder(
                getActivity(), context.getProfile().getLogin())
                .setFolderId(context.getFolderId())
                .build());
    }

    protected static class GetOrangeFolderCounterEvent extends FragmentAccessEvent<MailsAbstractFragment> {
        private static final long serialVersionUID = 6482791130592544109L;
        private int counter;
        private final long mFolderId;

        protected GetOrangeFolderCounterEvent(MailsAbstractFragment mailsFragment, long folderId) {
            super(mailsFragment);
            mFolderId = folderId;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            CommonDataManager dataManager = getDataManagerOrThrow();
            counter = countUnreadInOtherFolders(holder, mFolderId, dataManager);
            onEventComplete();
        }

        /**
         * The unread count across all accounts, minus this account's own total, plus this
         * account's folders other than the current one, trash, spam and all-mail. For example, 20
         * - 8 + 3 = 15. Null folders give 0, without the account term.
         */
        private int countUnreadInOtherFolders(AccessCallBackHolder holder, long folderId, CommonDataManager dataManager) throws AccessibilityException {
            List<MailBoxFolder> folders = dataManager.getRealFolders(holder);
            if (folders == null) {
                return 0;
            }
            int count = 0;
            for (MailBoxFolder entry : folders) {
                if (entry.getId().longValue() == folderId) {
                    continue;
                }
                if (MailBoxFolder.isTrash(entry) || MailBoxFolder.isSpam(entry) || MailBoxFolder.isAllMail(entry)) {
                    continue;
                }
                count += entry.getUnreadMessagesCount();
            }
            MailboxProfile profile = dataManager.getMailboxContext().getProfile();
            return dataManager.getAccountsUnreadCount() - dataManager.getAccountUnreadCount(profile.getLogin()) + count;
        }

        /**
         * On denied access the list is emptied.
         */
        @Override
        public void onAccessDenied() {
            MailsAbstractFragment fragment = getFragment();
            if (fragment != null) {
                fragment.getAdapter3().clearItems();
            }
        }

        protected int getCounter() {
            return counter;
        }
    }

    protected static abstract class BaseResetPushNotificationsEvent<T extends MailsAbstractFragment> extends FragmentAccessEvent<T> implements ActionBuilder.AccessAction {

        protected BaseResetPushNotificationsEvent(T fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            FragmentActivity activity = getFragmentOrThrow().getActivity();
            CommonDataManager dataManager = getDataManagerOrThrow();
            new ActionBuilderImpl<>(activity, dataManager).doAction(this);
            onEventComplete();
        }

        /**
         * Runs later through ActionBuilder. The fragment or data manager may be gone by then, in
         * which case it does nothing.
         */
        @Override
        public void run() {
            T fragment = getFragment();
            CommonDataManager dataManager = getDataManager();
            if (fragment == null || dataManager == null) {
                return;
            }
            Activity activity = fragment.getActivity();
            MailboxContext mailboxContext = dataManager.getMailboxContext();
            ShowNotificationTask.ClearNotificationConfig.Builder builder =
                    new ShowNotificationTask.ClearNotificationConfig.Builder(activity, mailboxContext.getProfile().getLogin());
            appendClearPushParams(builder, dataManager, fragment);
            ShowNotificationTask.clearNotification(builder.build());
        }

        protected abstract void appendClearPushParams(ShowNotificationTask.ClearNotificationConfig.Builder builder,
                                                      CommonDataManager dataManager, T fragment);
    }

    public static class MailIdFormatter {
        public String formatId(BaseMailMessagesAdapter.MailViewHolder<MailMessageListAdapter.MessageViewHolder, ? extends MailItem<?>> holder) {
            return String.valueOf(holder.getItem().getId());
        }

        /**
         * Always reports inactive.
         */
        public boolean isEnabled() {
            return false;
        }
    }
}
