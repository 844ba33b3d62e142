/*
 * Base for effects that show or hide an activity's action bar and system UI. A static factory,
 * chosen once from the SDK level, builds the concrete effects. On 19 and up each obtain method
 * returns its own kind; below 19 all three return the fallback. Callers must attach an activity
 * and an action bar before calling show, hide or detach, which otherwise throw
 * IllegalStateException. Show and hide delegate to onShow and onHide. Subclasses queue delayed
 * steps on a lazily created handler that detach clears, and notifyApplied reports completion to
 * the optional listener.
 */
package ru.pelraro.util.immerse;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

public abstract class ImmerseEffect {

    /**
     * Set once in the static initializer and shared by every instance.
     */
    private static EffectFactory factory;
    private EffectAppliedListener listener;
    /**
     * Created on the first postDelayed call, so it binds to the looper of the thread that makes
     * the first post. Until then cancelPendingCallbacks does nothing.
     */
    private Handler handler;
    private Activity activity;
    private ActionBar actionBar;

    static {
        if (Build.VERSION.SDK_INT >= 19) {
            factory = new Api19EffectFactory();
        } else {
            factory = new LegacyEffectFactory();
        }
    }

    public static ImmerseEffect obtainImmersive() {
        return factory.createKitKat();
    }

    public static ImmerseEffect obtainActionBar() {
        return factory.createActionBar();
    }

    public static ImmerseEffect obtainFallback() {
        return factory.createFallback();
    }

    public void setListener(EffectAppliedListener listener) {
        this.listener = listener;
    }

    /**
     * Both arguments must be non-null. The fields are assigned before the check, so a null
     * argument leaves them set and throws before onAttach runs.
     */
    public final void attach(Activity activity, ActionBar actionBar) {
        this.activity = activity;
        this.actionBar = actionBar;
        ensureAttached();
        onAttach();
    }

    /**
     * Order matters here. onDetach still sees the activity, and queued runnables are then removed
     * so that none runs against the nulled fields.
     */
    public final void detach() {
        ensureAttached();
        onDetach();
        cancelPendingCallbacks();
        this.activity = null;
        this.actionBar = null;
    }

    /**
     * Passing null to removeCallbacksAndMessages drops every runnable this effect has posted, such
     * as delayed flag changes or notices.
     */
    public void cancelPendingCallbacks() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Both branches go through the final show or hide, so the attachment check always applies.
     */
    public void toggle() {
        if (isActive()) {
            hide();
        } else {
            show();
        }
    }

    public void onAttach() {
    }

    public void onDetach() {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public abstract boolean isActive();

    /**
     * The base only sets the toolbar's top margin and ignores fragmentContainer.
     */
    public void applyInsets(Context context, Toolbar toolbar, View fragmentContainer) {
        applyToolbarMargin(context, toolbar);
    }

    /**
     * The toolbar's layout params must be MarginLayoutParams or the cast throws
     * ClassCastException. With the base inset of 0, the top margin is reset to 0.
     */
    protected void applyToolbarMargin(Context context, Toolbar toolbar) {
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        layoutParams.topMargin = getStatusBarInset(context);
        toolbar.setLayoutParams(layoutParams);
        toolbar.invalidate();
    }

    /**
     * Zero in the base class. The KitKat effect returns the platform status bar height instead.
     */
    protected int getStatusBarInset(Context context) {
        return 0;
    }

    public final void show() {
        ensureAttached();
        onShow();
    }

    public final void hide() {
        ensureAttached();
        onHide();
    }

    /**
     * Called directly by subclasses or through a posted NotifyAppliedAction. Without a listener it
     * does nothing.
     */
    protected void notifyApplied() {
        if (listener != null) {
            listener.onApplied();
        }
    }

    private void ensureAttached() {
        if (activity == null || actionBar == null) {
            throw new IllegalStateException();
        }
    }

    /**
     * The delay is in milliseconds.
     */
    protected void postDelayed(Runnable runnable, int delay) {
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(runnable, delay);
    }

    protected Activity getActivity() {
        return activity;
    }

    protected ActionBar getActionBar() {
        return actionBar;
    }

    /**
     * Only valid while attached. After detach getActivity returns null and this throws
     * NullPointerException, which is why detach cancels posted runnables first.
     */
    protected View getDecorView() {
        return getActivity().getWindow().getDecorView();
    }

    public interface EffectAppliedListener {
        void onApplied();
    }

    private interface EffectFactory {
        ImmerseEffect createKitKat();

        ImmerseEffect createActionBar();

        ImmerseEffect createFallback();
    }

    /**
     * These runnables are inner classes, so they act on whatever activity and action bar are
     * attached when they run, not when they were posted.
     */
    protected class NotifyAppliedAction implements Runnable {

        @Override
        public void run() {
            notifyApplied();
        }
    }

    protected class SetUiFlagsAction implements Runnable {
        private final int mFlags;

        public SetUiFlagsAction(int flags) {
            this.mFlags = flags;
        }

        @Override
        public void run() {
            getDecorView().setSystemUiVisibility(mFlags);
        }
    }

    protected class ShowActionBarAction implements Runnable {

        @Override
        public void run() {
            // Checking isShowing avoids calling show on a bar that is already visible.
            if (!getActionBar().isShowing()) {
                getActionBar().show();
            }
        }
    }

    /**
     * On SDK 19 and up each request returns its matching effect.
     */
    private static class Api19EffectFactory implements EffectFactory {

        @Override
        public ImmerseEffect createKitKat() {
            return new KitKatImmerseEffect();
        }

        @Override
        public ImmerseEffect createActionBar() {
            return new ActionBarImmerseEffect();
        }

        @Override
        public ImmerseEffect createFallback() {
            return new FallbackImmerseEffect();
        }
    }

    /**
     * Below SDK 19 every request returns the fallback effect.
     */
    private static class LegacyEffectFactory implements EffectFactory {

        @Override
        public ImmerseEffect createKitKat() {
            return new FallbackImmerseEffect();
        }

        @Override
        public ImmerseEffect createActionBar() {
            return new FallbackImmerseEffect();
        }

        @Override
        public ImmerseEffect createFallback() {
            return new FallbackImmerseEffect();
        }
    }
}
