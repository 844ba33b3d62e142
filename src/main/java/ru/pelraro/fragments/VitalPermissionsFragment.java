/*
 * Shows the user which vital permissions are still denied and lets them grant or skip them. The
 * candidate list comes from the "extra_permissions" extra of the host activity's intent and is
 * filtered by PermissionAccess on every read, so each check sees the current grant state. onResume
 * and each permission result rerun the check: an empty denied list reports granted, otherwise the
 * numbered list is rebuilt. Each line's description button opens a dialog whose OK leads to the
 * app's settings screen. The view, grant and settings steps each log an analytics event while the
 * fragment is attached.
 */
package ru.pelraro.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.utils.PackageRequests;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PermissionAccess;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.CustomDialog;

public class VitalPermissionsFragment extends PermissionFragment {
    private LinearLayout messageContainer;
    private final View.OnClickListener skipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            notifyDenied();
        }
    };
    private View.OnClickListener grantClickListener = new View.OnClickListener() {
        @Override
        @SuppressLint("NewApi")
        public void onClick(View v) {
            showFakeClickAnalytics();
        }
    };
    /**
     * Set once the user has asked to grant; from then on every rebuilt line shows its description
     * button, even when the system would not show a rationale.
     */
    private boolean grantRequested = false;

    @Nullable
    @Analytics
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.vital_permissions_fragment, container, false);
        messageContainer = (LinearLayout) view.findViewById(R.id.message_container);
        view.findViewById(R.id.grand_permission).setOnClickListener(grantClickListener);
        view.findViewById(R.id.button_skip).setOnClickListener(skipClickListener);
        // A detached fragment has no activity, so the wrapper stands in and the check below skips
        // logging.
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("PermissionsRequired_View", params);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecked on each resume, so a grant made while the fragment was paused, such as in the
        // app's settings, is picked up.
        refreshPermissionState();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Analytics
    public void showFakeClickAnalytics() {
        // Set before the request so that the list rebuilt from the permission result already shows
        // the description buttons.
        grantRequested = true;
        requestPermissionsCompat(getDeniedPermissions(), RequestCode.GET_VITAL_PERMISSIONS);
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "Enable");
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("PermissionsRequired_Action", params);
        }
    }

    private void refreshPermissionState() {
        // No denied permissions left means success; otherwise the list is redrawn so that granted
        // ones drop out.
        if (getDeniedPermissions().isEmpty()) {
            notifyGranted();
        } else {
            showPermissionList();
        }
    }

    @Analytics
    public void openAppSettings() {
        Intent intent = createAppSettingsIntent();
        // The settings screen is started only when some activity resolves the intent, so
        // startActivity is not called with no handler; the event is logged either way.
        if (resolveSettingsComponent() != null) {
            startActivity(intent);
        }
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", getDialogAction());
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("PermissionsRequired_Instruction_Action", params);
        }
    }

    /**
     * Resolves the settings intent through PackageRequests; a failed lookup yields null through
     * onErrorReturn, which callers read as no settings screen.
     */
    private ComponentName resolveSettingsComponent() {
        return (ComponentName) PackageRequests.createPackageRequests(getActivity())
                .resolveActivityComponent(createAppSettingsIntent())
                .onErrorReturn(null)
                .get();
    }

    private String getDialogAction() {
        // Resolves again rather than reusing openAppSettings' result, so the logged action is
        // "OKToSettings" only when a settings activity exists.
        return resolveSettingsComponent() == null ? "OKClose" : "OKToSettings";
    }

    @NonNull
    public Intent createAppSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Needs an attached fragment: the package URI is built from the activity's package name,
        // so the detail screen shown is this app's.
        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
        return intent;
    }

    private void showPermissionList() {
        List<Permission> permissions = getDeniedPermissions();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Old lines are removed first so that repeated refreshes don't stack copies.
        messageContainer.removeAllViews();

        for (int i = 0; i < permissions.size(); i++) {
            // Lines are numbered from 1, so the third denied permission is shown as "3.".
            String index = String.valueOf(i + 1);
            String label = getString(permissions.get(i).getPermissionLabel());
            String description = getString(permissions.get(i).getDescription(), getString(R.string.about_dialog_app_name));
            messageContainer.addView(createPermissionLine(inflater, index, label, description));
        }
    }

    @NonNull
    private RelativeLayout createPermissionLine(LayoutInflater inflater, String number, String label, String description) {
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.permission_message_line, null);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((TextView) layout.findViewById(R.id.message_line_number)).setText(number + ".");
        ((TextView) layout.findViewById(R.id.message_text)).setText(label);
        View view = layout.findViewById(R.id.message_desc_button);
        view.setOnClickListener(new DescriptionClickListener(description));
        // Visible when every denied permission should show a rationale or a grant was already
        // requested; otherwise INVISIBLE hides the button but keeps its space.
        view.setVisibility(allShouldShowRationale(getDeniedPermissions()) || grantRequested ? View.VISIBLE : View.INVISIBLE);
        return layout;
    }

    private List<Permission> getDeniedPermissions() {
        // Read from the activity's intent on each call and passed to PermissionAccess, which picks
        // out the denied vital ones.
        ArrayList permissions = (ArrayList) getActivity().getIntent().getSerializableExtra("extra_permissions");
        return PermissionAccess.getDeniedVitalPermissions(getActivity(), permissions);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean allShouldShowRationale(List<Permission> permissions) {
        // Starts at true, so an empty list counts as all showing a rationale; one false makes the
        // result false, e.g. [true, false] gives false.
        boolean shouldShowRationale = true;
        for (Permission permission : permissions) {
            shouldShowRationale &= permission.shouldShowRationale(getActivity());
        }
        return shouldShowRationale;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any request result, whatever its code, reruns the check so that granted permissions
        // leave the list or the fragment reports success.
        refreshPermissionState();
    }

    private class DescriptionClickListener implements View.OnClickListener {
        private final String description;

        private DescriptionClickListener(String description) {
            this.description = description;
        }

        @Override
        public void onClick(View v) {
            new CustomDialog.DialogBuilder(getActivity())
                    .setTitle(R.string.permissions_dialog_title)
                    .setMessage(description)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openAppSettings();
                        }
                    })
                    .create()
                    .show();
        }
    }
}
