package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.ctrl.dialogs.CreateFilterDialog;
import ru.pelraro.mailapp.FiltersSettingsActivity;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.LocalMailServer;
import ru.pelraro.ui.EditFilterActivity;

/**
 * J13: the filters screen of an account shows the server's filters with their folders; a filter
 * is added and changed by the dialogs of the filter screens, and deleted from the list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FiltersSettingsTest {

    private LocalMailServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new LocalMailServer();
        mServer.signIn();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void listAddEditDeleteFilter() throws Exception {
        mServer.replies.put("/api/v1/filters",
                "{\"status\":200,\"body\":{\"filters\":[{\"id\":\"f1\",\"folder\":7,\"from\":[\"a@pelraro.ru\"],\"read\":false}]}}");
        mServer.replies.put("/api/v1/filters/", "{\"status\":200,\"body\":{\"id\":\"f2\"}}");
        FiltersSettingsActivity activity = Robolectric.buildActivity(FiltersSettingsActivity.class,
                new Intent().putExtra("account_login", LocalMailServer.LOGIN)).setup().get();
        final FragmentManager fragments = activity.getSupportFragmentManager();
        final ListView list = (ListView) fragments.findFragmentByTag("filters_settings_fragment").getView().findViewById(R.id.listView);
        LocalMailServer.waitFor(() -> list.getAdapter().getCount() == 1);
        Filter filter = (Filter) list.getAdapter().getItem(0);
        assertEquals("Work", filter.getDestFolderName(activity));

        FilterParameters parameters = new FilterParameters.Builder().setFromEmails(Collections.singletonList("b@pelraro.ru"))
                .setFolderId(7L).setMarkAsRead(true).build();
        CreateFilterDialog.newInstance(parameters, LocalMailServer.LOGIN).show(fragments, "add");
        LocalMailServer.waitFor(() -> activity.getString(R.string.filter_has_been_added).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mServer.requests("POST /api/v1/filters/add").get(0)
                .endsWith("| filter={\"from\":[\"b@pelraro.ru\"],\"folder\":7,\"read\":true,\"apply_to\":[]}"));
        // the list's edit button opens the edit screen with the filter; its save sends the change
        list.getAdapter().getView(0, null, list).findViewById(R.id.edit).performClick();
        EditFilterActivity edit = Robolectric.buildActivity(EditFilterActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        LocalMailServer.waitFor(() -> ((TextView) edit.findViewById(R.id.folder)).getText().toString().equals("Work"));
        edit.findViewById(R.id.mark_as_read_container).performClick();
        shadowOf(edit).clickMenuItem(R.id.toolbar_action_save_filter);
        LocalMailServer.waitFor(() -> edit.isFinishing());
        String change = mServer.requests("POST /api/v1/filters/edit").get(0);
        assertTrue(change, change.endsWith("| filter={\"from\":[\"a@pelraro.ru\"],\"folder\":7,\"read\":true,\"apply_to\":[],\"id\":\"f1\"}"));

        mServer.replies.put("/api/v1/filters", "{\"status\":200,\"body\":{\"filters\":[]}}");
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        LocalMailServer.waitFor(() -> fragments.findFragmentByTag("DeleteFilterDialog") != null);
        ((DialogFragment) fragments.findFragmentByTag("DeleteFilterDialog")).getDialog().findViewById(android.R.id.button1).performClick();
        LocalMailServer.waitFor(() -> list.getAdapter().getCount() == 0);
        assertTrue(mServer.requests("POST /api/v1/filters/remove").get(0).endsWith("| ids=f1"));
    }

    /**
     * A refused add (the account's filter limit) is told as such, not as a success.
     */
    @Test
    public void addOverLimitIsRefused() throws Exception {
        mServer.replies.put("/api/v1/filters/add", "{\"status\":400,\"error\":\"over_limit\"}");
        FiltersSettingsActivity activity = Robolectric.buildActivity(FiltersSettingsActivity.class,
                new Intent().putExtra("account_login", LocalMailServer.LOGIN)).setup().get();
        FilterParameters parameters = new FilterParameters.Builder().setFromEmails(Collections.singletonList("b@pelraro.ru"))
                .setFolderId(7L).build();
        CreateFilterDialog.newInstance(parameters, LocalMailServer.LOGIN).show(activity.getSupportFragmentManager(), "add");
        LocalMailServer.waitFor(() -> activity.getString(R.string.filter_over_limit_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
