/*
 * Compose screen for content shared into the app. The intent is parsed by an IntentParser into
 * NewMailParameters, and those parameters build an AttachmentFormFragment, with an analytics view
 * event logged. A parsing error does not stop the screen: it only shows a short toast, and the
 * parameters are still used. Subclasses can swap the parser by overriding getAttachmentParser.
 */
package ru.pelraro.ui.writemail;

import android.widget.Toast;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.mailbox.newmail.AttachmentFormFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.share.IntentParser;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.share.attach.ShareParametersParser;

public class SharingActivity extends FilledMailActivity {

    @Override
    protected NewMailParameters getNewMailParameters() {
        NewMailParameters parameters = getAttachmentParser().parse(getIntent());
        // The parser reports failure through getParsingException rather than by throwing, so the
        // result is returned even after the toast.
        if (parameters.getParsingException() != null) {
            Toast.makeText(this, R.string.error_adding_attach, Toast.LENGTH_SHORT).show();
        }
        return parameters;
    }

    protected IntentParser getAttachmentParser() {
        return ShareParametersParser.createSharingParser(getApplicationContext());
    }

    @Override
    @Analytics
    protected NewMailFragment createFragment(NewMailParameters parameters) {
        AttachmentFormFragment fragment = AttachmentFormFragment.newInstance(parameters);
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The share-view event is only logged when this activity is not a NullContextWrapper, and
        // it carries an empty parameter map.
        if (!((Object) SharingActivity.this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(SharingActivity.this).logEvent("EditMessage_ShareExtension_View", params);
        }
        return fragment;
    }
}
