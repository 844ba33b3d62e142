package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import gmail.google.mail.app.R;
import ru.pelraro.MailApplication;
import ru.pelraro.ui.LicenceInfoActivity;

/**
 * J23: the about screen, opened from the settings, shows the version and the copyright of this year
 * and leads to the acknowledgements, where each library's row opens its licence page in a browser
 * and each component's licence opens on its own screen; the settings' help opens the service's
 * help page in a browser, or says that there is none.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private static RecyclerView.ViewHolder lastRow(RecyclerView list) throws Exception {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
    }

    @Test
    public void aboutLeadsToTheLicences() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, settings.findPreference("about").getIntent()).setup().get();
        // the manifest's version name
        String version = ((TextView) about.findViewById(R.id.version)).getText().toString();
        assertTrue(version, version.contains("1.0"));
        String copyright = ((TextView) about.findViewById(R.id.copyright)).getText().toString();
        assertTrue(copyright, copyright.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        RecyclerView.ViewHolder acknowledgements = lastRow((RecyclerView) about.findViewById(R.id.legal_information));
        assertEquals(app.getString(R.string.acknowlegements), ((TextView) acknowledgements.itemView).getText().toString());
        acknowledgements.itemView.performClick();
        AcknowledgementsActivity list = Robolectric.buildActivity(AcknowledgementsActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();

        // the header stands above the libraries' rows, all six on the first screen
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.acknowledgements_list);
        String[] links = app.getResources().getStringArray(R.array.acknowledgements_values);
        RecyclerView.ViewHolder lastLibrary = rows.findViewHolderForAdapterPosition(links.length);
        assertTrue(lastLibrary != null && lastLibrary.itemView.getBottom() <= rows.getHeight());
        // a library's row opens its licence page in the browser; with none, the screen stays as it is
        shadowOf(app).checkActivities(true);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertFalse(list.isFinishing());
        ComponentName browser = new ComponentName("browser", "browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        for (int i = 0; i < links.length; i++) {
            rows.findViewHolderForAdapterPosition(1 + i).itemView.performClick();
            Intent page = shadowOf(list).getNextStartedActivity();
            assertTrue(links[i], page != null && Intent.ACTION_VIEW.equals(page.getAction()) && links[i].equals(page.getDataString()));
        }

        RecyclerView.ViewHolder licence = lastRow(rows);
        String library = app.getComponentLicences().get(0).getLibraryName();
        assertEquals(library, ((TextView) licence.itemView).getText().toString());
        licence.itemView.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        LicenceInfoActivity info = Robolectric.buildActivity(LicenceInfoActivity.class, open).setup().get();
        assertEquals(library, info.getTitle().toString());
    }

    @Test
    public void helpOpensInTheBrowserOrSaysThereIsNone() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference help = settings.findPreference("help_link");
        help.getOnPreferenceClickListener().onPreferenceClick(help);
        assertEquals(settings.getString(R.string.no_browser_to_open_link), ShadowToast.getTextOfLatestToast());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(help.getIntent(), browser);
        help.getOnPreferenceClickListener().onPreferenceClick(help);
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
    }
}
