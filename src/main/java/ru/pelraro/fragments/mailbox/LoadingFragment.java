package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gmail.google.mail.app.R;

/**
 * The reader's last page while more mails are being loaded: a progress indicator only.
 */
public class LoadingFragment extends BaseMailboxFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mail_loading_page, container, false);
    }
}
