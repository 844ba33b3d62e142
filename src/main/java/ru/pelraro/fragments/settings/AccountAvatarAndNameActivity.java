/*
 * Hosts AccountAvatarAndNameFragment in the fragment container and logs a view event on creation,
 * unless the instance implements NoAnalytics.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.NoAnalytics;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;

public class AccountAvatarAndNameActivity extends BaseMailActivity {

    @Analytics
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_avatar_name);
        addFragmentToContainer(R.id.fragment_container, new AccountAvatarAndNameFragment());

        Map<String, String> params = new LinkedHashMap<>();
        if (!(this instanceof NoAnalytics)) {
            AnalyticsTracker.from(this).logEvent("Settings_NameAvatar_View", params);
        }
    }

    @Override
    public void startRequestPermissions(List<Permission> permissions) {
        requestVitalPermissions(permissions, RequestCode.GET_EXTERNAL_STORAGE_PERMISSION);
    }
}
