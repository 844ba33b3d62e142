/*
 * Runs a caller-supplied action as a TaskRunner task built from the activity's application
 * context. An error callback is attached before the task is started.
 */
package ru.pelraro.mailapp.webview;

import android.app.Activity;
import android.widget.Toast;

import java.util.concurrent.Callable;

import gmail.google.mail.app.R;
import ru.pelraro.fragments.utils.Callback;
import ru.pelraro.fragments.utils.TaskRunner;

public class WebViewInflater {

    private final Activity activity;

    public WebViewInflater(Activity activity) {
        this.activity = activity;
    }

    public void inflateThen(final Runnable runnable) {
        // on failure the user is notified and the activity is closed
        TaskRunner.from(activity.getApplicationContext())
                .run(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // The Runnable runs inside the Callable, so an exception it throws goes to
                        // the onError callback rather than to the caller of inflateThen.
                        // TaskRunner decides which thread it runs on.
                        runnable.run();
                        return null;
                    }
                }).onError(new Callback() {
                    @Override
                    public Object call(Object throwable) {
                        // The toast uses the application context, while the message text is read
                        // through the activity.
                        Toast.makeText(
                                activity.getApplicationContext(),
                                activity.getString(R.string.webview_inflate_failed),
                                Toast.LENGTH_LONG).show();
                        // This closes the whole hosting activity, not just the failed view.
                        activity.finish();
                        return null;
                    }
                }).start();
    }
}
