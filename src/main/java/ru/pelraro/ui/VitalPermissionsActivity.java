package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import ru.pelraro.fragments.PermissionFragment;
import ru.pelraro.fragments.VitalPermissionsFragment;

/**
 * Asks for the runtime permissions the app cannot work without (the "extra_permissions" extra, a
 * list of Permission) and reports RESULT_OK once they are granted, RESULT_CANCELED when the user
 * refuses.
 */
public class VitalPermissionsActivity extends AnalyticActivity implements PermissionFragment.PermissionActions {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("vital_permissions_fragment") == null) {
            fm.beginTransaction()
                    .add(android.R.id.content, new VitalPermissionsFragment(), "vital_permissions_fragment")
                    .commit();
        }
    }

    @Override
    public void onGranted() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onDenied() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
