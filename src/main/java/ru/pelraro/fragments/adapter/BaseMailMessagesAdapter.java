/*
 * Backs a RecyclerView mail list: it holds the mail items, a serializable selection state keyed by
 * item id, and one ViewMode picked from the avatar and snippet appearance preferences, which sets
 * the row layout and holder type and binds each row. RecyclerView calls go from createViewHolder,
 * onBindViewHolder and onViewRecycled into the current ViewMode, which fills sender, date,
 * subject, icons, selection and highlight. If the item's folder fails the access check, the
 * ViewMode binds an access-denied row instead. Row taps, long taps and checkbox taps toggle
 * entries in the StateList and report count changes to the CountsListener, while swipe quick
 * actions are built per item from the MailActionListenerFactory. viewMode stays null until
 * registerAdapterDataObserver runs, which happens when the adapter is attached.
 */
package ru.pelraro.fragments.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.fragments.mailbox.MailActionListenerFactory;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.CheckedRoundedImageView;
import ru.pelraro.fragments.view.quickactions.QuickActionSource;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailapp.analytics.MailListUseCase;
import ru.pelraro.mailbox.CountsListener;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ActionBuilder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.uikit.utils.ViewUtils;
import ru.pelraro.uikit.view.RecyclingImageView;
import ru.pelraro.util.DateFormatter;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.bitmapfun.upgrade.CrossFadeImageViewTarget;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * V is the mail item type each row shows, and T is the per-row view bundle that a subclass builds
 * in createItemHolder; every ViewMode and holder below is parameterised by both.
 */
