/*
 * Lists the given mail services as logo rows, plus one trailing position that stands for the OTHER
 * service. It also holds the listener that wrapping adapters use for selections. Each real row is
 * tagged twice: its default tag holds the service, and the service_tag key holds a string resource
 * chosen per service.
 */
package ru.pelraro.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.auth.ServiceResultListener;
import ru.pelraro.resources.R;

public class MailServicesAdapter extends BaseAdapter {
	private final List<EmailServiceResources.MailServiceResources> services;
	private final ServiceResultListener authorizer;

	@Override
	public Object getItem(int i) {
		return getService(i);
	}

	public MailServicesAdapter(List<EmailServiceResources.MailServiceResources> services, ServiceResultListener authorizer) {
		this.services = services;
		this.authorizer = authorizer;
	}

	@Override
	public int getCount() {
		// One more than the service count, for the trailing OTHER entry; an empty list still gives
		// 1.
		return services.size() + 1;
	}

	public EmailServiceResources.MailServiceResources getService(int i) {
		// A position equal to the list size maps to OTHER; positions past that are out of range
		// for the list.
		return i == services.size() ? EmailServiceResources.MailServiceResources.OTHER : services.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		if (i != services.size()) {
			view = LayoutInflater.from(viewgroup.getContext()).inflate(R.layout.login_form_post_auth_footer_service_item, viewgroup, false);
			if (i == 0) {
				view.setBackgroundResource(R.drawable.skin_services_first_item_selector);
			}
			((ImageView) view).setImageResource(services.get(i).getLogoResourceId());
			view.setTag(services.get(i));
			setServiceTag(services.get(i), view);
		}
		return view;
	}

	/**
	 * Package-private so that ServiceListAdapter can hand the listener to click handlers.
	 */
	ServiceResultListener getAuthorizer() {
		return authorizer;
	}

	private void setServiceTag(EmailServiceResources.MailServiceResources service, View view) {
		// Any service without its own case here falls to the default branch and gets the
		// native-service tag.
		switch (service) {
			case MAILRU:
				view.setTag(R.id.service_tag, view.getContext().getString(R.string.f_mail_ru_domain));
				break;
			case MYCOM:
				view.setTag(R.id.service_tag, view.getContext().getString(R.string.my_mail_ru_domain));
				break;
			case GOOGLE:
				view.setTag(R.id.service_tag, view.getContext().getString(R.string.gmail_com_domain));
				break;
			case OUTLOOK:
				view.setTag(R.id.service_tag, view.getContext().getString(R.string.outlook_com_domain));
				break;
			case HOTMAIL:
				view.setTag(R.id.service_tag, view.getContext().getString(R.string.hotmail_com_domain));
				break;
			case YAHOO:
				view.setTag(R.id.service_tag, view.getContext().getString(R.string.yahoo_com_domain));
				break;
			case EXCHANGE:
				view.setTag(R.id.service_tag, view.getContext().getString(R.string.c_exchange_service_tag));
				break;
			case OTHER:
				view.setTag(R.id.service_tag, view.getContext().getString(R.string.o_other_email_service_tag));
				break;
			default:
				view.setTag(R.id.service_tag, view.getContext().getString(R.string.a_android_native_service_tag));
		}
	}
}
