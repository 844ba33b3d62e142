/*
 * On an accessibility error, shows a long toast through the application context and finishes the
 * host activity, unless the host reports that it is already finishing.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.widget.Toast;

import gmail.google.mail.app.R;

import ru.pelraro.ui.BaseMailActivity;

public class AccessibilityExceptionProcessor extends AccessProcessor<AccessibilityExceptionProcessor.Host> {


    public void onAccessibilityException(AccessCallBack callBack) {
        if (!getHost().isFinishing()) {
            // The application context is used so the toast is not tied to the activity being
            // finished.
            Context appContext = getHost().getActivity().getContext().getApplicationContext().getApplicationContext();
            Toast.makeText(appContext, R.string.accessibility_error, Toast.LENGTH_LONG).show();
            getHost().getActivity().finish();
        }
    }


    public interface Host{
        BaseMailActivity getActivity();
        boolean isFinishing();
    }
}
