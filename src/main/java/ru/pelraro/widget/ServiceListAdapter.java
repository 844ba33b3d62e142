/*
 * Wrapper that requires a MailServicesAdapter and gives subclasses its authorizer.
 */
package ru.pelraro.widget;

import android.widget.ListAdapter;

import ru.pelraro.auth.ServiceResultListener;

class ServiceListAdapter extends ListAdapterWrapper {

	private final MailServicesAdapter mailAdapter;

	public ServiceListAdapter(ListAdapter wrapped) {
		super(wrapped);
		// Any other adapter type fails this cast in the constructor.
		this.mailAdapter = (MailServicesAdapter) wrapped;
	}

	ServiceResultListener getAuthorizer() {
		return mailAdapter.getAuthorizer();
	}
}
