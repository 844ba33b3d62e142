package ru.pelraro.view.slide;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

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
}
