/*
 * Opens the media browser to pick a single image, with gallery parameters attached. The choice
 * returns through the fragment's activity result under the FILE_FROM_GALLERY_BROWSER code, not
 * through this method.
 */
package ru.pelraro.fragments.settings;

import android.content.Intent;
import android.support.v4.app.Fragment;

import ru.pelraro.filemanager.GalleryBaseFragment;
import ru.pelraro.mediabrowser.MediaBrowserActivity;
import ru.pelraro.ui.RequestCode;

class GalleryPhotoPicker implements PhotoPicker {

    @Override
    public void getPhoto(Fragment fragment, PhotoListener listener) {
        GalleryBaseFragment.GalleryParams galleryParams = new GalleryBaseFragment.GalleryParams(false, true);
        Intent intent = new Intent(fragment.getActivity(), MediaBrowserActivity.class);
        intent.putExtra("EXT_SELECTION_COUNT", 1);
        intent.putExtra("GALLERY_SHOW_EXTRA_PARAMS", galleryParams);
        fragment.startActivityForResult(intent, RequestCode.FILE_FROM_GALLERY_BROWSER.id());
    }
}
