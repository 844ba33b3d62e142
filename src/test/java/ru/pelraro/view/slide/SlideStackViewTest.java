package ru.pelraro.view.slide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import gmail.google.mail.app.R;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import gmail.google.mail.app.launch.AppLauncher;
import mailservice.Mail;
import mailservice.MailService;
import mailservice.Mailbox;
import ru.pelraro.CrashReportListener;
import ru.pelraro.Locator;
import ru.pelraro.fragments.mailbox.FoldersFragment;
import ru.pelraro.fragments.mailbox.MailsListFragment;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.ui.SlideStackActivity;

/**
 * The main screen is a stack of three pages (the mail list over the folders over the accounts):
 * sliding forward uncovers the next page and leaves a strip of each slid page at the right edge,
 * sliding back covers it again, the stack never opens past its last page, and a settled page is
 * reported to the screen. Shut, the stack leaves a mail row its swipes. Mails that arrive behind
 * the folders page bring the list back for its edit-mode tutorial.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SlideStackViewTest {

    private static final String LOGIN = "user@pelraro.ru";

    private MailService mService;
    private SlideStackActivity mActivity;
    private SlideStackView mStack;
    private MailsListFragment mList;

    @Before
    public void setUp() throws Exception {
        mService = AppLauncher.startMailService(LOGIN + ":secret");
        mail("Hello");
        mail("Lunch");
        SignedIn.signInOnService(LOGIN, "secret");
        mActivity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        mStack = (SlideStackView) mActivity.findViewById(R.id.slideStackView1);
        mList = page(MailsListFragment.class);
        SignedIn.waitFor(() -> mList.getRecyclerView().getChildCount() == 2);
    }

    private void mail(String subject) {
        Mailbox.Message mail = new Mailbox.Message();
        mail.from = "Ann <ann@pelraro.ru>";
        mail.subject = subject;
        mail.thread = mail.id;
        Mail.mailbox(mService.account(LOGIN)).messages.put(mail.id, mail);
    }

    @After
    public void tearDown() {
        mService.stop();
    }

    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private int folderListViews() {
        int views = 0;
        for (Object entry : Locator.from(mActivity).locate(CrashReportListener.LogEntryProvider.class).getLogEntries()) {
            views += entry.toString().startsWith("FolderList_View ") ? 1 : 0;
        }
        return views;
    }

    @Test
    public void slidingUncoversTheNextPageAndBackCoversItAndTheStackStopsAtItsEnds() {
        float density = mActivity.getResources().getDisplayMetrics().density;
        int width = mStack.getWidth();
        View list = mList.getView();
        View folders = page(FoldersFragment.class).getView();
        int views = folderListViews();
        mStack.slideForward(false);
        mStack.requestLayout();
        ShadowLooper.idleMainLooper();
        assertEquals(1, mStack.getCurrentItem());
        // the settled page is reported: the folder list is viewed
        assertEquals(views + 1, folderListViews());
        // the top page keeps a strip, and one more step for the page still beneath the next one
        assertEquals(width - Math.round(56 * density) - Math.round(16 * density), list.getLeft());
        assertEquals(0, folders.getLeft());

        mStack.setCurrentItem(10, false);
        mStack.requestLayout();
        ShadowLooper.idleMainLooper();
        assertEquals(2, mStack.getCurrentItem());
        assertEquals(width - Math.round(56 * density), folders.getLeft());

        mStack.slideBack(false);
        mStack.slideBack(false);
        mStack.slideBack(false);
        mStack.requestLayout();
        ShadowLooper.idleMainLooper();
        assertEquals(0, mStack.getCurrentItem());
        assertEquals(0, list.getLeft());
    }

    /**
     * Two mails, the folders page opened with the home button; a third and a fourth arrive: the
     * stack slides back to the list, which shows the edit-mode tutorial over it.
     */
    @Test
    public void mailsArrivingBehindTheFoldersSlideBackToTheListsTutorial() throws Exception {
        mList.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // the page asked for is the current one at once, as a pager's
        assertEquals(1, mStack.getCurrentItem());
        frames();
        assertTrue(mList.getView().getLeft() > 0);

        mail("Third");
        mail("Fourth");
        mList.loadData();
        SignedIn.waitFor(() -> mActivity.getSupportFragmentManager().findFragmentByTag("EDIT_MODE_TUTORIAL") != null);
        frames();
        assertEquals(0, mStack.getCurrentItem());
        assertEquals(0, mList.getView().getLeft());
        assertEquals(4, mList.getRecyclerView().getChildCount());
    }

    /** Lets the window draw its frames (Robolectric draws none) for half a second, so that the stack's slides run. */
    private void frames() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(mStack.getWidth(), mStack.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 30; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            mActivity.getWindow().getDecorView().draw(canvas);
        }
    }

    private void drag(View row, float fromX, float toX) {
        int[] at = new int[2];
        int[] stack = new int[2];
        row.getLocationInWindow(at);
        mStack.getLocationInWindow(stack);
        float y = at[1] - stack[1] + row.getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        mStack.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int step = 1; step <= 4; step++) {
            mStack.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, y, 0));
        }
        mStack.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theClosedStackLeavesAMailRowItsSwipes() {
        QuickActionView row = (QuickActionView) mList.getRecyclerView().getChildAt(0);
        // a leftward swipe opens the row's actions
        drag(row, 600, 300);
        assertTrue(row.getSlideScroller().getFinalX() > 0);
        // a rightward one closes them, and the stack stays shut
        drag(row, 300, 600);
        assertEquals(0, row.getSlideScroller().getFinalX());
        assertEquals(0, mList.getView().getLeft());
        // on a shut row it opens the stack
        drag(row, 300, 700);
        assertTrue(mList.getView().getLeft() > 0);
    }
}
