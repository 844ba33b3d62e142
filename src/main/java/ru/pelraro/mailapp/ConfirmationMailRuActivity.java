/*
 * Confirmation screen that, after the parent's setup, loads a picture background into the
 * picture_background view using the main background colour, and creates a BaseAuthDelegate as its
 * auth delegate.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;
import android.widget.ImageView;

import gmail.google.mail.app.R;

import ru.pelraro.registration.ui.AuthDelegate;
import ru.pelraro.registration.ui.ConfirmationActivity;
import ru.pelraro.ui.PictureBackgroundLoader;

public class ConfirmationMailRuActivity extends ConfirmationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView bgView = (ImageView) findViewById(R.id.picture_background);
        PictureBackgroundLoader.create(this, bgView, R.color.main_background_color)
                .loadBackground();
    }

    @Override
    protected AuthDelegate createDelegate() {
        return new BaseAuthDelegate<>();
    }
}
