/*
 * Base for push settings screens that send settings to the push service and receive results
 * asynchronously. One static receiver is shared by every instance; the screen currently created or
 * resumed becomes its listener, and pausing detaches it. onResult maps three result codes to
 * abstract hooks that subclasses implement. setNotificationsState sends the new state for all
 * accounts through that receiver and logs an analytics event.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.widget.SwitchCompat;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.util.push.SettingsUtil;

public abstract class PushBaseSettingsActivity extends SwitchActivity implements DetachableResultReceiver.ResultListener {

    /**
     * Static so it outlives a single screen instance; only the listener changes between screens.
     */
    private static DetachableResultReceiver resultReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (resultReceiver == null) {
            resultReceiver = new DetachableResultReceiver(new Handler());
        }
        resultReceiver.setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resultReceiver.setListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detached while paused so results are not delivered to a screen in the background.
        resultReceiver.clearListener();
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case 111:
                onNotificationsResult();
                break;
            case 122:
                onSoundResult();
                break;
            case 133:
                onDontDisturbResult();
                break;
            default:
                // Any code other than the three handled ones is treated as a programming error.
                throw new IllegalArgumentException("incorrect resultCode: " + resultCode);
        }
    }

    @Analytics
    public void setNotificationsState(boolean value) {
        // Passing the shared receiver routes the service's reply back to onResult of whichever
        // screen is attached then.
        SettingsUtil.sendSettingsAllAccounts(this, value, resultReceiver);
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("State",  String.valueOf(value));
        // The cast to Object lets instanceof compile even though the two class types cannot be
        // related.
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Notifications_State", params);
        }
    }

    protected boolean isPushRegistered() {
        return ((MailApplication) getApplicationContext()).getPushTransport().isRegistered();
    }

    /**
     * Puts the push switch row above the preference list.
     */
    protected void initPushSwitch() {
        initSwitchView();
    }

    protected SwitchCompat getPushSwitch() {
        return getSwitch();
    }

    /**
     * The key of this switch screen, recorded as the last modified push screen.
     */
    protected String getScreenKey() {
        return getKey();
    }

    protected boolean isPushEnabled() {
        return isPushEnabled(this);
    }

    /**
     * True while the "push" preference screen is open as a nested screen, whose list then has to
     * be redrawn after a summary changed.
     */
    protected boolean shouldRefreshPushScreen() {
        Preference push = findPreference("push");
        return push instanceof PreferenceScreen && ((PreferenceScreen) push).getDialog() != null
                && ((PreferenceScreen) push).getDialog().isShowing();
    }

    /**
     * Asks the nested screen's list to redraw, so changed summaries become visible while it stays
     * open.
     */
    protected void refreshPushScreen(Preference pushScreen) {
        if (pushScreen instanceof PreferenceScreen) {
            ListAdapter adapter = ((PreferenceScreen) pushScreen).getRootAdapter();
            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }
    }

    protected boolean isPushServiceAvailable() {
        return ((MailApplication) getApplicationContext()).getPushTransport().getAvailability().isAvailable();
    }

    protected abstract void onNotificationsResult();

    protected abstract void onSoundResult();

    protected abstract void onDontDisturbResult();

}
