/*
 * Draws a drawer icon with a count badge as three stacked layers: the icon, a rounded-rectangle
 * background and the count text, fetched by index 0, 1 and 2. The text layer sizes itself from its
 * text, right-aligned inside whatever bounds it is given, and the background layer is then fitted
 * around that text rect with padding offsets from resources. setCount and setBounds both recompute
 * the text rect first and only then resize the background. A count of zero hides the badge layers
 * through alpha 0, while the icon layer keeps its alpha.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import gmail.google.mail.app.R;

public class CounterDrawable extends LayerDrawable {

  /**
   * Padding in pixels added around the rounded text rect on each side when sizing the background
   * layer.
   */
  private final int leftOffset;
  private final int topOffset;
  private final int rightOffset;
  private final int bottomOffset;
  /**
   * Alpha for both badge layers when the count is non-zero; a zero count uses 0.
   */
  private final int opaqueAlpha;

  public CounterDrawable(Context context) {
    super(createLayers(context));
    Resources resources = context.getResources();
    leftOffset = resources.getDimensionPixelSize(R.dimen.counter_round_rect_left_offset);
    topOffset = resources.getDimensionPixelSize(R.dimen.counter_round_rect_top_offset);
    rightOffset = resources.getDimensionPixelSize(R.dimen.counter_round_rect_right_offset);
    bottomOffset = resources.getDimensionPixelSize(R.dimen.counter_round_rect_bottom_offset);
    opaqueAlpha = context.getResources().getInteger(R.integer.ab_counter_opaque);
  }

  /**
   * Must run after the text layer has its bounds, since computeBounds reads the text rect that
   * layer computed.
   */
  private void updateBounds() {
    getRoundRectDrawable().setBounds(computeBounds());
  }

  @Override
  public void setBounds(int left, int top, int right, int bottom) {
    // LayerDrawable passes these bounds on to its layers; the background layer is then shrunk back
    // to the padded text rect.
    super.setBounds(left, top, right, bottom);
    updateBounds();
  }

  /**
   * Rounds the text rect to whole pixels and grows it by the four offsets; e.g. a text rect from
   * 70.4 to 100 with left and right offsets of 4 gives left 66 and right 104.
   */
  private Rect computeBounds() {
    Rect forRound = new Rect();
    getCounterDrawable().getTextRect().round(forRound);
    forRound.set(forRound.left - leftOffset, forRound.top - topOffset,
        forRound.right + rightOffset, forRound.bottom + bottomOffset);
    return forRound;
  }

  private CounterTextDrawable getCounterDrawable() {
    // Layer order is fixed by createLayers, and these casts and indices depend on it.
    return (CounterTextDrawable) getDrawable(2);
  }

  private Drawable getRoundRectDrawable() {
    return getDrawable(1);
  }

  /**
   * The count reaches the text layer before updateBounds so the background fits the new text
   * width; going from 9 to 150 widens the text to "99+".
   */
  public void setCount(long count) {
    int alpha = getAlphaForCount(count);
    getCounterDrawable().setAlpha(alpha);
    getRoundRectDrawable().setAlpha(alpha);
    getCounterDrawable().setCount(count);
    updateBounds();
    invalidateSelf();
  }

  private int getAlphaForCount(long count) {
    return count == 0 ? 0 : opaqueAlpha;
  }

  /**
   * Array order defines the layer indices used by the getters: 0 icon, 1 background, 2 text.
   */
  private static Drawable[] createLayers(Context context) {
    Resources resources = context.getResources();
    return new Drawable[]{
        new DrawerIconDrawable(resources),
        resources.getDrawable(R.drawable.counter_round_rect),
        new CounterTextDrawable(context)
    };
  }

  /**
   * Vector drawer icon wrapped with zero inset, so it fills the layer bounds.
   */
  private static class DrawerIconDrawable extends InsetDrawable {

    public DrawerIconDrawable(Resources resources) {
      super(VectorDrawableCompat.create(resources, R.drawable.ic_action_drawer, null), 0);
    }

    // The icon is always drawn in the focused, enabled state
    @Override
    public boolean setState(int[] stateSet) {
      stateSet = new int[]{android.R.attr.state_window_focused, android.R.attr.state_enabled};
      return super.setState(stateSet);
    }
  }

  /**
   * Draws the count text. Its own bounds are the computed text rect, not the bounds it was handed;
   * those are kept in bounds so setCount can recompute the rect later.
   */
  private static class CounterTextDrawable extends Drawable {

    private final Rect bounds = new Rect();
    /**
     * Unrounded text rect, also read by the outer drawable to place the background layer.
     */
    private final RectF textRect = new RectF();
    private final TextPaint textPaint;
    private final int minWidth;
    private final int textTopOffset;
    private long count;

    public CounterTextDrawable(Context context) {
      Resources resources = context.getResources();
      textPaint = new TextPaint();
      initPaint(resources);
      minWidth = resources.getDimensionPixelSize(R.dimen.top_bar_counter_min_width);
      textTopOffset = resources.getDimensionPixelSize(R.dimen.counter_text_top_offset);
    }

    private void initPaint(Resources resources) {
      textPaint.setFakeBoldText(true);
      textPaint.setAntiAlias(true);
      textPaint.setColor(resources.getColor(R.color.counter_text));
      textPaint.setTextSize(resources.getDimension(R.dimen.counter_text_size));
    }

    /**
     * Lays the text out centred across the current bounds width, which is the text rect width, and
     * draws from the bounds' top-left corner; save and restore keep the translation from reaching
     * the layers drawn after it.
     */
    private void drawText(Canvas canvas) {
      String text = getText();
      StaticLayout layout = new StaticLayout(text, getTextPaint(), getBounds().width(),
          Layout.Alignment.ALIGN_CENTER, 1, 1, false);
      canvas.save();
      canvas.translate(getBounds().left, getBounds().top);
      layout.draw(canvas);
      canvas.restore();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
      // The given rect is stored first so later count changes can redo the layout against it.
      setInnerBounds(left, top, right, bottom);
      Rect textBounds = computeTextBounds(left, top, right, bottom);
      super.setBounds(textBounds.left, textBounds.top, textBounds.right, textBounds.bottom);
    }

    private void setInnerBounds(int left, int top, int right, int bottom) {
      bounds.set(left, top, right, bottom);
    }

    /**
     * Right edge comes from the given right, top is shifted down by textTopOffset, height spans
     * the paint's ascent to descent, and width is the larger of the measured text width and
     * minWidth. E.g. right 100, top 0, offset 2, text width 12 and minWidth 20 give left 80, right
     * 100, top 2. The given left and bottom are not used.
     */
    private Rect computeTextBounds(float left, float top, float right, float bottom) {
      String text = getText();
      float textWidth = getTextPaint().measureText(text, 0, text.length());
      float height = getTextPaint().descent() - getTextPaint().ascent();
      textRect.right = right;
      textRect.top = getTextTopOffset() + top;
      textRect.bottom = height + (getTextTopOffset() + top);
      textRect.left = textRect.right - ((getMinWidth() > textWidth) ? getMinWidth() : textWidth);
      Rect forRound = new Rect();
      textRect.round(forRound);
      return forRound;
    }

    @Override
    public void draw(Canvas canvas) {
      drawText(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
      // Alpha and colour filter act on the paint only, so they take effect on the text at its next
      // draw.
      getTextPaint().setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
      getTextPaint().setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }

    private TextPaint getTextPaint() {
      return textPaint;
    }

    private String getText() {
      // Counts above 99 show as "99+", so 100 and 5000 produce the same text and width.
      return getCount() > 99 ? "99+" : String.valueOf(getCount());
    }

    private long getCount() {
      return count;
    }

    private int getMinWidth() {
      return minWidth;
    }

    private int getTextTopOffset() {
      return textTopOffset;
    }

    private RectF getTextRect() {
      return textRect;
    }

    /**
     * Drawable.setBounds(Rect) calls the int overload above, which recomputes the text rect for
     * the new text.
     */
    private void setCount(long count) {
      this.count = count;
      setBounds(bounds);
    }
  }
}
