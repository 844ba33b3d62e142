/*
 * Drives the simple sign-in experiment from the login screen. Each public method builds a fresh
 * Experiment with the same name and senders and starts it at once, differing only in the pair of
 * actions: tagging a URI with experiment parameters, choosing between clearing pending extras and
 * registration login, or adding the login fragment. Because the segment is persisted, repeated
 * calls on the same installation land in the same segment.
 */
package ru.pelraro.mailapp.experiment;

import android.content.Context;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailapp.MailRuLoginActivity;

public class LoginExperiment {

    /**
     * Appends ExperimentID and isExperiment=true on the experiment branch, or the same ID with
     * isExperiment=false otherwise, to the caller's builder.
     */
    public void addExperimentParams(Context context, Uri.Builder uriBuilder) {
        runWithActions(context, new AddParamAction(uriBuilder, true), new AddParamAction(uriBuilder, false));
    }

    public void runExperiment(MailRuLoginActivity activity) {
        runWithActions(activity, new ExperimentAction(activity), new DefaultAction(activity));
    }

    /**
     * No default action is passed; the builder substitutes a no-op, so outside the experiment
     * nothing happens here.
     */
    public void runOutlookExperiment(MailRuLoginActivity activity) {
        runWithActions(activity, new ExperimentOutlookScreenAction(activity), null);
    }

    /**
     * Only the application context reaches the builder, which uses it for shared preferences; the
     * actions keep their own activity reference.
     */
    private void runWithActions(Context context, Runnable experimentAction, Runnable defaultAction) {
        Experiment.builder(context.getApplicationContext()).setName("Experiment_simple_signin")
                .addSender("hotmail")
                .addSender("wirtualna_pl")
                .setDefaultAction(defaultAction)
                .setExperimentAction(experimentAction)
                .start();
    }

    private class ExperimentOutlookScreenAction extends ActivityAction {

        ExperimentOutlookScreenAction(MailRuLoginActivity activity) {
            super(activity);
        }

        @Override
        public void run() {
            mActivity.addLoginFragment();
        }
    }

    private class ExperimentAction extends ActivityAction {

        ExperimentAction(MailRuLoginActivity activity) {
            super(activity);
        }

        @Analytics
        @Override
        public void run() {
            // Clears the activity's pending extras, then logs the event with isExperiment=true.
            mActivity.clearPendingExtras();
            Context context = getContext();

            Map<String, String> params = new LinkedHashMap<>();
            params.put("isExperiment", String.valueOf("true"));
            // Logging is skipped when the context is a NullContextWrapper.
            if (!(context instanceof NullContextWrapper)) {
                AnalyticsHolder.getLogger(context).logEvent("Experiment_simple_signin_Event", params);
            }
        }
    }

    private class DefaultAction extends ActivityAction {

        DefaultAction(MailRuLoginActivity activity) {
            super(activity);
        }

        @Analytics
        @Override
        public void run() {
            // Starts registration login, then logs the same event name with isExperiment=false.
            mActivity.startRegistrationLogin();
            Context context = getContext();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("isExperiment", String.valueOf("false"));
            if (!(context instanceof NullContextWrapper)) {
                AnalyticsHolder.getLogger(context).logEvent("Experiment_simple_signin_Event", params);
            }
        }
    }

    /**
     * Base for actions that act on the login activity; the activity also serves as the logging
     * context.
     */
    private abstract class ActivityAction implements Runnable {

        MailRuLoginActivity mActivity;

        ActivityAction(MailRuLoginActivity activity) {
            mActivity = activity;
        }

        Context getContext() {
            return mActivity;
        }
    }

    /**
     * Writes the experiment ID and branch flag as query parameters; appendQueryParameter adds
     * rather than replaces, so running it twice on one builder repeats both.
     */
    private static class AddParamAction implements Runnable {

        private Uri.Builder mBuilder;
        private boolean mIsExperiment;

        AddParamAction(Uri.Builder builder, boolean isExperiment) {
            mBuilder = builder;
            mIsExperiment = isExperiment;
        }

        @Override
        public void run() {
            mBuilder.appendQueryParameter("ExperimentID",
                    "Experiment_simple_signin");
            mBuilder.appendQueryParameter("isExperiment", String.valueOf(mIsExperiment));
        }
    }
}
