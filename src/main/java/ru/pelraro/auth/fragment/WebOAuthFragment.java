package ru.pelraro.auth.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.BaseAuthFragment;

/**
 * The sign-in of a provider that signs its users in on its own web page: its logo, which opens
 * the page (the login hint of the arguments is passed on).
 */
abstract class WebOAuthFragment extends BaseAuthFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageButton button = new ImageButton(inflater.getContext());
        button.setImageResource(getLogo());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProviderPage();
            }
        });
        return button;
    }

    void openProviderPage() {
        String login = getArguments() != null ? getArguments().getString("add_account_login") : null;
        startAuth(login, null, getType());
    }

    abstract int getLogo();

    abstract Authenticator.Type getType();
}
