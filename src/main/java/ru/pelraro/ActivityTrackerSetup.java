/*
 * Registers the ActivityTracker service: create builds a SynchronizedActivityCallbacks, gives it a
 * FilterItem listener and registers it with the application for activity lifecycle callbacks
 * before returning it.
 */
package ru.pelraro;

class ActivityTrackerSetup extends ServiceRegistration {

    protected ActivityTrackerSetup() {
        super(ActivityTracker.class);
    }

    @Override
    public Object create(MailApplication application) {
        return createActivityTracker(application);
    }

    public ActivityTracker createActivityTracker(MailApplication application) {
        ActivityTracker activityTracker = new SynchronizedActivityCallbacks();
        activityTracker.setListener(new FilterItem(application));
        application.registerActivityLifecycleCallbacks(activityTracker);
        return activityTracker;
    }
}
