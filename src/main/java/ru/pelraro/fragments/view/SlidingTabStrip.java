/*
 * Lays tab views out in a row and draws a coloured indicator under the selected tab, a bottom
 * border and short vertical dividers between tabs. setScrollPosition records the selected index
 * and the fraction of the way to the next tab; onDraw interpolates the indicator's edges and
 * blends its colour by that fraction. Colours come from a custom colorizer when one is set,
 * otherwise from a default one built from a fixed indicator colour and the theme foreground
 * colour.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import gmail.google.mail.app.R;

class SlidingTabStrip extends LinearLayout {

    /**
     * Indicator height in pixels, 4dp; at density 2 that is 8.
     */
    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;
    private final Paint dividerPaint;
    /**
     * Fraction of the strip height used by each divider, clamped to 0..1 in onDraw.
     */
    private final float dividerHeight;
    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;
    private final SimpleTabColorizer defaultTabColorizer;
    private final int dividerColor;
    private SlidingTabLayout.TabColorizer customTabColorizer;
    private int selectedPosition;
    /**
     * Fraction from 0 toward the next tab during a scroll; 0 puts the indicator exactly under
     * selectedPosition.
     */
    private float positionOffset;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; without this the indicator and dividers would not be
        // drawn.
        setWillNotDraw(false);
        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;

        // Theme foreground with alpha 0x26, used for the bottom border paint.
        dividerColor = withAlpha(themeForegroundColor, (byte) 0x26);

        defaultTabColorizer = new SimpleTabColorizer();
        defaultTabColorizer.setSelectedIndicatorColors(0xFF33B5E5);
        defaultTabColorizer.setDividerColors(withAlpha(themeForegroundColor, (byte) 0x20));

        // Evaluates to 0 at any density, so the bottom border rect has zero height.
        bottomBorderThickness = (int) (0 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(dividerColor);

        selectedIndicatorThickness = (int) (4 * density);
        selectedIndicatorPaint = new Paint();

        dividerHeight = 0.5f;
        dividerPaint = new Paint();
        // 1dp truncated to whole pixels; at density 1.5 that is 1.
        dividerPaint.setStrokeWidth((int) (1 * density));
    }

    /**
     * Passing null falls back to the default colorizer at the next draw.
     */
    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    void setScrollPosition(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        updateTabSelection();
        invalidate();
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        // Re-applied so a tab added after scrolling gets the current selection state.
        updateTabSelection();
    }

    private void updateTabSelection() {
        for (int child = 0; child < getChildCount(); child++) {
            View tab = getChildAt(child);
            // The tag holds a Boolean under current_selected_tab, kept in step with the view's
            // selected state for every child.
            tab.setTag(R.id.current_selected_tab, selectedPosition == child);
            tab.setSelected(selectedPosition == child);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // E.g. height 48 with the 0.5 fraction gives 24, and separators start at (48 - 24) / 2 =
        // 12.
        int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeight), 1f) * height);
        SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null ? customTabColorizer : defaultTabColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            // selectedPosition must be a valid child index here; getChildAt returns null
            // otherwise.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                // Draw the selection partway between the tabs
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // blendColors returns its first colour at ratio 1, so an offset of 0.25 is a
                    // quarter of the way to the next tab's colour; the result is opaque since
                    // blendColors uses Color.rgb.
                    color = blendColors(nextColor, color, positionOffset);
                }

                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation of both edges; current left 0, next left 120 and offset
                // 0.25 give 30.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint
            );
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            // The loop stops before the last child, so n tabs get n - 1 separators, each at a
            // child's right edge.
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, dividerPaint
            );
        }
    }

    /**
     * Set the alpha value of the {@code color} to be the given {@code alpha} value.
     */
    private static int withAlpha(int color, byte alpha) {
        // alpha widens from byte to int; 0x26 and 0x20 stay positive, but a value of 0x80 or more
        // would become negative.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
     *              0.0 will return {@code color2}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        // Each channel mixes separately; red 200 and 100 at ratio 0.25 give 200 * 0.25 + 100 *
        // 0.75 = 125. The alpha of both inputs is dropped.
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Colours cycle by position modulo the array length, so a single colour serves every tab; each
     * array must be set and non-empty before a draw, or the lookup throws.
     */
    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {

        private int[] selectedIndicatorColors;
        private int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            return selectedIndicatorColors[position % selectedIndicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        void setSelectedIndicatorColors(int... colors) {
            selectedIndicatorColors = colors;
        }

        void setDividerColors(int... colors) {
            dividerColors = colors;
        }
    }
}
