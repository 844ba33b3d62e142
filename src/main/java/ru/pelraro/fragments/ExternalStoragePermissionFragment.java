/*
 * Shows the screen that asks for storage access. The grant button requests WRITE_EXTERNAL_STORAGE,
 * and the skip button reports denial without asking the system. The result handler checks the
 * permission's live state and forwards granted or denied to the host activity's PermissionActions
 * through the base class.
 */
package ru.pelraro.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gmail.google.mail.app.R;

import java.util.Collections;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.RequestCode;

public class ExternalStoragePermissionFragment extends PermissionFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.external_storage_permission_fragment, container, false);
        root.findViewById(R.id.button_grand_permission).setOnClickListener(new GrantClickListener());
        root.findViewById(R.id.button_skip).setOnClickListener(new SkipClickListener());
        return root;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reacts only when the result covers a single permission named WRITE_EXTERNAL_STORAGE. The
        // request code and other results are ignored, so an unrelated request never triggers a
        // report.
        if (permissions.length == 1 && Permission.WRITE_EXTERNAL_STORAGE.getName().equals(permissions[0])) {
            // Decides from the current granted state on the activity, not from the grantResults
            // array.
            if (Permission.WRITE_EXTERNAL_STORAGE.isGranted(getActivity())) {
                notifyGranted();
            } else {
                notifyDenied();
            }
        }
    }

    private class SkipClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            notifyDenied();
        }
    }

    private class GrantClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Goes through the overriding requestPermissionsCompat in PermissionFragment, which
            // stamps the request time before it asks the system.
            requestPermissionsCompat(Collections.singletonList(Permission.WRITE_EXTERNAL_STORAGE), RequestCode.GET_EXTERNAL_STORAGE_PERMISSION);
        }
    }
}
