package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import gmail.google.mail.app.R;

/**
 * The edit mode tutorial over the mail list: the list is dimmed except for the avatars of two
 * rows, which the tutorial's text points at (tapping an avatar selects the mail).
 */
public class EditModeTutorialView extends FrameLayout {

    /**
     * The avatar size of the list, which sets the size of the holes.
     */
    public enum AvatarsSize {
        SMALL(R.dimen.avatar_size_small), LARGE(R.dimen.avatar_size_large);

        private final int mSizeRes;

        AvatarsSize(int sizeRes) {
            mSizeRes = sizeRes;
        }
    }

    /**
     * Where the two avatars are in the list (their top left corners) and their size.
     */
    public static class AvatarsParams implements Parcelable {
        private final Point mFirst;
        private final Point mSecond;
        private final AvatarsSize mSize;

        public AvatarsParams(Point first, Point second, AvatarsSize size) {
            mFirst = first;
            mSecond = second;
            mSize = size;
        }

        protected AvatarsParams(Parcel in) {
            mFirst = new Point(in.readInt(), in.readInt());
            mSecond = new Point(in.readInt(), in.readInt());
            mSize = AvatarsSize.values()[in.readInt()];
        }

        public Point getFirst() {
            return mFirst;
        }

        public Point getSecond() {
            return mSecond;
        }

        public AvatarsSize getSize() {
            return mSize;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mFirst.x);
            dest.writeInt(mFirst.y);
            dest.writeInt(mSecond.x);
            dest.writeInt(mSecond.y);
            dest.writeInt(mSize.ordinal());
        }

        public static final Creator<AvatarsParams> CREATOR = new Creator<AvatarsParams>() {
            @Override
            public AvatarsParams createFromParcel(Parcel in) {
                return new AvatarsParams(in);
            }

            @Override
            public AvatarsParams[] newArray(int size) {
                return new AvatarsParams[size];
            }
        };
    }

    private final Paint mShadePaint = new Paint();
    private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AvatarsParams mParams;

    public EditModeTutorialView(Context context) {
        this(context, null);
    }

    public EditModeTutorialView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditModeTutorialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mShadePaint.setColor(Color.argb(0xb3, 0, 0, 0));
        mHolePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setAvatarsParams(AvatarsParams params) {
        mParams = params;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), mShadePaint);
        if (mParams != null) {
            float size = getResources().getDimension(mParams.getSize().mSizeRes);
            drawHole(canvas, mParams.getFirst(), size);
            drawHole(canvas, mParams.getSecond(), size);
        }
        super.dispatchDraw(canvas);
    }

    private void drawHole(Canvas canvas, Point avatar, float size) {
        canvas.drawCircle(avatar.x + size / 2f, avatar.y + size / 2f, size / 2f, mHolePaint);
    }
}