@LogConfig(logLevel = Level.V, logTag = "BaseMailMessagesAdapter")
@SuppressLint("FieldGetter")
public abstract class BaseMailMessagesAdapter<V extends MailItem<?>, T extends MailItemViewHolder> extends QuickActionsAdapter {
    /**
     * Selection per item id; applyState and restoreState swap in a whole new instance, so code
     * holding the old reference from getState stops seeing adapter changes.
     */
    private StateList stateList;
    /**
     * setItems stores the caller's list reference as is, so later edits to that list show up here
     * without any notify call.
     */
    private List<V> items = new ArrayList<V>();
    /**
     * Memoizes formatted dates and avatar URLs for the whole adapter lifetime; entries are never
     * removed.
     */
    private TextCache textCache = new TextCache();
    /**
     * Stays null until setMailActions is called, and buildQuickActions dereferences it for every
     * non-null item.
     */
    private MailActionListenerFactory mailActions;
    private final LayoutInflater inflater;
    private final ActionBuilder actionBuilder;
    private final CountsListener selectionChangeListener;
    /**
     * Optional; it is invoked only for taps made while no item is selected.
     */
    private ValueCallback clickCallback;
    /**
     * Starts as a matcher that never matches, so no row is highlighted until setHeaderInfo
     * supplies a real matcher.
     */
    private Matcher2<V> highlightMatcher = new NeverMatcher<V>();
    /**
     * With at least one item selected, a tap toggles that row's selection instead of opening it,
     * and pendingSelection is set so the next bind of that row passes isPending to
     * bindCheckedState. With nothing selected, any open quick actions are dismissed and the holder
     * goes to clickCallback if one is set.
     */
    private final ValueCallback<MailViewHolder<MailItemViewHolder, V>> itemClickListener = new ValueCallback<MailViewHolder<MailItemViewHolder, V>>() {
        @Override
        public void accept(MailViewHolder<MailItemViewHolder, V> holder) {
            if (stateList.mSelected > 0) {
                holder.pendingSelection = stateList.mSelected > 0;
                toggleSelection(holder);
                if (!holder.pendingSelection) {
                    holder.pendingSelection = stateList.mSelected > 0;
                }
            } else {
                dismissActive();
                if (clickCallback != null) {
                    clickCallback.accept(holder);
                }
            }
        }
    };
    /**
     * A long tap always dismisses open quick actions, toggles the row's selection and marks the
     * row pending for the next bind, so a long tap is how selection starts from an empty state.
     */
    private final ValueCallback<MailViewHolder> itemLongClickListener = new ValueCallback<MailViewHolder>() {
        @Override
        public void accept(MailViewHolder holder) {
            dismissActive();
            toggleSelection(holder);
            holder.pendingSelection = true;
        }
    };
    /**
     * Only the avatar and snippet appearance keys matter: either one re-picks the view mode and
     * rebinds every row, because the layout and holder type depend on both; all other keys are
     * ignored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            if ("prefs_key_appearance_avatar".equals(s) || "prefs_key_appearance_snippets".equals(s)) {
                removeStaleStates();
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Relies on tags set in bindSelection: the checkbox's plain tag is the item, its
     * mail_list-keyed tag is the row view, and that row's own mail_list tag is the adapter
     * position stored by setPositionTag. Only that one position is rebound after the toggle and
     * the count report.
     */
    private final View.OnClickListener checkboxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            V item = (V) v.getTag();
            int wasSelected = stateList.mSelected;
            setItemSelected(item, !stateList.isSelected(item.getId()), false);
            int nowSelected = stateList.mSelected;
            selectionChangeListener.onItemsCountChanged(wasSelected, nowSelected);
            View row = (View) v.getTag(R.id.mail_list);
            notifyItemChanged((int) row.getTag(R.id.mail_list));
        }
    };
    private final Context context2;
    /**
     * Shared by all rows; it is replaced only in removeStaleStates, so every row uses the same
     * layout and view type at any time.
     */
    private BaseMailMessagesAdapter<V, T>.ViewMode<? extends MailViewHolder> viewMode;
    /**
     * Set true by restoreState and selectAll, and set false by deselectAll or when setItemSelected
     * brings the count from non-zero to zero. While it is true, bindSelection auto-selects any
     * item that has no state entry yet.
     */
    private boolean selectionMode;
    /**
     * Only ever reset to 0 in applyState.
     */
    private int anchorPosition;
    private AvatarImageLoader imageLoader;
    /**
     * Pixel size from a dimension resource, cast to int and handed to expandTouchArea so the
     * checkbox reacts to taps beyond its bounds.
     */
    private final float avatarClickExtent;

    protected AvatarImageLoader getImageLoader2() {
        return imageLoader;
    }

    /**
     * viewType is not used; the holder always matches the current viewMode, which getItemViewType
     * also reports.
     */
    @Override
    public RecyclerView.ViewHolder createViewHolder(QuickActionView view, int viewType) {
        return createMailHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createMailHolder.
        bindHolder((MailViewHolder<T, V>) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((MailViewHolder<T, V>) holder);
    }

    /**
     * The application context must be a MailApplication or the image loader lookup throws
     * ClassCastException. Stable ids are switched on, so getItemId has to return a distinct value
     * for each row.
     */
    public BaseMailMessagesAdapter(final Context context, CountsListener changeListener) {
        super(context);

        this.context2 = context;
        this.selectionChangeListener = changeListener;
        inflater = LayoutInflater.from(context2);
        setHasStableIds(true);
        stateList = new StateList();

        CommonDataManager dataManager = CommonDataManager.from(context);
        this.actionBuilder = new ActionBuilderImpl<>(context, dataManager);

        this.imageLoader = ((MailApplication) context2.getApplicationContext()).getImageLoader();
        avatarClickExtent = context2.getResources().getDimensionPixelSize(R.dimen.avatar_click_extention);
    }

    /**
     * Attaching the adapter starts the preference listener and picks the initial view mode, so
     * viewMode is set before the first holder is created; unregisterAdapterDataObserver removes
     * the listener again.
     */
    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        PreferenceManager.getDefaultSharedPreferences(context2)
            .registerOnSharedPreferenceChangeListener(prefsListener);
        removeStaleStates();
    }

    @Analytics
    void removeStaleStates() {
        viewMode = selectViewMode();
        Context context = getContext();
        Map<String, String> val = new LinkedHashMap<String, String>();
        val.put("Avatars", String.valueOf(isAvatarMode()));
        val.put("Snippets", String.valueOf(isSnippetMode()));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("MessageList_State", val);
        }
    }

    @Keep
    private boolean isAvatarMode() {
        // Bit 0 of the mode code: codes 1 and 3 have avatars on.
        return getViewModeCode() == 1 || getViewModeCode() == 3;
    }

    @Keep
    private boolean isSnippetMode() {
        // Bit 1 of the mode code: codes 2 and 3 have snippets on.
        return getViewModeCode() == 2 || getViewModeCode() == 3;
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        PreferenceManager.getDefaultSharedPreferences(getContext())
            .unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    /**
     * Maps the mode code to its ViewMode through the protected factories. getViewModeCode only
     * yields 0 to 3, so the shown code never reaches the default branch.
     */
    BaseMailMessagesAdapter<V, T>.ViewMode<?> selectViewMode() {
        switch (getViewModeCode()) {
            case 0:
                return createPlainMode();
            case 1:
                return createAvatarMode();
            case 2:
                return createSnippetMode();
            case 3:
                return createAvatarSnippetMode();
            default:
                throw new IllegalArgumentException("wrong view type - " + getViewModeCode());
        }
    }

    /**
     * Packs the two flags into bits: avatars count 1 and snippets count 1 << 1 = 2, so both on
     * gives 3, snippets only gives 2, and both off gives 0.
     */
    int getViewModeCode() {
        return (BaseSettingsActivity.isAppearanceAvatarsEnabled(context2) ? 1 : 0) +
            ((BaseSettingsActivity.isAppearanceSnippetsEnabled(context2) ? 1 : 0) << 1);
    }

    /**
     * The four factory methods are protected so a subclass can supply its own ViewMode for a given
     * code.
     */
    protected BaseMailMessagesAdapter<V, T>.ViewMode<?> createAvatarMode() {
        return new AvatarMode();
    }

    protected BaseMailMessagesAdapter<V, T>.ViewMode<?> createPlainMode() {
        return new PlainMode();
    }

    protected BaseMailMessagesAdapter<V, T>.ViewMode<?> createAvatarSnippetMode() {
        return new AvatarSnippetMode();
    }

    protected BaseMailMessagesAdapter<V, T>.ViewMode<?> createSnippetMode() {
        return new SnippetMode();
    }


    /**
     * viewType is ignored, and the parent passed on to createHolderFor is the QuickActionView
     * itself.
     */
    public MailViewHolder<T, V> createMailHolder(QuickActionView view, int viewType) {
        return createHolderFor(view, viewMode);
    }

    @Override
    public View createActionView(ViewGroup parent, int viewType) {
        // Inflates the layout of the current view mode with no parent; the result becomes the
        // swipeable content view.
        return inflateItemLayout();
    }

    /**
     * The superclass bind runs first so its quick-action state is set before the mode binds the
     * content. The raw ViewMode cast lets the wildcard-typed viewMode accept this holder.
     */
    public void bindHolder(MailViewHolder<T, V> holder, int position) {
        super.onBindViewHolder(holder, position);
        V state = getStateForPosition(position);
        bindItem(holder.itemView, holder, state, position, (ViewMode) viewMode);
    }

    @Override
    public QuickActionSource createActions(int position, ViewPool pool) {
        // The pool argument is not used; getViewPool() is passed instead, along with the actions
        // for the item at that position.
        return new ActionSource(buildQuickActions(getStateForPosition(position)), getViewPool());
    }

    /**
     * The superclass gets the holder first, then the mode frees its own resources, such as the
     * avatar drawable.
     */
    public void recycleHolder(MailViewHolder<T, V> holder) {
        super.onViewRecycled(holder);
        recycleItem(holder, (ViewMode) viewMode);
    }

    /**
     * The access check runs on every bind, so a folder that becomes unlocked shows full details on
     * the next rebind.
     */
    protected <H extends MailViewHolder<T, V>> void bindItem(View itemView, H holder, V item,
                                                             int position, ViewMode<H> mode) {
        if (isAccessible(item)) {
            mode.bindItemDetails(itemView, holder, item, position);
        } else {
            mode.bindAccessDenied(itemView, holder, item, position);
        }
    }

    protected <H extends MailViewHolder<T, V>> void recycleItem(H holder, ViewMode<H> mode) {
        mode.recycle(holder);
    }

    /**
     * Of the ActionBuilder checks, only the pending-access check for the item's folder runs; the
     * authorized and PIN checks are skipped. Any AccessibilityException counts as denied, and
     * success returns true.
     */
    protected boolean isAccessible(V item) {
        try {
            actionBuilder.withPendingAccessCheck(item.getFolderId())
                    .withoutAuthorizedAccessCheck()
                    .withoutPinAccessCheck()
                    .performChecks();
            return true;
        } catch (AccessibilityException e) {
            return false;
        }
    }

    /**
     * Builds the matcher that picks which item gets highlighted for the given header;
     * setHeaderInfo calls it only with non-null input.
     */
    protected abstract Matcher2<V> createMatcher(MailViewFragment.HeaderInfo<?> headerInfo);

    /**
     * Creation must come before attachListeners, because attachListeners wires click handlers on
     * views that the new holder already exposes and looks up mode-specific views inside parent.
     */
    private MailViewHolder<T, V> createHolderFor(ViewGroup parent, ViewMode mode) {
        MailViewHolder<T, V> holder = mode.createHolder(parent);
        mode.attachListeners(holder, parent);
        return holder;
    }

    /**
     * Direct list lookup; a position outside 0 to size-1 throws IndexOutOfBoundsException.
     */
    public V getStateForPosition(int position) {
        return items.get(position);
    }

    @Override
    public Object getItemKey(int position) {
        return getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return viewMode.getViewTypeCode();
    }

    private View inflateItemLayout() {
        return inflater.inflate(viewMode.getLayoutResId(), null);
    }

    private boolean isUnknownItem(Comparable<?> id) {
        // True only when the id has no entry at all; an entry that exists but is unselected counts
        // as known, so bindSelection will not auto-select it.
        return stateList.get(id) == null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected abstract T createItemHolder(ViewGroup parent);

    @Override
    public long getItemId(int position) {
        // The item's generated id is cast to Integer and widened to long; it serves as the stable
        // id that setHasStableIds needs.
        return ((Integer) getStateForPosition(position).getGeneratedId()).intValue();
    }

    /**
     * get item by id
     *
     * @param id id of item
     * @return found item or null
     */
    public V getItemById(Comparable<?> id) {
        // Linear scan comparing getId() with equals, so it takes time proportional to the list
        // size and returns the first match.
        V found = null;
        for (V item : items) {
            if (item.getId().equals(id)) {
                found = item;
                break;
            }
        }
        return found;
    }

    public void clearItems() {
        // Swaps in a new empty list and rebinds; selection state is left as it was.
        items = null;
        items = new ArrayList<V>();
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    private void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Turns selection mode on even when applyState refuses the state because there are no items
     * yet, in which case this returns false.
     */
    public boolean restoreState(StateList state) {
        setSelectionMode(true);
        return applyState(state);
    }

    /**
     * Ids come back in the StateList's ascending key order, not list order.
     */
    public List<Comparable<?>> getSelectedIds() {
        return stateList.collect(true);
    }

    /**
     * Returns the live StateList, so later selection changes also appear in the object that was
     * handed out.
     */
    public Serializable getState() {
        return stateList;
    }

    /**
     * Accepted only when items exist. The listener is told the count went from 0 to the new count
     * whatever the old count was. Example: 2 selected before and a saved state with 5 reports 0 to
     * 5. No rebind is triggered here.
     */
    public boolean applyState(StateList state) {
        boolean applied = false;
        if (items != null && !items.isEmpty()) {
            stateList = state;
            anchorPosition = 0;
            selectionChangeListener.onItemsCountChanged(0, stateList.mSelected);
            applied = true;
        }
        return applied;
    }

    @UseCaseAnalytics
    public void setItems(List<V> items) {
        this.items = items;
        removeStaleSelections();
        notifyDataSetChanged();
        Context context = getContext();
        EmptyListChecker checker = new EmptyListChecker();
        final String logValue = String.valueOf(checker.checkEmpty(items));
        boolean empty = checker.isEmpty();
        if (!(context instanceof NullContextWrapper) && !empty) {
            AnalyticsHolder.getLogger(context).logUseCase(MailListUseCase.ADAPTER_SETMAILITEMS, logValue);
        }
    }

    /**
     * Only selected ids absent from the new list are removed, and entries that are unselected
     * remain. The listener gets one report, and only when the count actually changed; for example,
     * 3 selected with 1 gone reports 3 to 2.
     */
    private void removeStaleSelections() {
        HashSet<Comparable> ids = new HashSet<Comparable>();
        for (V item : items) {
            ids.add(item.getId());
        }
        int wasSelected = stateList.mSelected;
        for (Comparable id : stateList.collect(true)) {
            if (!ids.contains(id)) {
                stateList.remove(id);
            }
        }
        if (wasSelected != stateList.mSelected) {
            selectionChangeListener.onItemsCountChanged(wasSelected, stateList.mSelected);
        }
    }

    /**
     * Decides by the selection-mode flag, not the count: after rows are picked by tapping, the
     * flag is still false, so this selects all.
     */
    public void toggleSelectAll() {
        if (isSelectionMode()) {
            deselectAll();
        } else {
            selectAll();
        }
    }

    public void selectAll() {
        setAllSelected(true);
    }

    public void deselectAll() {
        setAllSelected(false);
    }

    /**
     * setSelectAll makes the change silently; this method then issues one full rebind and one
     * count report covering the whole change.
     */
    private void setAllSelected(boolean isSelected) {
        int oldSelect = stateList.mSelected;
        setSelectAll(isSelected);
        notifyDataSetChanged();
        selectionChangeListener.onItemsCountChanged(oldSelect, stateList.mSelected);
    }

    /**
     * The select branch goes through setItemSelected per item without forcing updates, so each
     * item still triggers onSelectionCountChanged. The deselect branch clears every entry,
     * unselected ones included, and sets the count to 0.
     */
    public void setSelectAll(boolean isSelected) {
        setSelectionMode(isSelected);
        if (isSelected) {
            for (V item : items) {
                setItemSelected(item, isSelected, false);
            }
        } else {
            stateList.clear();
        }
    }

    /**
     * Items not in the list are ignored, using equals through contains. When the count falls from
     * non-zero to zero, selection mode ends. Without forceUpdate the caller must rebind and report
     * the count itself, while onSelectionCountChanged always runs.
     */
    public void setItemSelected(V item, boolean isSelected, boolean forceUpdate) {
        if (items.contains(item)) {
            int wasSelected = stateList.mSelected;
            stateList.select(item.getId(), isSelected);
            int nowSelected = stateList.mSelected;
            if (wasSelected != 0 && nowSelected == 0 && isSelectionMode()) {
                setSelectionMode(false);
            }
            if (forceUpdate) {
                notifyDataSetChanged();
                selectionChangeListener.onItemsCountChanged(wasSelected, nowSelected);
            }
            onSelectionCountChanged(wasSelected, nowSelected);
        }
    }

    public int getSelectedCount() {
        return stateList.mSelected;
    }

    /**
     * Returns the selected items in list order, unlike getSelectedIds, which follows key order.
     */
    public List<V> getSelectedItems() {
        List<V> list = new ArrayList<V>();
        for (V item : items) {
            if (stateList.isSelected(item.getId())) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Actions are added in a fixed order: archive or delete depending on the current folder, spam
     * or unspam except in the two special folders, move, a flag toggle, and a read toggle. A null
     * item gives an empty list. Example: an unread, unflagged item in folder 950 with archive
     * shown gets archive, unspam, move, FLAG_SET and UNREAD_UNSET.
     */
    List<ActionItem> buildQuickActions(V item) {
        List<ActionItem> actionItems = new ArrayList<ActionItem>();
        if (item != null) {
            CommonDataManager cdm = CommonDataManager.from(context2);
            Comparable<?> itemId = item.getId();
            // An assert only checks when assertions are enabled; otherwise a null id goes on into
            // the listener factory.
            assert itemId != null;
            if (cdm.showArchiveActionInCurrentFolder()) {
                actionItems.add(new ActionItem(R.drawable.ic_action_archive_contrast,
                    mailActions.getMailClickListener(itemId)));
            } else {
                actionItems.add(new ActionItem(R.drawable.ic_action_delete_contrast,
                    mailActions.getSenderClickListener(itemId)));
            }

            if (!isSpecialFolder(item)) {
                if (item.getFolderId() == 950L) {
                    actionItems.add(new ActionItem(R.drawable.ic_action_unspam_contrast,
                        mailActions.getFolderClickListener(itemId)));
                } else {
                    actionItems.add(new ActionItem(R.drawable.ic_action_spam_contrast,
                        mailActions.getThreadClickListener(itemId)));
                }
            }

            actionItems.add(new ActionItem(R.drawable.ic_action_move_contrast,
                mailActions.getLabelClickListener(itemId)));

            if (item.isFlagged()) {
                actionItems.add(new ActionItem(R.drawable.ic_action_flag_contrast,
                    mailActions.getUnmarkClickListener(MarkOperation.FLAG_UNSET, itemId)));
            } else {
                actionItems.add(new ActionItem(R.drawable.ic_action_flag_contrast,
                    mailActions.getUnmarkClickListener(MarkOperation.FLAG_SET, itemId)));
            }

            if (item.isUnread()) {
                actionItems.add(new ActionItem(R.drawable.ic_action_read_contrast,
                    mailActions.getMarkClickListener(MarkOperation.UNREAD_UNSET, itemId)));
            } else {
                actionItems.add(new ActionItem(R.drawable.ic_action_read_contrast,
                    mailActions.getMarkClickListener(MarkOperation.UNREAD_SET, itemId)));
            }
        }
        return actionItems;
    }

    /**
     * For these two folder ids the sender helpers read the parsed To field instead of From, and
     * buildQuickActions leaves out the spam and unspam action.
     */
    private boolean isSpecialFolder(V item) {
        return item.getFolderId() == 500000L ||
            item.getFolderId() == 500001L;
    }

    public void setClickCallback(ValueCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

    public void setMailActions(MailActionListenerFactory mailActions) {
        this.mailActions = mailActions;
    }

    public Context getContext() {
        return context2;
    }

    public List<V> getItems() {
        return items;
    }

    /**
     * Reports the count change and rebinds only the holder's current adapter position; the
     * pendingSelection flag already set by the caller is consumed by that rebind.
     */
    public void toggleSelection(MailViewHolder<MailItemViewHolder, V> holder) {
        int wasSelected = getSelectedCount();
        setItemSelected(holder.item, !stateList.isSelected(holder.item.getId()), false);
        int nowSelected = getSelectedCount();
        selectionChangeListener.onItemsCountChanged(wasSelected, nowSelected);
        notifyItemChanged(holder.getAdapterPosition());
    }

    /**
     * bindHighlight only highlights while nothing is selected, so when a matching row exists and
     * the count crosses zero in either direction, all rows are rebound. Example: 0 to 1 removes
     * the highlight, and 1 to 0 restores it.
     */
    public void onSelectionCountChanged(int oldSelected, int nowSelected) {
        if (findMatchIndex() > -1) {
            if (oldSelected == 0 || nowSelected == 0) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns the index of the first item the highlight matcher accepts, or -1; it scans the whole
     * list on each selection change.
     */
    private int findMatchIndex() {
        for (int i = 0; i < items.size(); i++) {
            if (highlightMatcher.isMatches(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For the special folders the row names the recipient and not the sender; the next three
     * helpers follow the same rule.
     */
    String getSenderName(V item) {
        return isSpecialFolder(item) ? item.getParsedTo().getName() : item.getParsedFrom().getName();
    }

    String getSenderEmail(V item) {
        return isSpecialFolder(item) ? item.getParsedTo().getEmail() : item.getParsedFrom().getEmail();
    }

    List<String> getSenderEmails(V item) {
        return isSpecialFolder(item) ? item.getParsedTo().getEmails() : item.getParsedFrom().getEmails();
    }

    String getSenderAddrs(V item) {
        return isSpecialFolder(item) ? item.getParsedTo().getAddrsConcise(getContext())
            : item.getParsedFrom().getAddrsConcise(getContext());
    }

    /**
     * checkEmpty records whether the list is empty and returns an empty string, which setItems
     * logs; isEmpty returns the result of the last check.
     */
    static class EmptyListChecker {
        private boolean empty;

        public String checkEmpty(List<?> list) {
            empty = list.isEmpty();
            return "";
        }

        public boolean isEmpty() {
            return empty;
        }
    }

    /**
     * Default matcher: it rejects every item, so nothing is highlighted.
     */
    private static class NeverMatcher<T> implements Matcher2<T> {
        @Override
        public boolean isMatches(T mailInfo) {
            return false;
        }
    }

    /**
     * A null header turns highlighting off. Either way all rows are rebound so the new matcher
     * takes effect at once.
     */
    public final void setHeaderInfo(MailViewFragment.HeaderInfo<?> headerInfo) {
        if (headerInfo == null) {
            highlightMatcher = new NeverMatcher<V>();
        } else {
            highlightMatcher = createMatcher(headerInfo);
        }
        notifyDataSetChanged();
    }

    /**
     * One entry per id that has been touched; it stays in the map when unselected, which keeps
     * that id known to bindSelection.
     */
    static class SelectionState implements Serializable {
        private static final long serialVersionUID = -5445174656769432568L;
        boolean selected;
    }

    /**
     * Keys live in a TreeMap, so every id must be comparable with the others. mSelected always
     * equals the number of entries with selected set, and select, remove and clear keep it that
     * way. To serialize, every key must also be serializable.
     */
    public static class StateList implements Serializable {
        private static final long serialVersionUID = 4266066081849642002L;
        private final TreeMap<Comparable<?>, SelectionState> mStateMap = new TreeMap<Comparable<?>, SelectionState>();
        private int mSelected;

        private interface EntryMapper<T> {
            T map(Map.Entry<Comparable<?>, SelectionState> entry);
        }

        /**
         * Entries whose state differs map to null and are dropped by collectWith, so the result
         * holds only ids with the requested state, in ascending key order.
         */
        public List<Comparable<?>> collect(final boolean selected) {
            return collectWith(new EntryMapper<Comparable<?>>() {

                @Override
                public Comparable<?> map(Map.Entry<Comparable<?>, SelectionState> entry) {
                    return entry.getValue().selected == selected ? entry.getKey() : null;
                }

            });
        }

        private <T> List<T> collectWith(EntryMapper<T> mapper) {
            List<T> result = new ArrayList<T>();
            for (Map.Entry<Comparable<?>, SelectionState> entry : mStateMap.entrySet()) {
                T mapped = mapper.map(entry);
                if (mapped != null) {
                    result.add(mapped);
                }
            }
            return result;
        }


        /**
         * Creates the entry when it is missing and changes the count only on an actual flip.
         * Example: selecting an unknown id adds 1; unselecting an unknown id stores an unselected
         * entry and leaves the count unchanged.
         */
        public void select(Comparable<?> id, boolean selected) {
            SelectionState ssi = mStateMap.get(id);
            if (ssi == null) {
                ssi = new SelectionState();
            }
            if (ssi.selected != selected) {
                mSelected += (selected ? 1 : -1);
            }
            ssi.selected = selected;
            mStateMap.put(id, ssi);
        }

        public SelectionState get(Comparable<?> id) {
            return mStateMap.get(id);
        }

        public void clear() {
            mStateMap.clear();
            mSelected = 0;
        }

        /**
         * Decrements the count only if the removed entry was selected; an unknown id changes
         * nothing and returns null.
         */
        public SelectionState remove(Object id) {
            SelectionState remove = mStateMap.remove(id);
            if (remove != null) {
                mSelected -= remove.selected ? 1 : 0;
            }
            return remove;
        }

        /**
         * Ids with no entry count as unselected.
         */
        public boolean isSelected(Comparable<?> id) {
            SelectionState state = mStateMap.get(id);
            return state == null ? false : state.selected;
        }
    }

    /**
     * Plain row plus a snippet line: view type 2, with its own layout and holder.
     */
    class SnippetMode extends ViewMode<SnippetViewHolder<T, V>> {

        @Override
        int getViewTypeCode() {
            return 2;
        }

        @Override
        int getLayoutResId() {
            return R.layout.mail_list_item_snippets;
        }

        @Override
        SnippetViewHolder<T, V> createHolder(ViewGroup parent) {
            return new SnippetViewHolder<T, V>(parent, createItemHolder(parent), itemClickListener, itemLongClickListener);
        }

        /**
         * The snippet view is looked up inside the parent passed to createHolder, which is the
         * inflated row, once per holder.
         */
        @Override
        void attachListeners(SnippetViewHolder<T, V> holder, View parent) {
            super.attachListeners(holder, parent);
            holder.snippetView = (TextView) parent.findViewById(R.id.snippet);
        }

        @Override
        void bindItemDetails(View itemView, SnippetViewHolder<T, V> holder, V item, int position) {
            super.bindItemDetails(itemView, holder, item, position);
            // setText is skipped when the shown text already equals the snippet, which saves a
            // text update on rebinds of the same item.
            if (!holder.snippetView.getText().equals(item.getSnippet())) {
                holder.snippetView.setText(item.getSnippet());
            }
        }

        @Override
        void bindAccessDenied(View itemView, SnippetViewHolder<T, V> holder, V item, int position) {
            super.bindAccessDenied(itemView, holder, item, position);
            // A protected item shows a fixed message in place of its snippet, so no message
            // content leaks into the row.
            holder.snippetView.setText(getContext().getString(R.string.message_in_protected_folder));
        }

        @Override
        public void recycle(SnippetViewHolder<T, V> holder) {

        }
    }

    /**
     * Basic row with no avatar or snippet: view type 0.
     */
    class PlainMode extends ViewMode<MailViewHolder<T, V>> {
        @Override
        int getViewTypeCode() {
            return 0;
        }

        @Override
        int getLayoutResId() {
            return R.layout.mail_list_item;
        }

        @Override
        MailViewHolder<T, V> createHolder(ViewGroup parent) {
            return new MailViewHolder<T, V>(parent, createItemHolder(parent), itemClickListener, itemLongClickListener);
        }

        @Override
        public void recycle(MailViewHolder<T, V> holder) {

        }

    }

    /**
     * Combines the avatar handling of AvatarBaseMode with the snippet line of SnippetMode: view
     * type 3.
     */
    class AvatarSnippetMode extends AvatarBaseMode<AvatarSnippetViewHolder<T, V>> {
        @Override
        void bindItemDetails(View itemView, AvatarSnippetViewHolder<T, V> holder, V item, int position) {
            super.bindItemDetails(itemView, holder, item, position);
            if (!holder.snippetView.getText().equals(item.getSnippet())) {
                holder.snippetView.setText(item.getSnippet());
            }
        }

        @Override
        void bindAccessDenied(View itemView, AvatarSnippetViewHolder<T, V> holder, V item, int position) {
            super.bindAccessDenied(itemView, holder, item, position);
            holder.snippetView.setText(getContext().getString(R.string.message_in_protected_folder));
        }

        @Override
        AvatarSnippetViewHolder<T, V> createHolder(ViewGroup parent) {
            return new AvatarSnippetViewHolder<T, V>(parent, createItemHolder(parent), itemClickListener, itemLongClickListener);
        }

        @Override
        int getViewTypeCode() {
            return 3;
        }

        @Override
        int getLayoutResId() {
            return R.layout.mail_list_item_snippets_avatars;
        }

        @Override
        void attachListeners(AvatarSnippetViewHolder<T, V> holder, View parent) {
            super.attachListeners(holder, parent);
            holder.snippetView = (TextView) parent.findViewById(R.id.snippet);
        }
    }

    /**
     * Avatar row without a snippet: view type 1.
     */
    class AvatarMode extends AvatarBaseMode<AvatarViewHolder<T, V>> {
        @Override
        AvatarViewHolder<T, V> createHolder(ViewGroup parent) {
            return new AvatarViewHolder<T, V>(parent, createItemHolder(parent), itemClickListener, itemLongClickListener);
        }

        @Override
        int getViewTypeCode() {
            return 1;
        }

        @Override
        int getLayoutResId() {
            return R.layout.mail_list_item_avatars;
        }
    }

    /**
     * Here the view with id checkbox is the avatar image, so the selection checkbox and the avatar
     * are the same view, and selection is drawn through CheckedRoundedImageView.
     */
    abstract class AvatarBaseMode<H extends AvatarViewHolder<T, V>> extends ViewMode<H> {
        @Override
        void attachListeners(H holder, View parent) {
            super.attachListeners(holder, parent);
            holder.avatarView = (RecyclingImageView) parent.findViewById(R.id.checkbox);
            holder.avatarView.prepareForAvatar();
        }

        @Override
        public void recycle(H holder) {
            // Clears the old drawable so a reused row does not show the previous sender's avatar
            // while the new one loads.
            holder.avatarView.setImageDrawable(null);
        }

        @Override
        void bindItemDetails(View itemView, H holder, V item, int position) {
            super.bindItemDetails(itemView, holder, item, position);
            // With more than one sender address a fixed conversation image is used and no avatar
            // is loaded.
            if (getSenderEmails(item).size() > 1) {
                holder.avatarView.setImageResource(R.drawable.avatar_conversation);
            } else {
                loadAvatar(holder, item);
            }
        }

        @Override
        void bindAccessDenied(View itemView, H holder, V item, int position) {
            super.bindAccessDenied(itemView, holder, item, position);
            holder.avatarView.setImageResource(R.drawable.ic_list_access_denied_small);
        }

        void loadAvatar(H holder, V item) {
            // The URL is memoized under the concatenation of name, email and the loader's avatar
            // size, so each sender's URL is built only once per adapter; the loader draws into the
            // avatar view through a cross-fade target.
            String email = getSenderEmail(item);
            String name = getSenderName(item);
            String avatarUrl = textCache.getAvatarUrl(getContext(), name, email, getImageLoader2().getAvatarSize());
            CrossFadeImageViewTarget target = new CrossFadeImageViewTarget(holder.avatarView);
            getImageLoader2().setAvatar(holder.avatarView, email, name, context2, avatarUrl, target);
        }

        @Override
        void bindCheckedState(View itemView, H holder, V item, boolean isPending) {
            ((CheckedRoundedImageView) holder.views.checkboxView).setSelected(stateList.isSelected(item.getId()), isPending);
        }
    }

    /**
     * Loads its slide animations and reads two string resources once per mode instance; a new
     * instance is built each time the view mode is re-picked.
     */
    abstract class ViewMode<H extends MailViewHolder<T, V>> {
        private Animation slideInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.vertical_slide_in_anim);
        private Animation slideOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.vertical_slide_out_anim);
        private String metaSuperKey = getContext().getResources().getString(R.string.test_meta_data_json_key_super);
        private String metaMessageKey = getContext().getResources().getString(R.string.test_meta_data_json_key_message);

        abstract int getViewTypeCode();

        @LayoutRes
        abstract int getLayoutResId();

        abstract H createHolder(ViewGroup parent);

        void attachListeners(H holder, View parent) {
            // Taps and long taps on the content view go to the holder, which forwards them to the
            // adapter's itemClickListener and itemLongClickListener.
            holder.contentView.setOnLongClickListener(holder);
            holder.contentView.setOnClickListener(holder);
        }

        /**
         * Order matters. The position tag comes first because the checkbox listener reads it.
         * bindSelection runs before bindHighlight, since the first sets the content view's
         * selected state from the StateList and the second may then force it on. bindFlag runs
         * before bindItemRef, so isFlagChanged still sees the holder's previous item.
         */
        void bindItemDetails(View itemView, H holder, V item, int position) {
            setPositionTag(itemView, holder.getAdapterPosition());
            bindSender(holder, item);
            bindDate(holder, item);
            bindSelection(itemView, holder, item);
            bindSubject(holder, item);
            bindHighlight(holder, item);
            setVisibleIf(holder.views.attachIcon, item.hasAttach());
            setVisibleIf(holder.views.forwardIcon, item.isForwarded());
            setVisibleIf(holder.views.replyIcon, item.isReplied());
            bindFlag(holder, item);
            bindItemRef(holder, item);
            bindPriority(holder, item);
            bindUnread(holder, item);
        }

        /**
         * Hides all detail icons and the subject, shows an access-denied sender text, and still
         * binds date, item ref, selection and highlight, so denied rows remain selectable.
         */
        void bindAccessDenied(View itemView, H holder, V item, int position) {
            setPositionTag(holder.itemView, holder.getAdapterPosition());
            holder.views.senderView.setText(getContext().getString(R.string.access_denied));
            holder.views.senderView.setUnreadStyle(false);
            holder.views.unreadIcon.setVisibility(View.GONE);
            holder.views.attachIcon.setVisibility(View.GONE);
            holder.views.forwardIcon.setVisibility(View.GONE);
            holder.views.replyIcon.setVisibility(View.GONE);
            holder.views.importantIcon.setVisibility(View.GONE);
            holder.views.flagIcon.setVisibility(View.GONE);
            // subjectView may be null in some layouts, so it is checked here; bindSubject assumes
            // it exists.
            if (holder.views.subjectView != null) {
                holder.views.subjectView.setVisibility(View.GONE);
            }
            bindDate(holder, item);
            bindItemRef(holder, item);
            bindSelection(holder.itemView, holder, item);
            bindHighlight(holder, item);
        }

        void setPositionTag(View itemView, int pos) {
            itemView.setTag(R.id.mail_list, pos);
        }

        void bindDate(H holder, V item) {
            // setText runs only when the formatted date differs, so rebinding an unchanged row
            // does not touch the view.
            String date = formatDate(getContext(), item);
            if (!holder.views.dateView.getText().toString().equals(date)) {
                holder.views.dateView.setText(date);
            }
        }

        void bindSender(H holder, V item) {
            // Scrolling horizontally keeps the sender on one line; the text is set only when it
            // changed.
            holder.views.senderView.setHorizontallyScrolling(true);
            String sender = getSenderAddrs(item);
            if (!holder.views.senderView.getText().toString().equals(sender)) {
                holder.views.senderView.setText(sender);
            }
        }

        void bindUnread(H holder, V item) {
            // The unread style on the sender and the visible unread icon both come from the same
            // isUnread value.
            holder.views.senderView.setUnreadStyle(item.isUnread());
            holder.views.unreadIcon.setVisibility(item.isUnread() ? View.VISIBLE : View.GONE);
        }

        void bindFlag(H holder, V item) {
            // Animates only when the same item is rebound and its flag flipped; holder.flagged
            // keeps the new value for the next comparison. Example: same item, flag false to true,
            // so the icon slides in.
            boolean animate = isFlagChanged(item, holder);
            animateVisibility(holder.views.flagIcon, item.isFlagged(), animate);
            holder.flagged = item.isFlagged();
        }

        void bindItemRef(H holder, V item) {
            // Must run after bindFlag, because isFlagChanged compares against the item this
            // replaces.
            holder.item = item;
        }

        void setVisibleIf(View view, boolean isVisible) {
            view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        void animateVisibility(final View view, boolean isVisible, boolean animate) {
            // A null animation clears any earlier one on the view, so a reused row does not replay
            // an old slide.
            applyAnimation(view, isVisible, animate);
            view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        private void applyAnimation(View view, boolean isVisible, boolean animate) {
            Animation anim = pickAnimation(isVisible);
            view.setAnimation(animate ? anim : null);
        }

        private boolean isFlagChanged(V item, MailViewHolder holder) {
            // True only when the holder last showed this same item, by equals, and the flag
            // differs from the one recorded then; a new or reused row never animates.
            return item.equals(holder.getItem()) && item.isFlagged() ^ holder.flagged;
        }

        private Animation pickAnimation(boolean isVisible) {
            return isVisible ? slideInAnim : slideOutAnim;
        }

        void bindPriority(H holder, V item) {
            // The priority icon is shown, and its image set, only when the item's priority says
            // so.
            boolean isVisible = item.getPriority().isIconVisible();
            setVisibleIf(holder.views.importantIcon, isVisible);
            if (isVisible) {
                holder.views.importantIcon.setImageResource(item.getPriority().getIconImageResId());
            }
        }

        public void bindHighlight(H holder, V item) {
            // Only ever sets selected to true; turning the highlight off relies on bindSelection
            // having set the state from the StateList earlier in the same bind.
            if (highlightMatcher.isMatches(item)) {
                if (getSelectedCount() == 0) {
                    holder.contentView.setSelected(true);
                }
            }
        }

        void bindSelection(View itemView, H holder, V item) {
            // In selection mode, an item with no state entry, such as one loaded after selectAll,
            // is selected on bind and reported, and its pending flag is dropped. The checkbox tags
            // set here are what checkboxClickListener reads. pendingSelection is used once and
            // then reset.
            boolean pending = holder.pendingSelection;
            if (isSelectionMode() && isUnknownItem(item.getId())) {
                int wasSelected = stateList.mSelected;
                setItemSelected(item, true, false);
                selectionChangeListener.onItemsCountChanged(wasSelected, stateList.mSelected);
                pending = false;
            }
            holder.views.checkboxView.setTag(item);
            holder.views.checkboxView.setOnClickListener(checkboxClickListener);
            holder.views.checkboxView.setTag(R.id.mail_list, itemView);
            ViewUtils.expandTouchArea(holder.views.checkboxView, (int) avatarClickExtent);
            bindCheckedState(itemView, holder, item, pending);
            holder.pendingSelection = false;
            holder.contentView.setSelected(stateList.isSelected(item.getId()));
        }

        void bindCheckedState(View itemView, H holder, V item, boolean isPending) {
            // Default rows use a plain checkbox, and its checked state mirrors the StateList;
            // isPending is ignored.
            holder.views.checkBox.setChecked(stateList.isSelected(item.getId()));
        }

        void bindSubject(MailViewHolder<T, V> holder, V item) {
            holder.views.subjectView.setHorizontallyScrolling(true);
            holder.views.subjectView.setVisibility(View.VISIBLE);
            // TextUtils.isEmpty treats null and "" alike, so both show the empty-subject
            // placeholder.
            if (TextUtils.isEmpty(item.getSubject())) {
                holder.views.subjectView.setText(context2.getString(R.string.mailbox_mailmessage_empty_subject));
            } else {
                String subject = item.getSubject();
                holder.views.subjectView.setText(subject);
            }
            holder.views.subjectView.setUnreadStyle(item.isUnread());
        }


        String formatDate(Context context, V item) {
            // Goes through TextCache, so each distinct Date is formatted only once per adapter.
            return textCache.getFormattedDate(context, item.getDate());
        }

        public abstract void recycle(H holder);
    }

    /**
     * Holds the row's view bundle, the bound item, a one-shot pendingSelection flag and the last
     * flag state seen; taps and long taps pass the holder itself to the adapter's callbacks.
     */
    public static class MailViewHolder<T extends MailItemViewHolder, V extends MailItem<?>>
        extends QuickActionViewHolder implements View.OnClickListener, View.OnLongClickListener, ru.pelraro.fragments.adapter.SelectionListener {
        final T views;
        final ValueCallback clickListener;
        final ValueCallback longClickListener;
        V item;
        String label;
        boolean pendingSelection;
        boolean flagged;
        private int viewType;
        private int position;

        MailViewHolder(ViewGroup contentParent, T views, ValueCallback clickListener, ValueCallback longClickListener) {
            super(contentParent);
            this.views = views;
            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public void onClick(View v) {
            clickListener.accept(this);
        }

        @Override
        public boolean onLongClick(View v) {
            longClickListener.accept(this);
            // Returning true consumes the long press, so Android does not also deliver a tap for
            // it.
            return true;
        }

        public V getItem() {
            return item;
        }

        public int getSelectedPosition() {
            // Returns the position recorded by the last onItemSelected call, not the adapter
            // position.
            return position;
        }

        @Override
        public void onItemSelected(int position) {
            this.position = position;
        }

        @Override
        public void onItemDeselected(int viewType) {
            this.viewType = viewType;
        }
    }

    public static class SnippetViewHolder<T extends MailItemViewHolder, V extends MailItem<?>> extends MailViewHolder<T, V> {
        /**
         * Set by attachListeners in SnippetMode.
         */
        TextView snippetView;

        SnippetViewHolder(ViewGroup parent, T itemHolder,
                          ValueCallback clickListener, ValueCallback longClickListener) {
            super(parent, itemHolder, clickListener, longClickListener);
        }
    }

    public static class AvatarSnippetViewHolder<T extends MailItemViewHolder, V extends MailItem<?>> extends AvatarViewHolder<T, V> {
        /**
         * Set by attachListeners in AvatarSnippetMode.
         */
        TextView snippetView;

        AvatarSnippetViewHolder(ViewGroup parent, T itemHolder,
                                ValueCallback clickListener, ValueCallback longClickListener) {
            super(parent, itemHolder, clickListener, longClickListener);
        }
    }

    public static class AvatarViewHolder<T extends MailItemViewHolder, V extends MailItem<?>> extends MailViewHolder<T, V> {
        /**
         * Set by AvatarBaseMode.attachListeners from the view with id checkbox.
         */
        RecyclingImageView avatarView;

        AvatarViewHolder(ViewGroup parent, T itemHolder,
                         ValueCallback clickListener, ValueCallback longClickListener) {
            super(parent, itemHolder, clickListener, longClickListener);
        }
    }

    /**
     * Two plain HashMaps with no size limit, used on the binding thread.
     */
    static class TextCache {
        private Map<Date, String> dateCache = new HashMap<Date, String>();
        private Map<String, String> avatarUrlCache = new HashMap<String, String>();

        String getAvatarUrl(Context context, String name, String email, int avatarSize) {
            // The key is the plain concatenation of name, email and size, and a URL is built only
            // on the first request for that key.
            String key = name + email + avatarSize;
            if (!avatarUrlCache.containsKey(key)) {
                avatarUrlCache.put(key, AvatarUrlCreator.createUrl(context, email, name, avatarSize));
            }
            return avatarUrlCache.get(key);
        }

        String getFormattedDate(Context context, Date key) {
            if (!dateCache.containsKey(key)) {
                // A Date whose time is exactly -1000 ms maps to an empty string; any other time
                // goes through DateFormatter. Keys compare by their millisecond value, as Date
                // equality works.
                String value = key.getTime() == -1000 ? "" : DateFormatter.getInstance().formatDate(key.getTime(), context);
                dateCache.put(key, value);
            }

            return dateCache.get(key);
        }
    }

    /**
     * Decides which item is highlighted; the adapter holds one at a time, set through
     * setHeaderInfo.
     */
    public interface Matcher2<T> {
        boolean isMatches(T other);
    }
}
