/*
 * Shows a capped number of rows from a wrapped MailServicesAdapter and always draws the last shown
 * row as an "other" service item. A tap on any row sends the row's tagged service and its position
 * to the authorizer.
 */
package ru.pelraro.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.resources.R;

public class LimitedListAdapter extends ServiceListAdapter {

	private int limit;
	private final int maxCount;

	public LimitedListAdapter(ListAdapter wrapped, int limit, int maxCount) {
		super(wrapped);
		this.limit = limit;
		this.maxCount = maxCount;
	}

	@Override
	public int getCount() {
		return getWrappedAdapter().getCount() >= limit && limit != 0
				? limit >= maxCount
				? limit
				: getWrappedAdapter().getCount() >= maxCount
				? maxCount
				: getWrappedAdapter().getCount()
				: getWrappedAdapter().getCount();
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		// The last position is replaced whatever wrapped item sits there, so the wrapped adapter
		// is asked only for earlier positions.
		if (i == getCount() - 1) {
			view = LayoutInflater.from(viewgroup.getContext()).inflate(R.layout.login_form_post_auth_footer_other_service_item, viewgroup, false);
			((TextView) view).setText(R.string.other_state);
			view.setTag(EmailServiceResources.MailServiceResources.OTHER);
			view.setTag(R.id.service_tag, viewgroup.getContext().getString(R.string.o_other_email_service_tag));
		} else {
			view = getWrappedAdapter().getView(i, view, viewgroup);
		}
		view.setOnClickListener(new ItemClickListener(i));
		return view;
	}

	/**
	 * Does not notify observers; the new value is read at the next getCount.
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	private class ItemClickListener implements View.OnClickListener {

		private final int position;

		public ItemClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			EmailServiceResources.MailServiceResources domain = (EmailServiceResources.MailServiceResources) v.getTag();
			getAuthorizer().onServiceSelected(domain, getPosition());
		}

		private int getPosition() {
			return position;
		}
	}
}
