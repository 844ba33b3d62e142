package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.roomorama.caldroid.CellView;

import gmail.google.mail.app.R;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import gmail.google.mail.app.launch.AppLauncher;
import mailservice.Answer;
import mailservice.Mail;
import mailservice.Mailbox;
import mailservice.MailService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFolders;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.uikit.dialog.CalendarDialogFragment;
import ru.pelraro.util.print.PdfExporter;

/**
 * Reading mail as the user does it, against the mail service stand-in, signed in with its
 * session: the main screen lists the inbox with the folder list,
 * or its threads in thread mode (J5); a row opens the reader, which shows the message and marks it
 * read, or the thread's messages (J6); the search suggests people and words, shows what the
 * server found, and without the server what is stored (J11).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadMailTest {

    private static final String LOGIN = "user@pelraro.ru";

    private MailService mService;
    private Mailbox.Message mHello;

    /**
     * The account's mail on the stand-in: in the Inbox the unread "Hello" and "Lunch", in Sent an
     * answer in Hello's thread and "Lunch again".
     */
    @Before
    public void setUp() throws Exception {
        mService = AppLauncher.startMailService(LOGIN + ":secret");
        // oldest first: the service's ids grow with time
        mail(Mailbox.SENT, "Bob <bob@pelraro.ru>", "Lunch again", 1300000000);
        mail(Mailbox.INBOX, "Bob <bob@pelraro.ru>", "Lunch", 1400000000).plain = "bonus";
        String thread = mail(Mailbox.SENT, LOGIN, "Re: Hello", 1450000000).thread;
        mHello = mail(Mailbox.INBOX, "Ann <ann@pelraro.ru>", "Hello", 1500000000);
        mHello.thread = thread;
        mHello.unread = true;
        mHello.html = "<p>See you at noon</p>";
        SignedIn.signInOnService(LOGIN, "secret");
    }

    private Mailbox.Message mail(long folder, String from, String subject, long date) {
        Mailbox.Message mail = new Mailbox.Message();
        mail.folder = folder;
        mail.from = from;
        mail.subject = subject;
        mail.date = date;
        mail.thread = mail.id;
        Mail.mailbox(mService.account(LOGIN)).messages.put(mail.id, mail);
        return mail;
    }

    @After
    public void tearDown() throws Exception {
        mService.stop();
    }

    /** The main screen, once its list shows the given number of rows. */
    private static SlideStackActivity openMainScreen(final int rows) throws Exception {
        SlideStackActivity activity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        final MailsListFragment list = SignedIn.fragment(activity, MailsListFragment.class);
        SignedIn.waitFor(() -> list.getController().getRecyclerView().getChildCount() == rows);
        return activity;
    }

    /** Taps the row of the list and starts the screen it asks for, as the system would resolve it. */
    private static FragmentActivity open(FragmentActivity activity, MailsAbstractFragment list, int row) throws Exception {
        ((QuickActionsAdapter.QuickActionViewHolder) list.getController().getRecyclerView()
                .findViewHolderForAdapterPosition(row)).contentView.performClick();
        return SignedIn.started(activity);
    }

    private static List<String> subjects(List<? extends MailItem<?>> items) {
        List<String> subjects = new ArrayList<String>();
        for (MailItem<?> item : items) {
            subjects.add(item.getSubject());
        }
        return subjects;
    }

    @Test
    public void mainScreenListsTheInboxAndTheFoldersAndSwitchesFolder() throws Exception {
        SlideStackActivity activity = openMainScreen(2);

        final MailsListFragment list = SignedIn.fragment(activity, MailsListFragment.class);
        assertEquals(2, list.getController().getRecyclerView().getChildCount());
        assertEquals("[Hello, Lunch]", subjects(list.getController().getMailsAdapter().getItems()).toString());
        List<String> folders = new ArrayList<String>();
        FoldersFragment folderList = SignedIn.fragment(activity, FoldersFragment.class);
        for (int i = 0; i < folderList.folderAdapter.getCount(); i++) {
            folders.add(((MailBoxFolder) folderList.folderAdapter.getItem(i)).getName());
        }
        assertTrue(folders.toString(), folders.containsAll(Arrays.asList("Inbox", "Spam", "Sent")));

        ListView folderRows = find(folderList.getView(), ListView.class);
        int sent = folders.indexOf("Sent");
        folderRows.performItemClick(folderRows.getChildAt(sent), sent, sent);
        SignedIn.waitFor(() -> subjects(list.getController().getMailsAdapter().getItems()).toString().equals("[Re: Hello, Lunch again]"));
    }

    /** J5: an account with 74 mails from one second: the list's end drawn, the next page comes, and the list holds each mail once, in order, and asks for no more. */
    @Test
    public void theListScrolledToItsEndHoldsEveryMailOnceAndStops() throws Exception {
        Mailbox box = Mail.mailbox(mService.addAccount("ann@pelraro.ru", "secret"));
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < 74; i++) {
            Mailbox.Message mail = new Mailbox.Message();
            mail.subject = "Mail " + i;
            mail.date = 1600000000;
            box.messages.put(mail.id, mail);
            expected.add(0, mail.subject);
        }
        SignedIn.signInOnService("ann@pelraro.ru", "secret");
        SlideStackActivity activity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        final MailsListFragment list = SignedIn.fragment(activity, MailsListFragment.class);
        final RecyclerView rows = list.getController().getRecyclerView();
        SignedIn.waitFor(() -> list.getController().getMailsAdapter().getItems().size() == 60);

        for (int drawn = 0; drawn < 2; drawn++) {
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            ShadowLooper.idleMainLooper();
            rows.draw(new Canvas(Bitmap.createBitmap(rows.getWidth(), rows.getHeight(), Bitmap.Config.ARGB_8888)));
            SignedIn.waitFor(() -> list.getController().getMailsAdapter().getItems().size() == 74);
        }
        assertEquals(expected, subjects(list.getController().getMailsAdapter().getItems()));
        // no loading row left
        assertEquals(74, rows.getAdapter().getItemCount());
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void threadModeListsTheThreadsAndOpensOne() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(ThreadPreferenceActivity.getThreadsValueKey(new MailboxProfile(LOGIN)), true).commit();

        SlideStackActivity activity = openMainScreen(2);
        MailsListFragment list = SignedIn.fragment(activity, MailsListFragment.class);
        List<? extends MailItem<?>> threads = list.getController().getMailsAdapter().getItems();
        assertEquals("[Hello, Lunch]", subjects(threads).toString());
        assertEquals(1, ((MailThreadRepresentation) threads.get(0)).getUnreadCount());

        final ThreadMessagesFragment thread = SignedIn.fragment(open(activity, list, 0), ThreadMessagesFragment.class);
        SignedIn.waitFor(() -> thread.getController().getMailsAdapter().getItems().size() == 2);
        assertEquals("[Hello, Re: Hello]", subjects(thread.getController().getMailsAdapter().getItems()).toString());
    }

    @Test
    public void aRowOpensTheReaderThatShowsTheMessageAndMarksItRead() throws Exception {
        SlideStackActivity activity = openMainScreen(2);
        MailsListFragment list = SignedIn.fragment(activity, MailsListFragment.class);

        FragmentActivity reader = open(activity, list, 0);
        final MailViewFragment view = SignedIn.fragment(reader, MailViewFragment.class);
        SignedIn.waitFor(() -> view.getState() == MailViewFragment.State.RENDERED && !view.getHeaderInfo().isNew());

        assertEquals(mHello.id, view.getHeaderInfo().getMailMessageId());
        assertEquals("<p>See you at noon</p>", Shadows.shadowOf((WebView) view.getWebView()).getLastLoadDataWithBaseURL().data);
        MailMessage message = CommonDataManager.from(reader).getCache().getMailHeadersCache().getAll(0L).get(0);
        assertFalse(message.isUnread());
    }

    /** Issue 24.2: pulling the list down brings the mail that came to the service, also in threads mode. */
    @Test
    public void aPullBringsNewMail() throws Exception {
        final MailsListFragment list = SignedIn.fragment(openMainScreen(2), MailsListFragment.class);
        // the rows show before the screen's own load ends: a pull while it runs joins it (RequestArbitor.submit)
        // and brings only what that load read
        SignedIn.endRequests();
        mail(Mailbox.INBOX, "Ann <ann@pelraro.ru>", "News", 1600000000);
        list.getRefreshListener().onRefresh();
        SignedIn.waitFor(() -> list.getController().getRecyclerView().getChildCount() == 3);

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(ThreadPreferenceActivity.getThreadsValueKey(new MailboxProfile(LOGIN)), true).commit();
        final MailsListFragment threads = SignedIn.fragment(openMainScreen(3), MailsListFragment.class);
        SignedIn.endRequests();
        mail(Mailbox.INBOX, "Ann <ann@pelraro.ru>", "More news", 1700000000);
        threads.getRefreshListener().onRefresh();
        SignedIn.waitFor(() -> threads.getController().getRecyclerView().getChildCount() == 4);
        assertEquals("More news", threads.getController().getMailsAdapter().getItems().get(0).getSubject());
    }

    /** A mail with a picture and a text file: the reader shows both cells, the picture's with its thumbnail. */
    @Test
    public void theReaderShowsTheAttachmentsWithThePicturesThumbnail() throws Exception {
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        mHello.attachments.add(new Mailbox.Attachment("sunset.png", "image/png", png.toByteArray()));
        mHello.attachments.add(new Mailbox.Attachment("notes.txt", "text/plain", "attached notes".getBytes("UTF-8")));
        SlideStackActivity activity = openMainScreen(2);

        MailViewFragment view = SignedIn.fragment(open(activity, SignedIn.fragment(activity, MailsListFragment.class), 0), MailViewFragment.class);
        final RecyclerView cells = (RecyclerView) view.getView().findViewById(R.id.attachments_gallery);
        // the loader first sets its pending drawable, then the thumbnail with the frame shown
        SignedIn.waitFor(() -> cells.getChildCount() == 2
                && cells.getChildAt(0).findViewById(R.id.attachment_frame).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) cells.getChildAt(0).findViewById(R.id.attachment_thumbnail)).getDrawable());
        assertEquals("notes.txt", ((TextView) cells.getChildAt(1).findViewById(R.id.attachment_name)).getText().toString());
    }

    /** Moves the mail that the reader shows to the folder, as the reader's move and its folder dialog do. */
    private static void moveTo(final ReadActivity reader, long folder) throws Exception {
        SignedIn.waitFor(() -> reader.getMailViewFragment().getState() == MailViewFragment.State.RENDERED);
        final android.app.Dialog before = ShadowDialog.getLatestDialog();
        reader.getMailViewFragment().moveMessage();
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != before && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class) != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).getCount() > 0);
        ListView folders = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        int work = 0;
        while (((MailBoxFolder) folders.getItemAtPosition(work)).getId() != folder) {
            work++;
        }
        folders.performItemClick(folders.getChildAt(work), work, work);
    }

    /** Issue 24.5: a mail moved from the reader leaves it: the next mail shows, and the last one closes the reader. */
    @Test
    public void aMoveFromTheReaderLeavesTheMail() throws Exception {
        final long work = Mail.mailbox(mService.account(LOGIN)).addFolder("Work", null).id;
        SlideStackActivity activity = openMainScreen(2);
        final ReadActivity reader = (ReadActivity) open(activity, SignedIn.fragment(activity, MailsListFragment.class), 0);
        // the reader pages through the list's two mails
        SignedIn.waitFor(() -> reader.getAdapter() != null && reader.getAdapter().getHeadersCount2() == 2);
        moveTo(reader, work);
        SignedIn.waitFor(() -> !mHello.id.equals(reader.getMailViewFragment().getHeaderInfo().getMailMessageId()));

        moveTo(reader, work);
        SignedIn.waitFor(() -> reader.isFinishing());
        assertEquals(work, MailContentProvider.getMailsDao(reader).queryRawValue("SELECT mFolder FROM mail_message WHERE _id = ?", mHello.id));
    }

    /** J7: a quick action tapped on a row that a swipe opened closes the row, also in a reused row. */
    @SuppressWarnings("unchecked")
    @Test
    public void aQuickActionClosesItsRow() throws Exception {
        SlideStackActivity activity = openMainScreen(2);
        RecyclerView list = SignedIn.fragment(activity, MailsListFragment.class).getController().getRecyclerView();
        QuickActionView row = (QuickActionView) list.getChildAt(0);
        // the row is reused for the other mail, as scrolling does
        list.getAdapter().bindViewHolder(list.getChildViewHolder(row), 1);
        row.getTouchListener().onFling(null, null, -1000, 0);
        assertTrue(row.getSlideScroller().getFinalX() > 0);

        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(0, row.getSlideScroller().getFinalX());
    }

    private static SearchMailsFragment openSearch() throws Exception {
        SlideStackActivity activity = openMainScreen(2);
        Shadows.shadowOf(activity).clickMenuItem(R.id.toolbar_action_search);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        return SignedIn.fragment(search, SearchMailsFragment.class);
    }

    /** Searches the text; gives the results once there are that many. */
    private static List<String> search(final SearchMailsFragment fragment, String text, final int results)
            throws Exception {
        fragment.releaseController().getSearchEditText().setText(text);
        fragment.releaseController().getSearchEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SignedIn.waitFor(() -> fragment.getController().getMailsAdapter().getItems().size() == results);
        return subjects(fragment.getController().getMailsAdapter().getItems());
    }

    @Test
    public void searchSuggestsAndShowsWhatTheServerFound() throws Exception {
        long work = Mail.mailbox(mService.account(LOGIN)).addFolder("Work", null).id;
        final SearchMailsFragment fragment = openSearch();
        
        SignedIn.waitFor(() -> fragment.releaseController().getSearchEditText().getAdapter() != null);
        final ListAdapter suggestions = fragment.releaseController().getSearchEditText().getAdapter();
        ((Filterable) suggestions).getFilter().filter("bo");
        SignedIn.waitFor(() -> suggestions.getCount() == 6);
        // the people of the address book, then the words of the letters (bob, bob@pelraro.ru, bonus; each under its title)
        assertEquals("Bob", String.valueOf(suggestions.getItem(1)));
        assertEquals("bonus", String.valueOf(suggestions.getItem(5)));

        assertEquals("[Lunch, Lunch again]", search(fragment, "Lunch", 2).toString());
        // issue 24.3: the rows show the mail, not a protected folder's notice
        assertEquals("[Bob <bob@pelraro.ru>, , Lunch, bonus, Inbox]", row(fragment, 0).toString());
        // a mail of a password folder still shows as protected
        SignedIn.dataManager().getFolder(null, Mailbox.SENT).setAccessType(MailBoxFolder.ACCESS_TYPE_RESTRICTED);
        assertEquals("[No access, , This message is in a folder protected by a password, Sent]", row(fragment, 1).toString());

        // issue 29.5: a search by sender (q_query=*) finds at the service the mail that the app does not hold
        mail(work, "Carl <carl@pelraro.ru>", "Dinner", 1600000000);
        ((ViewGroup) ((ViewGroup) fragment.getView().findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
        SignedIn.waitFor(() -> fragment.getController().getMailsAdapter().getItems().isEmpty());
        assertEquals("[Dinner]", search(fragment, "carl", 1).toString());
    }

    /** Issue 24.4: the list's Unread view (the toolbar's filter) shows its mail, not a protected folder's notice. */
    @Test
    public void theUnreadViewShowsItsMail() throws Exception {
        SlideStackActivity activity = openMainScreen(2);
        final MailsListFragment list = SignedIn.fragment(activity, MailsListFragment.class);
        android.widget.Spinner filters = (android.widget.Spinner) activity.getSupportActionBar().getCustomView().findViewById(R.id.spinner);
        filters.getOnItemSelectedListener().onItemSelected(filters, null, Filter.UNREAD.ordinal(), 0);
        SignedIn.waitFor(() -> subjects(list.getController().getMailsAdapter().getItems()).toString().equals("[Hello]"));
        assertEquals("[Ann <ann@pelraro.ru>, , Hello, , Inbox]", row(list, 0).toString());
    }

    /** The shown texts of the list's row at the position, as the list binds it. */
    @SuppressWarnings("unchecked")
    private static List<String> row(MailsAbstractFragment list, int position) {
        RecyclerView rows = list.getController().getRecyclerView();
        RecyclerView.ViewHolder holder = rows.getAdapter().createViewHolder(rows, rows.getAdapter().getItemViewType(position));
        rows.getAdapter().bindViewHolder(holder, position);
        return texts(holder.itemView);
    }

    /** The shown texts of a view tree. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof android.widget.TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((android.widget.TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    @Test
    public void searchWithoutTheServerShowsTheStoredMatches() throws Exception {
        mService.on("/cgi-bin/gosearch", call -> Answer.status(500));

        final SearchMailsFragment fragment = openSearch();
        assertEquals("[Lunch]", search(fragment, "lunch", 1).toString());

        // by sender every word is to be found, in this account and outside spam
        String[][] stored = {{LOGIN, "0", "Ivan Petrov"}, {LOGIN, "950", "Ivan Petrov"}, {LOGIN, "0", "Petr Ivanov"},
                {"other@pelraro.ru", "0", "Ivan Petrov"}};
        for (int i = 0; i < stored.length; i++) {
            MailMessage message = new MailMessage();
            message.setGeneratedId(900 + i);
            message.setId(String.valueOf(900 + i));
            message.setAccountName(stored[i][0]);
            message.setFolderId(Long.parseLong(stored[i][1]));
            message.setFrom(stored[i][2] + " <x@pelraro.ru>");
            message.setTo(LOGIN);
            message.setSubject("s" + i);
            message.setSnippet("");
            message.setPriority(MailPriority.NORMAL);
            message.setDate(new Date(1000L * i));
            CommonDataManager.from(fragment.getActivity()).getCache().getMailHeadersCache().put(900 + i, message);
        }
        ((ViewGroup) ((ViewGroup) fragment.getView().findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
        SignedIn.waitFor(() -> fragment.getController().getMailsAdapter().getItems().isEmpty());
        assertEquals("[s0]", search(fragment, "ivan petrov", 1).toString());
    }

    @Test
    public void theFolderStackStaysShutWhileMailsAreSelected() throws Exception {
        SlideStackActivity activity = openMainScreen(2);
        MailsListFragment list = SignedIn.fragment(activity, MailsListFragment.class);
        ((QuickActionsAdapter.QuickActionViewHolder) list.getController().getRecyclerView()
                .findViewHolderForAdapterPosition(0)).contentView.performLongClick();
        assertTrue(list.isEditMode());

        View stack = activity.findViewById(R.id.slideStackView1);
        long now = SystemClock.uptimeMillis();
        for (int x = 20; x <= 300; x += 70) {
            stack.dispatchTouchEvent(MotionEvent.obtain(now, now + x,
                    x == 20 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        assertEquals(0, list.getView().getLeft());
    }

    /** The list's edit-mode menu as the toolbar shows it, and the flag item that stays in it. */
    private static MenuItem flagItem(SlideStackActivity activity, MailsListFragment list) {
        Menu menu = new MenuBuilder(activity);
        list.onCreateOptionsMenu(menu, activity.getMenuInflater());
        list.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.toolbar_action_flag) == null || menu.findItem(R.id.toolbar_action_unflag) == null);
        assertTrue(menu.findItem(R.id.toolbar_thread_action_flag) == null || menu.findItem(R.id.toolbar_thread_action_unflag) == null);
        for (int id : new int[] {R.id.toolbar_action_flag, R.id.toolbar_action_unflag, R.id.toolbar_thread_action_flag}) {
            if (menu.findItem(id) != null) {
                return menu.findItem(id);
            }
        }
        return menu.findItem(R.id.toolbar_thread_action_unflag);
    }

    /**
     * Issue 24.1: with a mixed selection the flag item opens its submenu; on unflagged mail the
     * item reads Flag and flags, on flagged mail it reads Unflag and unflags.
     */
    @Test
    public void theFlagItemOfSelectedMailsReadsWhatItDoes() throws Exception {
        mHello.flagged = true;
        SlideStackActivity activity = openMainScreen(2);
        final MailsListFragment list = SignedIn.fragment(activity, MailsListFragment.class);
        RecyclerView rows = list.getController().getRecyclerView();
        ((QuickActionsAdapter.QuickActionViewHolder) rows.findViewHolderForAdapterPosition(0)).contentView.performLongClick();
        ((QuickActionsAdapter.QuickActionViewHolder) rows.findViewHolderForAdapterPosition(1)).contentView.performClick();
        assertEquals(2, list.getAdapter3().getSelectedCount());

        MenuItem mixed = flagItem(activity, list);
        assertFalse(list.onOptionsItemSelected(mixed));
        String flagTitle = activity.getString(R.string.menu_flag);
        String unflagTitle = activity.getString(R.string.menu_unflag);
        assertEquals(flagTitle, mixed.getSubMenu().getItem(0).getTitle().toString());
        assertEquals(unflagTitle, mixed.getSubMenu().getItem(1).getTitle().toString());
        list.onOptionsItemSelected(mixed.getSubMenu().getItem(0));
        SignedIn.waitFor(() -> list.findFirstUnflagged() == 0);

        MenuItem unflag = flagItem(activity, list);
        assertEquals(unflagTitle, unflag.getTitle().toString());
        list.onOptionsItemSelected(unflag);
        SignedIn.waitFor(() -> list.findFirstUnflagged() == 1);

        MenuItem flag = flagItem(activity, list);
        assertEquals(flagTitle, flag.getTitle().toString());
        list.onOptionsItemSelected(flag);
        SignedIn.waitFor(() -> list.findFirstUnflagged() == 0);

        // issue 29.4: in threads mode both threads unflagged, then flagged together, are so at the service after a pull
        final List<Mailbox.Message> inbox = new ArrayList<Mailbox.Message>();
        for (Mailbox.Message message : Mail.mailbox(mService.account(LOGIN)).messages.values()) {
            if (message.folder == Mailbox.INBOX) {
                inbox.add(message);
            }
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(ThreadPreferenceActivity.getThreadsValueKey(new MailboxProfile(LOGIN)), true).commit();
        SlideStackActivity threadsActivity = openMainScreen(2);
        final MailsListFragment threads = SignedIn.fragment(threadsActivity, MailsListFragment.class);
        rows = threads.getController().getRecyclerView();
        ((QuickActionsAdapter.QuickActionViewHolder) rows.findViewHolderForAdapterPosition(0)).contentView.performLongClick();
        ((QuickActionsAdapter.QuickActionViewHolder) rows.findViewHolderForAdapterPosition(1)).contentView.performClick();
        SignedIn.waitFor(() -> threads.findFirstUnflagged() == 0);
        threads.onOptionsItemSelected(flagItem(threadsActivity, threads));
        SignedIn.waitFor(() -> threads.findFirstUnflagged() == 1);
        threads.getRefreshListener().onRefresh();
        SignedIn.waitFor(() -> !inbox.get(0).flagged && !inbox.get(1).flagged);
        SignedIn.endRequests();
        threads.onOptionsItemSelected(flagItem(threadsActivity, threads));
        SignedIn.waitFor(() -> threads.findFirstUnflagged() == 0);
        threads.getRefreshListener().onRefresh();
        SignedIn.waitFor(() -> inbox.get(0).flagged && inbox.get(1).flagged);
    }

    @Test
    public void aMessageSavedAsPdfKeepsItsPageUntilItIsPrinted() {
        final List<WeakReference<WebView>> pages = new ArrayList<WeakReference<WebView>>();
        MailMessageContent message = new MailMessageContent();
        message.setFrom("ann@pelraro.ru");
        message.setFromFull("Ann <ann@pelraro.ru>");
        message.setTo(LOGIN);
        message.setSubject("Hello");
        message.setBodyHTML("<p>See you at noon</p>");
        // as the reader does it: the exporter is dropped once the page is loading
        new PdfExporter(RuntimeEnvironment.getApplication(), message) {
            @Override
            protected WebView createWebView(WebViewClient client) {
                WebView page = super.createWebView(client);
                pages.add(new WeakReference<WebView>(page));
                return page;
            }
        }.exportWith(new WebViewClient());
        for (int i = 0; i < 3; i++) {
            System.gc();
        }
        assertTrue(pages.get(0).get() != null);
    }

    /** The calendar's page of the month. */
    private static GridView monthGrid(View view, int month) {
        if (view.getTag() instanceof hirondelle.date4j.DateTime && ((hirondelle.date4j.DateTime) view.getTag()).getMonth() == month) {
            return (GridView) view;
        }
        GridView found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = monthGrid(((ViewGroup) view).getChildAt(i), month);
        }
        return found;
    }

    private static boolean hasState(View cell, int state) {
        for (int s : cell.getDrawableState()) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theSearchCalendarMarksTodayAndTheTappedRange() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CalendarDialogFragment calendar = new CalendarDialogFragment();
        calendar.show(activity.getSupportFragmentManager(), "calendar");
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH) + 1;
        GridView grid = monthGrid(calendar.getDialog().getWindow().getDecorView(), month);
        // the 10th and the 12th of this month are tapped
        int tenth = 0;
        while (((hirondelle.date4j.DateTime) grid.getAdapter().getItem(tenth)).getDay() != 10) {
            tenth++;
        }
        grid.performItemClick(grid.getAdapter().getView(tenth, null, grid), tenth, tenth);
        grid.performItemClick(grid.getAdapter().getView(tenth + 2, null, grid), tenth + 2, tenth + 2);

        ListAdapter cells = calendar.a(month, now.get(Calendar.YEAR));
        for (int i = tenth - 1; i <= tenth + 3; i++) {
            assertEquals(String.valueOf(i), i >= tenth && i <= tenth + 2,
                    hasState(cells.getView(i, null, grid), CalendarDialogFragment.RANGE_SINGLE_STYLE)
                            || hasState(cells.getView(i, null, grid), CalendarDialogFragment.RANGE_MIDDLE_STYLE)
                            || hasState(cells.getView(i, null, grid), CalendarDialogFragment.RANGE_EDGE_STYLE)
                            || hasState(cells.getView(i, null, grid), CellView.b_3));
        }
        int today = tenth + now.get(Calendar.DAY_OF_MONTH) - 10;
        assertTrue(hasState(cells.getView(today, null, grid), CellView.a_4));
    }

    /**
     * J7: a mail deleted from the list is offered for undo with its text, and taking the offer
     * puts it back.
     */
    @Test
    public void aDeleteFromTheListIsOfferedForUndo() throws Exception {
        final MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("prefs_key_undo_delay", 60000).commit();
        SlideStackActivity activity = openMainScreen(2);
        MailsListFragment list = SignedIn.fragment(activity, MailsListFragment.class);
        list.getController().getEditModeController().showMoveToTrashDialog(mHello.id);
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

        final View content = activity.findViewById(android.R.id.content);
        SignedIn.waitFor(() -> SignedIn.findText(content, "Message moved to Trash") != null);
        assertTrue(SignedIn.findText(content, "Undo") != null);
        final com.j256.ormlite.dao.Dao<MailMessage, ?> mails = MailContentProvider.getMailsDao(app);
        final String folder = "SELECT mFolder FROM mail_message WHERE _id = ?";
        assertEquals(500002L, mails.queryRawValue(folder, mHello.id));
        SignedIn.findText(content, "Undo").performClick();
        SignedIn.waitFor(() -> mails.queryRawValue(folder, mHello.id) == 0L);
    }

    /** J5: a refresh that brings new mail to a folder keeps where its list got to and its stamps. */
    @Test
    public void folderWithNewMailKeepsItsListBookkeeping() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        MailBoxFolder stored = new MailBoxFolder("Work", 7L);
        stored.setAccountName(LOGIN);
        stored.setLastMessageId("14000000000000001");
        stored.setMessagesLastModified(5L);
        MailContentProvider.getFoldersDao(app).create(stored);

        new MergeFolders(app, new MergeChunkToDb.MergeChunkParams<MailBoxFolder>(Collections.singletonList(
                new MailBoxFolder(new JSONArray("[7,\"Work\",3,1,-1,0,0,3,1]"))), LOGIN)).execute();

        MailContentProvider.getFoldersDao(app).refresh(stored);
        assertEquals(3, stored.getMessagesCount());
        assertEquals("14000000000000001", stored.getLastMessageId());
        assertEquals(5L, stored.getMessagesLastModified());
    }

    /**
     * J6: where the setting forbids remote images, a message that has them shows them only on
     * demand, offered below its recipients and its attachments row; the sender's details that came
     * with it let the reader offer to add the sender.
     */
    @Test
    public void remoteImagesWaitAndTheSenderCanBeAdded() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("show_images_settings_pref", "NEVER").commit();
        ResolveInfo contacts = new ResolveInfo();
        contacts.activityInfo = new ActivityInfo();
        contacts.activityInfo.packageName = "contacts";
        contacts.activityInfo.name = "contacts.Edit";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("android.intent.action.INSERT_OR_EDIT").setType("vnd.android.cursor.item/contact"), contacts);
        // the stand-in tells no sender's details: this answer does
        mService.on("/cgi-bin/readmsg", call -> Answer.legacy("OK", new JSONArray().put(new JSONObject().put("Id", mHello.id)
                .put("From", mHello.from).put("To", "alice@pelraro.ru").put("let_body_converted", "<p><img src='http://img.pelraro.ru/a.png'></p>")
                .put("Attachments", new JSONArray().put(new JSONObject().put("PartID", "1").put("FileName", "report.txt")
                        .put("OriginalBodyLen", 6).put("ContentType", "text/plain")))
                .put("meta", new JSONObject().put("telephone", "+7 495 000")))));
        SlideStackActivity activity = openMainScreen(2);

        final MailViewFragment view = SignedIn.fragment(open(activity, SignedIn.fragment(activity, MailsListFragment.class), 0), MailViewFragment.class);
        SignedIn.waitFor(() -> view.getState() == MailViewFragment.State.RENDERED && view.canAddToContacts());

        assertTrue(((WebView) view.getWebView()).getSettings().getBlockNetworkImage());
        assertTrue(view.canAddToContacts());
        View offer = view.getView().findViewById(R.id.show_images_layout);
        assertTrue(SignedIn.findText(view.getView(), "alice@pelraro.ru").getHeight() > 0);
        assertTrue(((View) view.getView().findViewById(R.id.mailbox_attach_count_label)).getHeight() > 0);
        assertTrue(offer.isShown() && offer.getHeight() > 0);
        offer.performClick();
        assertFalse(((WebView) view.getWebView()).getSettings().getBlockNetworkImage());
    }
}
