/*
 * Base fragment that remembers a setHasOptionsMenu call made while no activity is attached and
 * applies it on the next onAttach; onDetach saves the current flag and turns the menu off. It also
 * decodes integer request codes into RequestCode values for activity results and permission
 * requests, and getContext returns the application context.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.List;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.RequestCode;

public class BaseMailboxFragment extends Fragment
{
	private Boolean pendingOptionsMenu = null;

    @Override
    public void setHasOptionsMenu(boolean hasMenu)
    {
        if (getActivity() == null)
        {
            // With no activity the call cannot take effect yet, so the value waits here until
            // onAttach.
            pendingOptionsMenu = hasMenu;
        }
        else
        {
            super.setHasOptionsMenu(hasMenu);
        }
    }

    @Override
    public void onAttach(Activity a)
    {
        super.onAttach(a);
        if (pendingOptionsMenu != null)
        {
            super.setHasOptionsMenu(pendingOptionsMenu);
            pendingOptionsMenu = null;
        }
    }

    @Override
    public void onDetach()
    {
        if (pendingOptionsMenu == null)
        {
            // A value that is still pending is kept; otherwise the current flag is saved so a
            // later reattach restores the menu.
            pendingOptionsMenu = hasOptionsMenu();
        }
        super.setHasOptionsMenu(false);
        super.onDetach();
    }

    public void startActivityWithCode(Intent intent, RequestCode requestCode)
    {
        startActivityForResult(intent, requestCode.id());
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        RequestCode code = RequestCode.from(requestCode);
        onRequestResult(code, resultCode, data);
    }

    public void onRequestResult(RequestCode code, int resultCode, Intent data)
    {

    }

    @TargetApi(23)
    protected void requestPermissionsCompat(List<Permission> permissions, RequestCode code) {
        String[] permissionCodes = Permission.permissionsToNames(getActivity(), permissions);
        requestPermissions(permissionCodes, code.id());
    }

    @Override
    public Context getContext()
    {
        // Returns the application context, which outlives the fragment, so objects created from it
        // do not hold the activity.
        return super.getContext().getApplicationContext();
    }
}
