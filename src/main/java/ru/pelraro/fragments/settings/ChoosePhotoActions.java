/*
 * Lists the photo sources offered in the attach dialog, each pairing a label resource with a
 * PhotoPicker and the permissions it needs. takePhoto checks those permissions, if there are any,
 * and then hands the fragment and listener to the picker. getActions chooses which sources to
 * offer from camera availability.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.support.v4.app.Fragment;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.ctrl.dialogs.ScaleAttachDialog;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PermissionAccess;

public enum ChoosePhotoActions implements ScaleAttachDialog.DialogActionItem {
    /**
     * CAMERA and FRONT_CAMERA share a label and differ only in the flag passed to
     * GetPhotoFromCamera. Only GALLERY lists a permission.
     */
    CAMERA(R.string.mapp_from_camera, new GetPhotoFromCamera(false)),
    FRONT_CAMERA(R.string.mapp_from_camera, new GetPhotoFromCamera(true)),
    GALLERY(R.string.mapp_from_gallery, new GalleryPhotoPicker(), Permission.WRITE_EXTERNAL_STORAGE),
    OTHER_APP(R.string.mapp_attach_select_from_another_app, new OtherAppPhotoPicker());

    int resId;
    final PhotoPicker mGetPhotoAction;
    final List<Permission> mPermissions;

    ChoosePhotoActions(int resId, PhotoPicker getPhotoAction, Permission... permission) {
		this.resId = resId;
		mGetPhotoAction = getPhotoAction;
		// When no permissions are passed the list is empty, which makes takePhoto skip the access
		// check.
		mPermissions = new ArrayList<Permission>(Arrays.asList(permission));
	}

	@Override
	public String toString(Context context) {
		return context.getResources().getString(resId);
	}

	@Override
	public String getTag(Context context) {
		return null;
	}

	@Override
	public int getIconResId() {
		return 0;
	}

	public void takePhoto(Fragment frag, PhotoListener listener) throws PermissionAccess.PermissionException {
        if(!mPermissions.isEmpty()) {
            PermissionAccess access = new PermissionAccess(frag.getActivity(), mPermissions);
            // If checkAccess throws PermissionException, the exception propagates and the picker
            // is never started.
            access.checkAccess();
        }
        mGetPhotoAction.getPhoto(frag, listener);
	}

	public static ChoosePhotoActions[] getActions(boolean isCameraExists, boolean isFrontCameraExists) {
		final ChoosePhotoActions[] menuItems;
		// The front camera takes precedence: getActions(true, true) returns FRONT_CAMERA, GALLERY,
		// OTHER_APP, so CAMERA and FRONT_CAMERA never appear together. With no camera, only
		// GALLERY and OTHER_APP remain.
		if(isFrontCameraExists) {
			menuItems = new ChoosePhotoActions[] {FRONT_CAMERA, GALLERY, OTHER_APP};
		}else if(isCameraExists) {
			menuItems = new ChoosePhotoActions[] {CAMERA, GALLERY, OTHER_APP};
		}else {
			menuItems = new ChoosePhotoActions[] {GALLERY, OTHER_APP};
		}
		return menuItems;
	}
}
