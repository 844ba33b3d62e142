/*
 * Compose screen for sending shared content to oneself. It parses the intent with the self parser,
 * shows a SendToSelfFragment, and keeps the write container gone with a transparent background
 * until that fragment calls onShow. The shown flag is saved in the instance state, so a recreated
 * activity restores the same visibility.
 */
package ru.pelraro.ui.writemail;

import android.os.Bundle;
import android.view.View;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.fragments.mailbox.newmail.SendToSelfFragment;
import ru.pelraro.share.IntentParser;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.share.attach.ShareParametersParser;

public class MailToMySelfActivity extends SharingActivity implements SendToSelfFragment.ShowMailListener {

    private static final String CONTENT_VISIBLE = "content_visible";

    private boolean contentVisible = false;
    private View writeContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        writeContainer = findViewById(R.id.write_message_container);
        // A fresh start with a null bundle always begins hidden; only a saved true keeps the
        // container visible.
        contentVisible = savedInstanceState != null && savedInstanceState.getBoolean(CONTENT_VISIBLE, false);
        getFromSource();
    }

    private void getFromSource() {
        // Visible means VISIBLE with a white background; otherwise the container is GONE and
        // transparent.
        boolean visible = this.contentVisible;
        writeContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        writeContainer.setBackgroundColor(getResources().getColor(visible ? android.R.color.white : android.R.color.transparent));
    }

    @Override
    protected IntentParser getAttachmentParser() {
        return ShareParametersParser.createSelfParser(getApplicationContext());
    }

    @Override
    protected NewMailFragment createFragment(NewMailParameters parameters) {
        return SendToSelfFragment.newInstance2(parameters);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CONTENT_VISIBLE, contentVisible);
    }

    @Override
    public void onShow() {
        // Called back by SendToSelfFragment; the flag is set before reapplying, so it is also what
        // onSaveInstanceState stores.
        contentVisible = true;
        getFromSource();
    }
}
