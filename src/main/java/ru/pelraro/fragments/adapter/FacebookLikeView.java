/*
 * Wraps the Facebook Like button so that taps on it are reported. onInterceptTouchEvent feeds the
 * touches the view group sees to a GestureDetector without consuming them. A completed tap then
 * logs an analytics event and calls the registered LikeListener. Each time the view is attached,
 * it targets the page named in a string resource and places the auxiliary view inline.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.facebook.share.widget.LikeView;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;

public class FacebookLikeView extends LikeView {

    public interface LikeListener {
        void onLike();
    }

    /**
     * Only onSingleTapUp acts. The other callbacks ignore the gesture, and because the detector's
     * result is never used, their return values change nothing.
     */
    private class GestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            reportLikeAction();
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    private GestureDetector gestureDetector;
    private GestureDetector.OnGestureListener gestureListener = new GestureListener();
    private LikeListener listener;

    public FacebookLikeView(Context context) {
        super(context);
        setupGestureDetector();
    }

    public FacebookLikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupGestureDetector();
    }

    /**
     * Long press is turned off so that a finger held down before release still ends in
     * onSingleTapUp and counts as a like.
     */
    private void setupGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
    }

    /**
     * Logs the like action even when no listener is set, since the listener is optional.
     */
    @Analytics
    private void reportLikeAction() {
        Context context = getContext();
        Map<String, String> info = new LinkedHashMap<>();
        info.put("panelName", String.valueOf("facebook"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("MessageListPanel_Like_Action", info);
        }
        if (listener != null) {
            listener.onLike();
        }
    }

    /**
     * Returning false keeps the touch flowing to the Like button's own views; the detector only
     * watches.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
    }

    /**
     * Sets the target page and inline layout before super.onAttachedToWindow, so both are in place
     * on every attach.
     */
    @Override
    protected void onAttachedToWindow() {
        setObjectIdAndType(getContext().getString(R.string.fb_page_link), ObjectType.PAGE);
        setAuxiliaryViewPosition(AuxiliaryViewPosition.INLINE);
        super.onAttachedToWindow();
    }

    public void setOnLikeListener(LikeListener listener) {
        this.listener = listener;
    }
}
