package ru.pelraro.view.slide;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.view.MailSlideStackView;
import ru.pelraro.fragments.view.quickactions.QuickActionLayout;
import ru.pelraro.fragments.view.quickactions.QuickActionView;

/**
 * The main screen is a stack of three pages (folders under the mail list under the mail): sliding
 * forward uncovers the next page and leaves a strip of each slid page at the right edge, sliding
 * back covers it again, the stack never opens past its last page, and every settled page is
 * reported to the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlideStackViewTest {

    private static final int WIDTH = 1000;
    private static final int HEIGHT = 1600;
    private static final int STACK_ID = 0x7f0a0001;

    private SlideStackView mStack;
    private final List<Integer> mSelected = new ArrayList<>();
    private final List<View> mPageViews = new ArrayList<>();
    private int mClosedOffset;
    private int mMultipleClosedOffset;

    /**
     * A page whose view is a plain view.
     */
    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(inflater.getContext());
        }
    }

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mStack = new SlideStackView(activity, null);
        mStack.setId(STACK_ID);
        activity.setContentView(mStack);
        float density = activity.getResources().getDisplayMetrics().density;
        mClosedOffset = Math.round(56 * density);
        mMultipleClosedOffset = Math.round(16 * density);
        final List<Fragment> pages = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            pages.add(new PageFragment());
        }
        mStack.setAdapter(new SlideFragmentAdapter(activity.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
        activity.getSupportFragmentManager().executePendingTransactions();
        for (Fragment page : pages) {
            mPageViews.add(page.getView());
        }
        mStack.setOnSlideListener(new SlideStackView.OnStackChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mSelected.add(position);
            }
        });
        layout();
    }

    private void layout() {
        mStack.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        mStack.layout(0, 0, WIDTH, HEIGHT);
    }

    @Test
    public void slidingForwardUncoversTheNextPage() {
        mStack.slideForward(false);
        layout();
        assertEquals(1, mStack.getCurrentItem());
        // the top page keeps a strip, and one more step for the page still beneath the next one
        assertEquals(WIDTH - mClosedOffset - mMultipleClosedOffset, mPageViews.get(0).getLeft());
        assertEquals(0, mPageViews.get(1).getLeft());

        mStack.slideForward(false);
        layout();
        assertEquals(2, mStack.getCurrentItem());
        assertEquals(WIDTH - mClosedOffset, mPageViews.get(1).getLeft());
        assertEquals(0, mPageViews.get(2).getLeft());
        assertEquals(2, mSelected.size());
        assertEquals(Integer.valueOf(2), mSelected.get(1));
    }

    @Test
    public void slidingBackCoversItAgainAndTheStackStopsAtItsEnds() {
        mStack.setCurrentItem(10, false);
        layout();
        assertEquals(2, mStack.getCurrentItem());

        mStack.slideBack(false);
        mStack.slideBack(false);
        mStack.slideBack(false);
        layout();
        assertEquals(0, mStack.getCurrentItem());
        assertEquals(0, mPageViews.get(0).getLeft());
        assertEquals(Integer.valueOf(0), mSelected.get(mSelected.size() - 1));
    }

    /**
     * A page holding one mail row with a 200 pixel action button.
     */
    public static class RowPageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout page = new FrameLayout(inflater.getContext());
            QuickActionView row = new QuickActionView(inflater.getContext());
            row.addView(new View(inflater.getContext()), new FrameLayout.LayoutParams(WIDTH, 100));
            QuickActionLayout actions = new QuickActionLayout(inflater.getContext());
            actions.addView(new View(inflater.getContext()), new LinearLayout.LayoutParams(200, 100));
            row.addView(actions);
            page.addView(row, new FrameLayout.LayoutParams(WIDTH, 100));
            return page;
        }
    }

    private static void drag(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, 50, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    @Test
    public void theClosedStackLeavesAMailRowItsSwipes() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MailSlideStackView stack = new MailSlideStackView(activity);
        stack.setId(STACK_ID);
        activity.setContentView(stack);
        final List<Fragment> pages = new ArrayList<>();
        pages.add(new RowPageFragment());
        pages.add(new PageFragment());
        stack.setAdapter(new SlideFragmentAdapter(activity.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
        activity.getSupportFragmentManager().executePendingTransactions();
        stack.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        stack.layout(0, 0, WIDTH, HEIGHT);
        View page = pages.get(0).getView();
        View rowContent = ((ViewGroup) ((ViewGroup) page).getChildAt(0)).getChildAt(0);

        // a leftward swipe opens the row's actions
        drag(stack, 600, 300);
        assertEquals(-200f, rowContent.getTranslationX(), 0f);
        // a rightward one closes them, and the stack stays shut
        drag(stack, 300, 600);
        assertEquals(0f, rowContent.getTranslationX(), 0f);
        assertEquals(0, page.getLeft());
        // on a shut row it opens the stack
        drag(stack, 300, 700);
        assertEquals(true, page.getLeft() > 0);
    }
}
