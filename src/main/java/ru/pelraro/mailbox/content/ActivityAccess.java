package ru.pelraro.mailbox.content;

import ru.pelraro.ui.BaseMailActivity;

/**
 * Fails while the activity is not resumed, for an action that must change what it shows.
 */
public class ActivityAccess {

    private final BaseMailActivity mActivity;

    public ActivityAccess(BaseMailActivity activity) {
        mActivity = activity;
    }

    public void checkAccess() throws NotResumedException {
        if (mActivity == null || mActivity.isFinishing() || !mActivity.isActivityResumed()) {
            throw new NotResumedException();
        }
    }

    public static class NotResumedException extends AccessibilityException {

        private static final long serialVersionUID = -6092843839131263245L;

        public NotResumedException() {
            super("activity is not resumed");
        }
    }
}
