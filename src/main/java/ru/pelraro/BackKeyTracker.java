package ru.pelraro;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * Tells a full back press (key down and up in the same activity) from a lone key-up, such as the
 * up of a press that began in the activity before: the lone key-up is swallowed.
 */
public class BackKeyTracker {

    private boolean mBackKeyDown;

    public void markBackKeyDown(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            mBackKeyDown = true;
        }
    }

    /**
     * @return true when the key-up was consumed here: a back key-up without its key-down
     */
    public boolean handleBackKey(KeyEvent event, Activity activity) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        boolean lone = !mBackKeyDown || event.isCanceled();
        mBackKeyDown = false;
        return lone;
    }
}
