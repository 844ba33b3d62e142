/*
 * Gallery activity that supplies a MediaBrowserFragment and a thumbnail cache backed by the
 * application's shared image loader cache. It plays custom transitions when opening and pausing,
 * and it closes at creation when write access to external storage is not granted.
 */
package ru.pelraro.mediabrowser;

import android.os.Bundle;

import gmail.google.mail.app.R;

import ru.pelraro.MailApplication;
import ru.pelraro.filemanager.BitmapCache;
import ru.pelraro.filemanager.GalleryActivity;
import ru.pelraro.filemanager.GalleryBrowserMediaFragment;
import ru.pelraro.mailbox.content.Permission;

public class MediaBrowserActivity extends GalleryActivity {

    @Override
    protected BitmapCache createThumbCache() {
        // The cast requires the application object to be a MailApplication; otherwise it throws
        // ClassCastException.
        MailApplication app = (MailApplication)getApplicationContext();
        return new MediaBrowserImageCache(app.getImageLoader().getImageCache(), getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_in, R.anim.activity_exit_in);
        if (!Permission.WRITE_EXTERNAL_STORAGE.isGranted(this)) {
            // finish only schedules closing; super.onCreate has already run, so the base activity
            // setup still happens.
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.activity_open_out, R.anim.activity_exit_out);
    }

    @Override
    protected GalleryBrowserMediaFragment createMediaFragment() {
        return new MediaBrowserFragment();
    }

}
