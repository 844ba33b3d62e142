/*
 * Crop screen for the avatar. It inflates crop_avatar_activity on top of the base mail-activity
 * setup and applies the orientation setting again on each resume. On back it has the
 * CropAvatarFragment upload the avatar before the usual back handling.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.mailbox.CropAvatarFragment;

public class CropAvatarActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_avatar_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyOrientationSetting();
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        CropAvatarFragment fragment = (CropAvatarFragment) manager.findFragmentById(R.id.crop_avatar_fragment);
        fragment.uploadAvatar();
        super.onBackPressed();
    }

}
