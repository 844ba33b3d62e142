package ru.pelraro.auth.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.BaseAuthFragment;

/**
 * Signs in with one of the Google accounts of the device: the list of them, and the one tapped
 * is signed in through Google's token for it.
 */
public class GoogleAuthFragment extends BaseAuthFragment {

    static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        final List<String> names = new ArrayList<>();
        for (Account account : AccountManager.get(inflater.getContext()).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            names.add(account.name);
        }
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                signInWith(names.get(position));
            }
        });
        return list;
    }

    void signInWith(String googleAccountName) {
        Bundle extra = new Bundle();
        extra.putBoolean(Authenticator.EXTRA_GOOGLE_ACCOUNT, true);
        // The login is the Google account's address, which the exchange finds out.
        sendAuthRequest(null, googleAccountName, Authenticator.Type.OAUTH, extra);
    }

    @Override
    protected String getAnalyticsPrefix() {
        return "LoginGoogle";
    }
}
