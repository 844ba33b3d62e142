/*
 * Stand-in for the app's fork of the floating-action-button library (no served version has these
 * members), called by the fork's shortened names: a(String) title, a(Drawable) icon, a(int) size
 * (SIZE_MINI for 1), b(int) normal colour resource, d(int) pressed colour resource, g(int)
 * disabled colour resource, f(int) ripple colour. It draws a round button in those colours.
 */
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {
    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_MINI = 1;

    private String mTitle;
    private int mSize = SIZE_NORMAL;
    private int mColorNormal = 0xFF2196F3;
    private int mColorPressed = 0xFF1565C0;
    private int mColorDisabled = 0xFFBDBDBD;
    private int mColorRipple = 0x40FFFFFF;

    public FloatingActionButton(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER);
        updateBackground();
    }

    public void a(String title) {
        mTitle = title;
        setContentDescription(title);
    }

    public String getTitle() {
        return mTitle;
    }

    public void a(Drawable icon) {
        setImageDrawable(icon);
    }

    public void a(int size) {
        mSize = size;
        requestLayout();
    }

    public void b(int colorResId) {
        mColorNormal = getResources().getColor(colorResId);
        updateBackground();
    }

    public void d(int colorResId) {
        mColorPressed = getResources().getColor(colorResId);
        updateBackground();
    }

    public void g(int colorResId) {
        mColorDisabled = getResources().getColor(colorResId);
        updateBackground();
    }

    public void f(int color) {
        mColorRipple = color;
        updateBackground();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round((mSize == SIZE_MINI ? 40 : 56) * getResources().getDisplayMetrics().density);
        setMeasuredDimension(size, size);
    }

    private void updateBackground() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, circle(mColorDisabled));
        states.addState(new int[]{android.R.attr.state_pressed}, circle(mColorPressed));
        states.addState(new int[0], circle(mColorNormal));
        setBackground(new RippleDrawable(ColorStateList.valueOf(mColorRipple), states, null));
    }

    private static Drawable circle(int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(color);
        return drawable;
    }
}
