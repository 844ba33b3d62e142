/*
 * Base adapter for RecyclerView lists whose rows slide open to show a row of quick action buttons.
 * Each row is a QuickActionView that holds the subclass's content view and a QuickActionLayout.
 * Open and close events go from the view to its holder, then to a SelectionTracker, which closes
 * the previously open row and forwards the change to an outside listener. Per-row touch state is
 * cached by getItemKey rather than by position, and a data observer registered while the adapter
 * is attached prunes entries whose keys are gone. Action button views come from a ViewPool, so
 * inflated buttons can be reused across rows.
 */
package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "QuickActionsAdapter")
public abstract class QuickActionsAdapter<T extends RecyclerView.ViewHolder>
	extends RecyclerView.Adapter<T> {

	public interface SelectionListener<T> {
		void onSelectionChanged(boolean active, T holder);
	}


	/**
	 * Pool of views that can host quick actions layout
	 */
	public interface ViewPool {

		/**
		 * @return true, if views owned by Pool are ready to use,
		 * means if view already has actions attached
		 */
		boolean hasCached();

		/**
		 * Obtain a view from pool
		 *
		 * @return view
		 */
		View obtain();

		/**
		 * Return view to pool
		 */
		void recycle(View view);

		void setLayoutRes(int layoutRes);

	}

	private static class DefaultViewPool
		implements ViewPool {

		private final List<View> pool;
		private final Context context;
		private final int initialSize;
		private int layoutRes;

		public DefaultViewPool(Context context, int initialSize) {
			pool = new ArrayList<View>(initialSize);
			this.initialSize = initialSize;
			this.context = context;
		}

		@Override
		public View obtain() {
			if (pool.size() < 1) {
				return inflateView();
			} else {
				return pool.remove(0);

			}
		}

		@Override
		public void recycle(View view) {
			pool.add(view);
		}

		@Override
		public void setLayoutRes(final int layoutRes) {
			this.layoutRes = layoutRes;
			fill(initialSize);
		}

		private void fill(int size) {
			for(int i = 0; i < size; i++) {
				pool.add(inflateView());
			}
		}

		private View inflateView() {
			// Inflated with no parent, so no layout params from a container are attached here.
			return LayoutInflater.from(context).inflate(layoutRes, null, false);
		}

		public boolean hasCached() {
			return pool.size() > 0;
		}

	}

	public static class ActionSource
		implements QuickActionSource{

		private final List<ActionItem> items;
		private final ViewPool pool;

		public ActionSource(List<ActionItem> items, final ViewPool pool) {
			this.items = items;
			this.pool = pool;
		}

		@Override
		public ViewPool getPool() {
			return pool;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public void bindView(final View view, final int position) {
			ImageButton button = (ImageButton) view;
			button.setImageResource(items.get(position).iconRes);
			button.setTag(items.get(position).clickListener);
			button.setId(items.get(position).iconRes);
		}

	}

	/**
	 * A structure, that describes an action,
	 * property of one view
	 */
	public static class ActionItem {

		private int iconRes;
		private View.OnClickListener clickListener;

		public ActionItem(int iconRes, View.OnClickListener clickListener) {
			this.iconRes = iconRes;
			this.clickListener = clickListener;
		}

	}

	/**
	 * ViewHolder class, that serves as basic behaviour of
	 * opening and closing of actions
	 */
	public static class QuickActionViewHolder
		extends RecyclerView.ViewHolder
		implements QuickActionView.ActionsStateListener {

		SelectionListener<QuickActionViewHolder> listener;
		public final View contentView;

		/**
		 * The group itself becomes itemView; contentView is its child at index 0 when the holder
		 * is built.
		 */
		public QuickActionViewHolder(final ViewGroup parent) {
			super(parent);
			contentView = parent.getChildAt(0);
		}

		@Override
		public void onActionsOpened() {
			if(listener != null) {
				listener.onSelectionChanged(true, this);
			}
		}

		@Override
		public void onActionsClosed() {
			if(listener != null) {
				listener.onSelectionChanged(false, this);
			}
		}

		public void setListener(
			final SelectionListener<QuickActionViewHolder> listener) {
			this.listener = listener;
		}
	}

	public static class SelectionTracker
		implements SelectionListener<QuickActionViewHolder> {

		private SelectionListener<?> listener;
		private QuickActionViewHolder activeHolder;

		public void setListener(final SelectionListener<?> listener) {
			this.listener = listener;
		}

		@Override
		public void onSelectionChanged(final boolean active,
									   final QuickActionViewHolder holder) {

			if(active) {
				dismissHolder();
				activeHolder = holder;
			} else {
				if(holder == activeHolder) {
					activeHolder = null;
				}
			}

			if(listener != null) {
				listener.onSelectionChanged(active, null);
			}

		}

		/**
		 * Requires every tracked holder's itemView to be a QuickActionView.
		 */
		private void dismissHolder() {
			if(activeHolder != null) {
				((QuickActionView) activeHolder.itemView).closeActions();
				activeHolder = null;
			}
		}

	}

	private final Map<Object, QuickActionState> stateCache;
	private final Context context;
	private final SelectionTracker selectionTracker;
	private final DataChangeObserver dataObserver;
	private final ViewPool viewPool;

	protected QuickActionsAdapter(Context context) {
		// The default pool is sized 10, but its views are inflated only once setLayoutRes is
		// called.
		this(context, new DefaultViewPool(context, 10));
	}

	public QuickActionsAdapter(Context context, ViewPool viewPool) {
		stateCache = new HashMap<Object, QuickActionState>();
		this.selectionTracker = new SelectionTracker();
		dataObserver = new DataChangeObserver();
		this.context = context;
		this.viewPool = viewPool;
	}

	public ViewPool getViewPool() {
		return viewPool;
	}

	@Override
	public T onCreateViewHolder(final ViewGroup parent, final int viewType) {
		QuickActionView view = (QuickActionView) LayoutInflater.from(context)
			.inflate(R.layout.quick_action_viewgroup, parent, false);
		if(!viewPool.hasCached()) {
			viewPool.recycle(view.getActionView());
		}
		view.addView(createActionView(view, viewType));
		view.addView(new QuickActionLayout(context));

		T holder = createViewHolder(view, viewType);
		((QuickActionViewHolder) holder).setListener(selectionTracker);
		((QuickActionView) holder.itemView).setActionsStateListener((QuickActionView.ActionsStateListener) holder);

		return holder;
	}

	public void setSelectionListener(
		final SelectionListener<?> listener) {
		selectionTracker.setListener(listener);
	}

	@Override
	public void onBindViewHolder(final T holder, int position) {
		// State is looked up by item key, so a row's slide position follows its item when that
		// item is bound at another position.
		QuickActionState state = getStateForPosition(position);
		QuickActionView view = (QuickActionView) holder.itemView;
		view.setActions(createActions(position, viewPool));
		view.setState(state);
	}

	/**
	 * Creates and caches a new state, with its own scroller and detector, the first time a key is
	 * seen; keys need consistent equals and hashCode to be found again.
	 */
	private QuickActionState getStateForPosition(int position) {
		Object key = getItemKey(position);
		QuickActionState state = stateCache.get(key);
		if (state == null) {
			state = new QuickActionState(context);
			stateCache.put(key, state);
		}
		return state;
	}

	@Override
	public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
			// Registered only while attached, so only changes reported during that time prune the
			// cache.
			super.registerAdapterDataObserver(dataObserver);
	}

	@Override
	public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
		super.unregisterAdapterDataObserver(dataObserver);
		super.onDetachedFromRecyclerView(recyclerView);
	}

	/**
	 * Collects every current item's key, then drops cached states whose key is missing. It
	 * iterates over a copy of the key set because removing from the map while iterating its live
	 * key set would throw ConcurrentModificationException.
	 */
	private void removeStaleStates() {
		if(!stateCache.isEmpty()) {
			HashSet<Object> actualKeys = new HashSet<Object>();
			int itemCount = getItemCount();
			for(int i = 0; i < itemCount; i++) {
				actualKeys.add(getItemKey(i));
			}
			for(Object key : new ArrayList<Object>(stateCache.keySet())) {
				if(!actualKeys.contains(key)) {
					stateCache.remove(key);
				}
			}
		}
	}

	public abstract View createActionView(ViewGroup conrainer, int position);

	public abstract QuickActionSource createActions(int position,
													ViewPool viewPool);

	/**
	 * This method must mandatory create an instance of
	 * {@link ru.pelraro.fragments.view.quickactions.QuickActionsAdapter.QuickActionViewHolder}
	 */
	public abstract T createViewHolder(QuickActionView quickActionView,
									   int viewType);

	public abstract Object getItemKey(int position);

	@Override
	public void onViewRecycled(final T holder) {
		// Recycling any holder closes whichever row is open, not only the recycled one.
		super.onViewRecycled(holder);
		selectionTracker.dismissHolder();
		selectionTracker.activeHolder = null;
	}

	public void dismissActive() {
		selectionTracker.dismissHolder();
	}

	/**
	 *
	 * @return true if at least one of views has unfreezed actions
	 */
	public boolean hasOpenActions() {
		for (QuickActionState state : stateCache.values()) {
			if(state.isScrolling()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Observer, that performs cleanup
	 */
	private class DataChangeObserver extends RecyclerView.AdapterDataObserver {

		/**
		 * Only full changes and removals trigger pruning; inserts, moves and range updates leave
		 * the cache as it is.
		 */
		@Override
		public void onChanged() {
			super.onChanged();
			removeStaleStates();
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			super.onItemRangeRemoved(positionStart, itemCount);
			removeStaleStates();
		}

	}

}
