/*
 * Keeps the parent picker's behaviour and, once the parent's onCreate has set up the views, loads
 * a picture background into its picture_background view using the main background colour.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;
import android.widget.ImageView;

import gmail.google.mail.app.R;

import ru.pelraro.auth.AccountManagerPickerActivity;
import ru.pelraro.ui.PictureBackgroundLoader;

/**
 * Account picker shown over the app's picture background.
 */
public class MailRuAccountManagerPickerActivity extends AccountManagerPickerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView bgView = (ImageView) findViewById(R.id.picture_background);
        PictureBackgroundLoader.create(this, bgView, R.color.main_background_color)
                .loadBackground();
    }
}
