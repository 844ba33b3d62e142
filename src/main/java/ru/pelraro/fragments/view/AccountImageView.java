package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import gmail.google.mail.app.R;

/**
 * An account's avatar in the account list; the account that is open now gets a ring around it.
 */
public class AccountImageView extends RoundedImageView {

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mActiveAccount;

    public AccountImageView(Context context) {
        this(context, null);
    }

    public AccountImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccountImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setColor(getResources().getColor(R.color.account_active_ring));
        mRingPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
    }

    public void setActiveAccount(boolean activeAccount) {
        if (mActiveAccount != activeAccount) {
            mActiveAccount = activeAccount;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mActiveAccount) {
            float inset = mRingPaint.getStrokeWidth() / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f - inset, mRingPaint);
        }
    }
}
