/*
 * Mail header fragment that fills its address rows in To, Cc, From order, gives the To row the
 * toggle view, and redraws the To letter view as collapsed or expanded whenever the base class
 * toggles the hidden block.
 */
package ru.pelraro.fragments.mailbox;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import gmail.google.mail.app.R;

public class MailHeaderFromToSentFragment extends MailViewFragment {
	
	@Override
	protected int getHeaderLayoutResId() {
		return R.layout.mailview_header_from_to_sent;
	}
	
	@Override
	protected void bindAddresses(HeaderInfo<?> info, boolean isEmptyToShown) {
		// The "to is empty" label is inflated only when asked for, so otherwise the To row gets
		// null as its extra view.
		View emptyToView = isEmptyToShown ? createToLabelView(R.string.to_is_empty) : null;
		addAddressRowWithViews(getToLetterView(), info.getTo(), R.string.mailbox_to, getToggleView(), emptyToView);
		addAddressRow(getCcLetterView(), info.getCc(), R.string.mailbox_cc);
		addAddressRow(getFromLetterView(), info.getFrom(), R.string.mailbox_from);
		// Each divider is hidden when the address it is keyed to is empty, so rows without content
		// leave no stray separator.
		getCcDivider().setVisibility(TextUtils.isEmpty(info.getCc()) ? View.GONE : View.VISIBLE);
		getToDivider().setVisibility(TextUtils.isEmpty(info.getFrom()) ? View.GONE : View.VISIBLE);
	}

	private View createToLabelView(int textResource) {
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		View view = layoutInflater.inflate(R.layout.mailview_header_to_label, null);
		((TextView) view.findViewById(R.id.label)).setText(textResource);
		return view;
	}
	
	@Override
	protected boolean toggleHiddenBlock(boolean show) {
		// The letter view is updated only when the base class reports that it changed the block,
		// and it is invalidated so the new collapsed state is drawn at once.
		if (super.toggleHiddenBlock(show)) {
			getToLetterView().setCollapsed(!show);
			getToLetterView().invalidate();
			return true;
		}
		return false;
	}
	
}
