package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Checkable;

import gmail.google.mail.app.R;

/**
 * A rounded avatar that doubles as the row's checkbox: when its mail is selected a check mark is
 * drawn over it; a selection still being applied (pending) shows the mark dimmed.
 */
public class CheckedRoundedImageView extends RoundedImageView implements Checkable {

    private final Paint mCheckPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mPending;

    public CheckedRoundedImageView(Context context) {
        this(context, null);
    }

    public CheckedRoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckedRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCheckPaint.setColor(getResources().getColor(R.color.avatar_checked));
    }

    public void setSelected(boolean selected, boolean pending) {
        mPending = pending;
        setSelected(selected);
        invalidate();
    }

    @Override
    public void setChecked(boolean checked) {
        setSelected(checked);
        invalidate();
    }

    @Override
    public boolean isChecked() {
        return isSelected();
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isSelected()) {
            mCheckPaint.setAlpha(mPending ? 0x80 : 0xff);
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mCheckPaint);
            Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
            mark.setColor(0xffffffff);
            mark.setStrokeWidth(radius / 5f);
            mark.setStyle(Paint.Style.STROKE);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            canvas.drawLine(cx - radius / 2f, cy, cx - radius / 8f, cy + radius / 3f, mark);
            canvas.drawLine(cx - radius / 8f, cy + radius / 3f, cx + radius / 2f, cy - radius / 3f, mark);
        }
    }
}
