package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import gmail.google.mail.app.R;

/**
 * Lets the user pick one of the device's accounts of the given types (extra "account_types") in
 * the system account chooser; the picked name and type are its result.
 */
public class AccountManagerPickerActivity extends AppCompatActivity {

    public static final String EXTRA_ACCOUNT_TYPES = "account_types";
    private static final int REQUEST_CHOOSE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The background the subclasses draw into.
        ImageView background = new ImageView(this);
        background.setId(R.id.picture_background);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setContentView(background);
        if (savedInstanceState == null) {
            String[] types = getIntent().getStringArrayExtra(EXTRA_ACCOUNT_TYPES);
            Intent chooser = AccountManager.newChooseAccountIntent(null, null, types, false, null, null, null, null);
            startActivityForResult(chooser, REQUEST_CHOOSE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHOOSE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Intent result = new Intent();
                result.putExtra(AccountManager.KEY_ACCOUNT_NAME, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
                setResult(Activity.RESULT_OK, result);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        }
    }
}
