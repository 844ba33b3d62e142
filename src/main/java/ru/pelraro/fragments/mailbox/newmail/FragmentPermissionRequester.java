/*
 * PermissionCallback that, once given a Permission, has that permission request itself through the
 * wrapped fragment with the fixed GET_PERMISSIONS_FOR_FRAGMENT request code.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.support.v4.app.Fragment;

import ru.pelraro.fragments.PermissionCallback;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.RequestCode;

public class FragmentPermissionRequester implements PermissionCallback {

	private final Fragment fragment;

	public FragmentPermissionRequester(Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onPermissionResult(Permission permission) {
		permission.request(fragment, RequestCode.GET_PERMISSIONS_FOR_FRAGMENT);
	}
}
