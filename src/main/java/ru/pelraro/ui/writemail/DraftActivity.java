/*
 * Builds the compose fragment for editing a draft as a NewMailBodyFragment and logs an
 * "EditMessage_View" analytics event with an empty parameter map each time such a fragment is
 * created.
 */
package ru.pelraro.ui.writemail;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.mailbox.newmail.NewMailBodyFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.share.NewMailParameters;

public class DraftActivity extends FilledMailActivity {

    @Override
    @Analytics
    protected NewMailFragment createFragment(NewMailParameters params) {
        NewMailBodyFragment fragment = NewMailBodyFragment.newInstance(params);
        LinkedHashMap<String, String> params1 = new LinkedHashMap<>();
        // The logger is only fetched when this activity is not a NullContextWrapper; the fragment
        // is returned either way.
        if (!((Object) DraftActivity.this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(DraftActivity.this).logEvent("EditMessage_View", params1);
        }
        return fragment;
    }
}
