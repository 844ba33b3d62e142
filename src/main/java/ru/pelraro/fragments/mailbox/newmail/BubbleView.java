/*
 * A RelativeLayout used as a recipient bubble: it paints a styled drawable over its children, can
 * switch that drawable into an invalid state, and picks a scale animation from its selection
 * state. readAttributes loads the drawable and a baseline child index from XML before the
 * animations are loaded. setInvalid pushes the extra state through onCreateDrawableState to the
 * drawable. Once a layout has happened, getBaseline can align the whole bubble to one child's
 * text.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import gmail.google.mail.app.R;

import ru.pelraro.mailapp.Styles.RoundedImageViewAttrs;

public class BubbleView extends RelativeLayout {
    private Drawable drawable;
    private Animation scaleOutAnimation;
    private Animation scaleInAnimation;
    /**
     * Extra drawable state. It is changed only through setInvalid, which refreshes the drawable
     * state whenever the value actually flips.
     */
    private boolean invalid;
    /**
     * Index of the child whose baseline becomes the bubble's baseline; -1 when the attribute is
     * absent.
     */
    private int baselineChildIndex = -1;
    /**
     * Set by the first onLayout. Before that the children have no positions, so getBaseline defers
     * to the superclass.
     */
    private boolean laidOut = false;

    public BubbleView(final Context context) {
        this(context, null);
    }

    public BubbleView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleView(final Context context,
                      final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(attrs);

        loadAnimations(context);
    }

    private void readAttributes(AttributeSet attrs) {
        final TypedArray ra = getContext().obtainStyledAttributes(attrs, RoundedImageViewAttrs.BUBBLE_VIEW, 0, 0);
        final TypedArray ra_state = getContext().obtainStyledAttributes(attrs, RoundedImageViewAttrs.BASELINE_CHILD);
        try {
            drawable = ra.getDrawable(0);
            baselineChildIndex = ra_state.getInteger(0, -1);
        } finally {
            ra.recycle();
            ra_state.recycle();
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);

        // Drawn after super.draw, so the drawable sits on top of the children and is stretched to
        // the full view size on every draw.
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(canvas);
    }

    public void setInvalid(final boolean invalid) {
        if (this.invalid != invalid) {
            this.invalid = invalid;
            refreshDrawableState();
        }
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        // Reserve one extra slot for the invalid state
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (invalid) {
            // Pick our item specific state while all other state is untouched
            mergeDrawableStates(drawableState, new int[] { R.attr.invalid });
        }
        // drawable stays null until readAttributes has run, so state computed before then is not
        // pushed to it.
        if (drawable != null) {
            drawable.setState(drawableState);
        }

        return drawableState;
    }

    public void updateAnimation() {
        applyAnimation();
    }

    protected void applyAnimation() {
        setAnimation(getCurrentAnimation());
    }

    public Animation getCurrentAnimation() {
        // Reads the selection as it is at call time. setSelected calls this before changing the
        // state, so going from unselected to selected picks scale_in, and the reverse picks
        // scale_out.
        return !isSelected() ? scaleInAnimation : scaleOutAnimation;
    }

    @Override
    public void setSelected(final boolean enabled) {
        if (isSelected() != enabled)
            updateAnimation();
        super.setSelected(enabled);
    }

    private void loadAnimations(final Context context) {
        scaleInAnimation  = AnimationUtils.loadAnimation(context, R.anim.scale_in);
        scaleOutAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_out);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!laidOut){
            laidOut = true;
        }
    }

    @Override
    public int getBaseline() {
        int baseline = -1;
        // Only an index above 0 is used. For example, with index 2 after layout, a child at top 10
        // with text baseline 30 and top margin 4 gives 44. An index of 0 or -1, or no layout yet,
        // falls back to RelativeLayout.
        if (baselineChildIndex > 0 && laidOut) {
            final View child = getChildAt(baselineChildIndex);
            final MarginLayoutParams childLayoutParams = (MarginLayoutParams) child.getLayoutParams();
            baseline = child.getTop() + child.getBaseline() + childLayoutParams.topMargin;
        } else {
            baseline = super.getBaseline();
        }
        return baseline;
    }

}
