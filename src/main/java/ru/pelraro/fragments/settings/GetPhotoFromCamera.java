/*
 * Launches a camera app to capture a photo into a new file in the app's external pictures
 * directory. takePhoto checks that some activity can handle the capture intent, creates the target
 * file, gives its path to the listener, and starts the camera for a result under the TAKE_PHOTO
 * request code. If no camera activity resolves, nothing happens and the listener is not called.
 */
package ru.pelraro.fragments.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.pelraro.fragments.utils.PackageRequests;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.FileNameUtils;

public class GetPhotoFromCamera implements PhotoPicker{

	private static final long serialVersionUID = 4432123963809463734L;
	
	/**
	 * Fixed at construction; decides whether the capture intent asks for the front camera.
	 */
	private final boolean useFrontCamera;
	
	public GetPhotoFromCamera(boolean useFrontCamera) {
		super();
		this.useFrontCamera = useFrontCamera;
	}
	
	@Override
	public void getPhoto(Fragment fragment, PhotoListener listener) {
		takePhoto(fragment, listener);
	}
	
    private void takePhoto(Fragment fragment, PhotoListener listener) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        
        if(useFrontCamera){
        	// Extra read by camera apps that support it; apps that do not simply ignore it.
        	takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        }
        
        // onErrorReturn(null) turns a failed resolution into null, so the null check below covers
        // both "no camera app" and a lookup error.
        ComponentName componentName = (ComponentName) PackageRequests.createPackageRequests(fragment.getActivity())
                .resolveActivityComponent(takePictureIntent).onErrorReturn(null).get();
        if (componentName != null) {
            File photoFile = createImageFile(fragment.getActivity());
            if (photoFile != null) {
                listener.onPhotoRemoved(photoFile.getAbsolutePath());
                // The camera app writes the image to this content URI instead of returning a
                // thumbnail, so the result lands in photoFile.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileNameUtils.getUriForFile(fragment.getContext(), photoFile));
                fragment.startActivityForResult(takePictureIntent, RequestCode.TAKE_PHOTO.id());
            }
        }
    }

    /**
     * Names the file "photo" plus a yyyyMMdd_HHmmss timestamp plus ".jpg"; two captures within the
     * same second get the same name. Only the path is built here; no file is created on disk.
     */
    private File createImageFile(Context context) {
        File filesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "photo" + timeStamp + ".jpg";
        return new File(filesDir, imageFileName);
    }
}
