/*
 * Stand-in for the app's bundled web view module (not a published library): a WebView that tells
 * its listeners when a text-selection action mode starts and ends, and when loaded content has
 * been drawn.
 */
package com.nobu_games.android.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BaseWebView extends WebView {

    public interface ActionModeListener {
        void onActionModeStarted();

        void onActionModeFinished();
    }

    public interface ContentListener {
        void onLoaded();
    }

    private final List<ActionModeListener> mActionModeListeners = new ArrayList<ActionModeListener>();
    private final List<ContentListener> mContentListeners = new ArrayList<ContentListener>();
    private ActionMode mActionMode;
    private long mVisualStateRequest;

    public BaseWebView(Context context) {
        super(context);
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addActionModeListener(ActionModeListener listener) {
        mActionModeListeners.add(listener);
    }

    public void addContentListener(ContentListener listener) {
        mContentListeners.add(listener);
    }

    public void removeContentListener(ContentListener listener) {
        mContentListeners.remove(listener);
    }

    public void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        final long request = ++mVisualStateRequest;
        postVisualStateCallback(request, new VisualStateCallback() {
            @Override
            public void onComplete(long requestId) {
                if (requestId == mVisualStateRequest) {
                    for (ContentListener listener : new ArrayList<ContentListener>(mContentListeners)) {
                        listener.onLoaded();
                    }
                }
            }
        });
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return started(super.startActionMode(new TrackingCallback(callback)));
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return started(super.startActionMode(new TrackingCallback(callback), type));
    }

    private ActionMode started(ActionMode mode) {
        if (mode != null) {
            mActionMode = mode;
            for (ActionModeListener listener : new ArrayList<ActionModeListener>(mActionModeListeners)) {
                listener.onActionModeStarted();
            }
        }
        return mode;
    }

    /** Passes every call on, and reports the end of the action mode. */
    private class TrackingCallback extends ActionMode.Callback2 {
        private final ActionMode.Callback mCallback;

        TrackingCallback(ActionMode.Callback callback) {
            mCallback = callback;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return mCallback.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return mCallback.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return mCallback.onActionItemClicked(mode, item);
        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, android.graphics.Rect outRect) {
            if (mCallback instanceof ActionMode.Callback2) {
                ((ActionMode.Callback2) mCallback).onGetContentRect(mode, view, outRect);
            } else {
                super.onGetContentRect(mode, view, outRect);
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mCallback.onDestroyActionMode(mode);
            mActionMode = null;
            for (ActionModeListener listener : new ArrayList<ActionModeListener>(mActionModeListeners)) {
                listener.onActionModeFinished();
            }
        }
    }
}
