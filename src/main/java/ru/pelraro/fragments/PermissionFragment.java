/*
 * Base for the permission screens. On attach, it casts the host activity to PermissionActions with
 * FileSizeFormatter.cast, and on detach it clears that reference, so notifyGranted and
 * notifyDenied do nothing while detached. Each request stamps the time. A result that arrives
 * under 200 ms later is logged as a "FakeClick" analytics event, using the host activity only when
 * the fragment is added.
 */
package ru.pelraro.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.FileSizeFormatter;

public class PermissionFragment extends BaseMailboxFragment {

    private PermissionActions actions;
    private long lastRequestTime;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each attach takes the actions from the new activity, so a recreated host replaces the
        // old reference.
        actions = FileSizeFormatter.cast(activity, PermissionActions.class);
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach, so the detached activity cannot be reached through notify
        // calls.
        actions = null;
        super.onDetach();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void requestPermissionsCompat(List<Permission> permissions, RequestCode requestCode) {
        // Stamped before the super call, so the result handler can measure the time from request
        // to answer.
        lastRequestTime = System.currentTimeMillis();
        super.requestPermissionsCompat(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Uses wall-clock milliseconds. For example, a request at 1000 and a result at 1150 gives
        // 150, which is below 200, so the event is logged. A result at 1300 is not logged.
        if (System.currentTimeMillis() - lastRequestTime < 200) {
            showFakeClickAnalytics();
        }
    }

    @Analytics
    private void showFakeClickAnalytics() {
        // When the fragment is not added, a NullContextWrapper stands in, and the check below then
        // skips logging.
        final ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();

        final String analyticsEvent = "PermissionsRequired_Instruction_FakeClick_Action";
        // The event is sent with no extra fields.
        final Map<String, String> eventData = new LinkedHashMap<>();
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent(analyticsEvent, eventData);
        }
    }

    protected void notifyGranted() {
        if (actions != null) {
            actions.onGranted();
        }
    }

    protected void notifyDenied() {
        if (actions != null) {
            actions.onDenied();
        }
    }

    public interface PermissionActions {
        void onGranted();

        void onDenied();
    }
}
