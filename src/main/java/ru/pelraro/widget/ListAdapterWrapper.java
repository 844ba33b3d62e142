/*
 * Adapter that forwards item, count, view type, enabled and view queries to another ListAdapter.
 * It also relays that adapter's change and invalidate notices to its own observers.
 */
package ru.pelraro.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public class ListAdapterWrapper extends BaseAdapter {

	private ListAdapter wrapped = null;


	/**
	 * The wrapped adapter must not be null. The observer is registered here, so an override of
	 * createObserver runs before subclass fields are assigned.
	 */
	public ListAdapterWrapper(ListAdapter wrapped) {
		this.wrapped = wrapped;
		this.wrapped.registerDataSetObserver(createObserver());
	}

	/**
	 * Subclasses may return their own observer to react differently to changes in the wrapped
	 * adapter.
	 */
	protected DataSetObserver createObserver() {
		return new DataObserver();
	}

	@Override
	public Object getItem(int i) {
		return wrapped.getItem(i);
	}

	@Override
	public int getCount() {
		return wrapped.getCount();
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int i) {
		return wrapped.getItemViewType(i);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return wrapped.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int i) {
		return wrapped.isEnabled(i);
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		return wrapped.getView(i, view, viewGroup);
	}

	@Override
	public long getItemId(int i) {
		return wrapped.getItemId(i);
	}

	protected ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	public class DataObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	}

}
