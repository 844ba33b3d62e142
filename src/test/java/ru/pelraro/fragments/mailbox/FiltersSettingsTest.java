package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import gmail.google.mail.app.R;
import gmail.google.mail.app.launch.AppLauncher;
import mailservice.Answer;
import mailservice.Mail;
import mailservice.Mailbox;
import mailservice.MailService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.ctrl.dialogs.FolderSelectDialog;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.mailapp.FiltersSettingsActivity;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.ui.EditFilterActivity;
import ru.pelraro.ui.NewFilterActivity;

/**
 * J13: the filters screen of an account shows the server's filters with their folders; a filter
 * is added on the new filter screen, changed on the edit screen, and deleted from the list (the
 * server is the mail service stand-in, signed in with its session).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FiltersSettingsTest {

    private static final String LOGIN = "user@pelraro.ru";
    private MailService mService;
    private Mailbox mBox;
    private long mWork;

    @Before
    public void setUp() throws Exception {
        mService = AppLauncher.startMailService(LOGIN + ":secret");
        mBox = Mail.mailbox(mService.account(LOGIN));
        mWork = mBox.addFolder("Work", null).id;
        SignedIn.signInOnService(LOGIN, "secret");
    }

    @After
    public void tearDown() {
        mService.stop();
    }

    private static ActivityController<FiltersSettingsActivity> filtersScreen() {
        return Robolectric.buildActivity(FiltersSettingsActivity.class, new Intent().putExtra("account_login", LOGIN)).setup();
    }

    /** The new filter screen that the filters screen's add button opens, filled (b@pelraro.ru to Work, read) and saved. */
    private void addFilter(FiltersSettingsActivity activity) throws Exception {
        ((Toolbar) activity.getSupportFragmentManager().findFragmentByTag("filters_settings_fragment").getView()
                .findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.toolbar_action_new_filter, 0);
        NewFilterActivity add = Robolectric.buildActivity(NewFilterActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ((CompoundLetterView) add.findViewById(R.id.from)).getEditText().setText("b@pelraro.ru");
        add.findViewById(R.id.moveTo).performClick();
        add.getSupportFragmentManager().executePendingTransactions();
        FolderSelectDialog picker = (FolderSelectDialog) add.getSupportFragmentManager().findFragmentByTag("FOLDER_SELECTION_DIALOG");
        SignedIn.waitFor(() -> picker.getAdapter().getCount() > 2);
        int work = 0;
        while (picker.getAdapter().getFolder(work).getId() != mWork) {
            work++;
        }
        ListView folders = ((AlertDialog) picker.getDialog()).getListView();
        folders.performItemClick(folders.getAdapter().getView(work, null, folders), work, work);
        add.findViewById(R.id.mark_as_read_container).performClick();
        shadowOf(add).clickMenuItem(R.id.toolbar_action_save_filter);
    }

    @Test
    public void listAddEditDeleteFilter() throws Exception {
        Mailbox.Filter first = new Mailbox.Filter();
        first.from.add("a@pelraro.ru");
        first.folder = mWork;
        mBox.filters.add(first);
        ActivityController<FiltersSettingsActivity> screen = filtersScreen();
        FiltersSettingsActivity activity = screen.get();
        final FragmentManager fragments = activity.getSupportFragmentManager();
        final ListView list = (ListView) fragments.findFragmentByTag("filters_settings_fragment").getView().findViewById(R.id.listView);
        SignedIn.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Work", ((Filter) list.getAdapter().getItem(0)).getDestFolderName(activity));

        addFilter(activity);
        SignedIn.waitFor(() -> mBox.filters.size() == 2);
        Mailbox.Filter added = mBox.filters.get(1);
        assertEquals("[b@pelraro.ru] " + mWork + " true", added.from + " " + added.folder + " " + added.read);
        // back on the filters screen, the list shows each of the two once
        screen.pause().resume();
        SignedIn.waitFor(() -> list.getAdapter().getCount() > 1);
        String rows = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows += ((Filter) list.getAdapter().getItem(i)).getFrom().iterator().next().getValue() + " ";
        }
        assertEquals("a@pelraro.ru b@pelraro.ru ", rows);
        // the list's edit button opens the edit screen with the filter; its save sends the change
        list.getAdapter().getView(0, null, list).findViewById(R.id.edit).performClick();
        EditFilterActivity edit = Robolectric.buildActivity(EditFilterActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        SignedIn.waitFor(() -> ((TextView) edit.findViewById(R.id.folder)).getText().toString().equals("Work"));
        edit.findViewById(R.id.mark_as_read_container).performClick();
        shadowOf(edit).clickMenuItem(R.id.toolbar_action_save_filter);
        SignedIn.waitFor(() -> edit.isFinishing());
        assertEquals("[a@pelraro.ru] " + mWork + " true", first.from + " " + first.folder + " " + first.read);

        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        SignedIn.waitFor(() -> fragments.findFragmentByTag("DeleteFilterDialog") != null);
        ((DialogFragment) fragments.findFragmentByTag("DeleteFilterDialog")).getDialog().findViewById(android.R.id.button1).performClick();
        SignedIn.waitFor(() -> mBox.filters.size() == 1 && mBox.filters.get(0) == added);
    }

    /**
     * A refused add (the account's filter limit, which the stand-in has not) is told as such, not as a success.
     */
    @Test
    public void addOverLimitIsRefused() throws Exception {
        mService.on("/api/v1/filters/add", call -> Answer.json(new JSONObject().put("status", 400).put("error", "over_limit")));
        FiltersSettingsActivity activity = filtersScreen().get();
        addFilter(activity);
        SignedIn.waitFor(() -> activity.getString(R.string.filter_over_limit_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
