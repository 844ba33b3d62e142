/*
 * Shows the delete-account layout after the base activity's setup, with no further logic.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;

import gmail.google.mail.app.R;

import ru.pelraro.ui.BaseMailActivity;

public class DeleteAccountActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_account_activity);
    }

}
