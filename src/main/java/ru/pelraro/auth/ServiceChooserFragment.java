package ru.pelraro.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.widget.EmailServicesView;
import ru.pelraro.widget.MailServicesAdapter;

/**
 * The first sign-in screen: the mail services, by logo, with "other" last; picking one (the rows
 * report it through {@link ServiceResultListener}) opens its sign-in.
 */
public class ServiceChooserFragment extends BaseAuthFragment implements ServiceResultListener {

    private MailServicesAdapter mAdapter;

    /**
     * The services offered: those shown with a logo, each once.
     */
    static List<EmailServiceResources.MailServiceResources> offeredServices() {
        List<EmailServiceResources.MailServiceResources> services = new ArrayList<>();
        for (EmailServiceResources.MailServiceResources service : EmailServiceResources.MailServiceResources.values()) {
            if (service.showLogo() && service.getLogoResourceId() > 0 && service.getService().startsWith("LOGIN_TO_")) {
                services.add(service);
            }
        }
        return services;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout view = new FrameLayout(inflater.getContext());
        final EmailServicesView servicesView = new EmailServicesView(inflater.getContext());
        view.addView(servicesView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mAdapter = new MailServicesAdapter(offeredServices(), this);
        servicesView.setAdapter(mAdapter);
        // The list may take the height the screen leaves it, known once laid out.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                servicesView.setAvailableHeight(view.getHeight());
                servicesView.requestLayout();
            }
        });
        return view;
    }

    @Override
    public void onServiceSelected(EmailServiceResources.MailServiceResources service, int position) {
        if (getListener() != null) {
            getListener().onMessageHandle(new Message(Message.Id.START_LOGIN_SCREEN, null, service));
        }
    }
}
