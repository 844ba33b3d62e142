package ru.pelraro.fragments.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import gmail.google.mail.app.R;

import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Lets another app (a file manager, a cloud app, a photo app) hand over one image. The picked
 * content comes back to the fragment's onActivityResult under FILE_FROM_ANOTHER_APP, whose data
 * intent the share parser reads like a shared file.
 */
@LogConfig(logLevel = Level.D, logTag = "OtherAppPhotoPicker")
class OtherAppPhotoPicker implements PhotoPicker {

    private static final long serialVersionUID = -3177420916452163306L;

    private static final Log LOG = Log.getLog(OtherAppPhotoPicker.class);

    @Override
    public void getPhoto(Fragment fragment, PhotoListener listener) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(intent,
                fragment.getString(R.string.mapp_attach_select_from_another_app));
        try {
            fragment.startActivityForResult(chooser, RequestCode.FILE_FROM_ANOTHER_APP.id());
        } catch (ActivityNotFoundException e) {
            // No app on the device can hand over content.
            LOG.w("No app to pick an image from", e);
            Toast.makeText(fragment.getActivity(), R.string.avatar_operation_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
