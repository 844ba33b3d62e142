/*
 * Header that switches between a collapsed state showing only the subject view and an expanded
 * state showing the to and cc views and a divider. Owners must set the view ids and then call
 * bindViews before any expansion, because setExpanded uses the bound views. Focus moving to the
 * subject view expands the header and passes focus to the to view. Focus moving to any other
 * child, or an edit finishing while neither recipient view has focus, tries to collapse it. A
 * registered listener hears each actual state change.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import ru.pelraro.view.letterview.EditableLetterView;

public class NewMailHeaderView extends LinearLayout {

    private CompoundLetterView toView, ccView;
    protected CompoundLetterView subjectView;

    private boolean expanded;
    /**
     * Ids of child views, resolved with findViewById; the anchor's next-focus-down target is
     * switched between the to and subject views.
     */
    private int dividerId, subjectViewId, ccViewId, toViewId, anchorId;

    private OnVisibilityChangeListener visibilityListener;

    public NewMailHeaderView(Context context) {
        super(context);
    }

    public NewMailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public NewMailHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        // A child other than to or cc taking focus means the user left the recipient rows;
        // setExpanded still refuses to collapse while either row holds addresses.
        if (child.getId() != toViewId && child.getId() != ccViewId) {
            setExpanded(false);
        }
    }

    public void setDividerId(int dividerId) {
        this.dividerId = dividerId;
    }

    public void setSubjectViewId(int subjectViewId) {
        this.subjectViewId = subjectViewId;
    }

    public void setCcViewId(int ccViewId) {
        this.ccViewId = ccViewId;
    }

    public void setToViewId(int toViewId) {
        this.toViewId = toViewId;
    }

    public void setAnchorId(int anchorId) {
        this.anchorId = anchorId;
    }

    public void bindViews() {
        toView = (CompoundLetterView) findViewById(toViewId);
        ccView = (CompoundLetterView) findViewById(ccViewId);
        subjectView = (CompoundLetterView) findViewById(subjectViewId);

        toView.setEditFinishedListener(new FocusLossListener());
        ccView.setEditFinishedListener(new FocusLossListener());

        subjectView.setFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setExpanded(true);
                    toView.requestFocus();
                }
            }
        });
    }

    public void setExpanded(boolean expand) {
        // Collapsing is only allowed while both expanded views are empty
        if (expanded != expand && (expand || toView.getBubbleCount() <= 0
                && ccView.getBubbleCount() <= 0)) {
            expanded = expand;
            toView.setVisibility(expanded ? VISIBLE : GONE);
            if (expanded) {
                // The subject view gives up focus first, so focus can land on the to view.
                subjectView.releaseFocus();
                toView.requestFocus();
            }
            ccView.setVisibility(expanded ? VISIBLE : GONE);
            findViewById(dividerId).setVisibility(expanded ? VISIBLE : GONE);
            subjectView.setVisibility(expanded ? GONE : VISIBLE);
            // Keeps downward keyboard navigation from the anchor pointing at whichever view is
            // visible.
            findViewById(anchorId).setNextFocusDownId(expanded ? toViewId : subjectViewId);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(expanded);
            }
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setVisibilityListener(OnVisibilityChangeListener listener) {
        visibilityListener = listener;
    }

    private class FocusLossListener implements EditableLetterView.OnEditFinishedListener {

        @Override
        public void onEditFinished() {
            // Collapses only when focus has left both recipient views, so moving between to and cc
            // keeps the header open.
            if (!toView.hasFocus() && !ccView.hasFocus()) {
                setExpanded(false);
            }
        }
    }

    public static interface OnVisibilityChangeListener {

        void onVisibilityChanged(boolean isExpanded);
    }
}
