/*
 * Shows the screen that asks for contacts access. The grant button requests READ_CONTACTS through
 * requestPermissionsCompat, and the skip button reports denial straight away. When the system
 * result arrives, the code checks the permission's current state on the activity and reports
 * granted or denied to the host through PermissionFragment.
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

public class ContactsPermissionFragment extends PermissionFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.contacts_permission_fragment, container, false);
        root.findViewById(R.id.button_grand_permission).setOnClickListener(new GrantClickListener());
        root.findViewById(R.id.button_skip).setOnClickListener(new SkipClickListener());
        return root;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The super call runs first so the base class can log its fast-result analytics before
        // this class reports the outcome.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only a result for exactly one permission, and that permission must be
        // READ_CONTACTS. The request code is not compared, and any other result is ignored.
        if (permissions.length == 1 && Permission.READ_CONTACTS.getName().equals(permissions[0])) {
            // Reads the live permission state from the activity instead of grantResults.
            if (Permission.READ_CONTACTS.isGranted(getActivity())) {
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
            requestPermissionsCompat(Collections.singletonList(Permission.READ_CONTACTS), RequestCode.GET_CONTACTS_PERMISSION);
        }
    }
}
