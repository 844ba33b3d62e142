/*
 * Decides, each time it is created, whether to show a rate-the-app prompt, and if so shows a
 * yes/no/later dialog. The default shared preferences hold a launch count and a first-launch time
 * measured in elapsedRealtime; every creation increments the count. A manual launch always shows
 * the prompt. An automatic launch shows it only if no manual flag is stored, there have been at
 * least 30 launches, and one of these holds: the prompt was never seen, 180 days have passed, or
 * the after-update flag is set and its delay has passed. Yes opens the store page, No opens
 * feedback, and both log analytics. resetOnUpdate re-arms the automatic path.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import gmail.google.mail.app.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.utils.PackageRequests;
import ru.pelraro.uikit.dialog.CustomDialog;

public class RateAppDialogFragment extends DialogFragment {

    public static RateAppDialogFragment newInstance(boolean manual) {
        final RateAppDialogFragment rateAppDialogFragment = new RateAppDialogFragment();
        // The arguments carry the message and title resources and the manual flag.
        final Bundle rateAppBundle = createArguments(manual);
        rateAppDialogFragment.setArguments(rateAppBundle);
        return rateAppDialogFragment;
    }

    protected static Bundle createArguments(boolean mLocal) {
        final Bundle result = new Bundle();

        result.putInt("extra_message", R.string.rate_dialog_message);
        result.putInt("extra_title", R.string.rate_dialog_title);
        result.putBoolean("extra_manual_launch", mLocal);

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final SharedPreferences.Editor editor = preferences.edit();

        long launchCount = preferences.getLong("launch_count", 0);
        // The count goes up on every creation, whether or not the prompt is shown.
        launchCount++;
        editor.putLong("launch_count", launchCount);

        long mFirstLaunch = preferences.getLong("platform_independent_date_firstlaunch", 0);
        // elapsedRealtime restarts from zero at boot. A stored value ahead of it is reduced by the
        // current value: a stored 5,000,000 with now at 1,000,000 becomes 4,000,000.
        if (mFirstLaunch > SystemClock.elapsedRealtime()) {
            mFirstLaunch = mFirstLaunch - SystemClock.elapsedRealtime();
            editor.putLong("platform_independent_date_firstlaunch", mFirstLaunch);
        }
        // 0 means nothing is stored yet, so timing starts now.
        if (mFirstLaunch == 0) {
            mFirstLaunch = SystemClock.elapsedRealtime();
            editor.putLong("platform_independent_date_firstlaunch", mFirstLaunch);
        }

        if (shouldShowRateDialog(preferences, mFirstLaunch, launchCount)) {
            setShowsDialog(true);

            // Showing the prompt restarts the timer, so the 180-day interval counts from this
            // showing.
            editor.putLong("platform_independent_date_firstlaunch", SystemClock.elapsedRealtime());

            editor.putBoolean("saw_rate_dialog", true);
            // Clearing the after-update flag lets that path fire only once until resetOnUpdate
            // sets it again.
            editor.putBoolean("show_dialog_after_update", false);
            // The key ends in a space, and isManualLaunch and resetOnUpdate use the same spelling.
            editor.putBoolean("manual_launch ", getArguments().getBoolean("extra_manual_launch"));
        } else {
            setShowsDialog(false);
            // When the prompt is not due, the fragment removes itself during onCreate without ever
            // building a dialog.
            dismissAllowingStateLoss();
        }
        // The edits are applied on both branches, so the count and timer changes are always kept.
        editor.apply();
    }

    @Analytics
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new CustomDialog.DialogBuilder(getActivity())
                .setMessage(getArguments().getInt("extra_message"))
                .setTitle(getArguments().getInt("extra_title"))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Analytics
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStore();
                        // NullContextWrapper stands in when the fragment is not added, and the
                        // event is then not logged.
                        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
                        Map<String, String> params = new LinkedHashMap<String, String>();
                        params.put("Result", String.valueOf("yes"));
                        if (!(context instanceof ru.pelraro.analytics.NullContextWrapper)) {
                            AnalyticsHolder.getLogger(context).logEvent("RateApp_Result", params);
                        }
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Analytics
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendFeedback();
                        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
                        Map<String, String> params = new LinkedHashMap<String, String>();
                        params.put("Result", String.valueOf("No"));
                        if (!(context instanceof ru.pelraro.analytics.NullContextWrapper)) {
                            AnalyticsHolder.getLogger(context).logEvent("RateApp_Result", params);
                        }
                    }
                }).setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().getDialog();

        // RateApp_View is logged, with empty parameters, each time the dialog is built while the
        // fragment is added.
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (!(context instanceof ru.pelraro.analytics.NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("RateApp_View", params);
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    private void sendFeedback() {
        // The feedback action string comes from a resource, and the intent is resolved by action
        // and the default category.
        final Intent feedback = new Intent(getString(R.string.action_feedback))
                .addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(feedback);
    }

    private boolean shouldShowRateDialog(SharedPreferences preferences, long mFirstLaunch, long launchCount) {
        boolean result = false;
        // A manual launch ignores the count, the timer and the stored flags.
        if (getArguments().getBoolean("extra_manual_launch")) {
            result = true;
        } else {
            // A stored manual flag blocks the automatic prompt until resetOnUpdate clears it.
            if (!isManualLaunch(preferences)) {
                if (launchCount >= 30) {
                    boolean rateDialogSeen = isRateDialogSeen(preferences);
                    boolean showAfterUpdate = isShownAfterUpdate(preferences);

                    // With 30 launches and the prompt already seen at time T, it shows again once
                    // now reaches T + 15,552,000,000 ms, which is 180 days.
                    if (!rateDialogSeen || SystemClock.elapsedRealtime() >= mFirstLaunch + 180 * DateUtils.DAY_IN_MILLIS) {
                        result = true;
                    } else if (showAfterUpdate && SystemClock.elapsedRealtime() >= mFirstLaunch + BaseSettingsActivity.getRateDialogDelayAfterUpdate(getActivity().getApplicationContext())) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    private boolean isRateDialogSeen(SharedPreferences preferences) {
        return preferences.getBoolean("saw_rate_dialog", false);
    }

    private boolean isShownAfterUpdate(SharedPreferences preferences) {
        return preferences.getBoolean("show_dialog_after_update", false);
    }

    private boolean isManualLaunch(SharedPreferences preferences) {
        return preferences.getBoolean("manual_launch ", false);
    }

    private void openStore() {
        final String packageName = getString(R.string.package_name);
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        final PackageRequests.PackageRequestsApi packageRequests = PackageRequests.createPackageRequests(getActivity());
        // An error from the query is treated as an empty list, which leads to the browser
        // fallback.
        boolean marketAvailable = !((List) packageRequests.queryIntentActivities(intent, 0)
                .onErrorReturn(Collections.emptyList()).get()).isEmpty();
        final Intent intentForStart;
        if (marketAvailable) {
            intentForStart = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        } else {
            // No app handles market links, so the store page is opened in a browser
            Intent browseIntent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                            .addCategory(Intent.CATEGORY_BROWSABLE);
            // A chooser lets the user pick which browser opens the store page.
            intentForStart = Intent.createChooser(browseIntent, "Choose");
        }
        startActivity(intentForStart);
    }

    /**
     * Resets the launch count to 0, sets the after-update flag and clears the manual flag. It
     * leaves "saw_rate_dialog" and the first-launch time as they are, so after 30 more launches
     * the after-update delay is measured from the last stored time.
     */
    public static void resetOnUpdate(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("launch_count", 0);
        editor.putBoolean("show_dialog_after_update", true);
        editor.putBoolean("manual_launch ", false);
        editor.apply();
    }
}
