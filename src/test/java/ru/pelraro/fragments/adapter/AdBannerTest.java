package ru.pelraro.fragments.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.fragments.mailbox.BannerClickListenerFactory;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.SingleCommandCallback;
import ru.pelraro.mailbox.cmd.database.SelectBannersContent;
import ru.pelraro.mailbox.cmd.database.SelectInterstitial;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.LocalMailServer;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.sync.AdvertisingSyncTaskService;

/**
 * J20: the banners of the mail list come from the ad host as the list asks for them, and a
 * banner row tries the banner's ad networks in turn; the networks here are stand-ins that have no
 * ad, so the banner runs out of them and the failures are reported to the ad host's statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

    private LocalMailServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new LocalMailServer();
        mServer.signIn();
        String host = PreferenceManager.getDefaultSharedPreferences(mServer.app).getString("ru.pelraro.preference_host_mail_api", null);
        PreferenceManager.getDefaultSharedPreferences(mServer.app).edit().putString("ru.pelraro.preference_scheme_adman", "http")
                .putString("ru.pelraro.preference_host_adman", host).commit();
        mServer.replies.put("/api/v1/ads", "{\"status\":200,\"body\":{\"ads\":[{\"type\":\"banners\",\"location\":\"folder\",\"content\":{"
                + "\"statistics\":{\"inject_fail\":\"http://" + host + "/stat/inject\",\"request_timeout_fail\":\"http://" + host
                + "/stat/timeout\",\"external_provider_error\":\"http://" + host + "/stat/provider_error\"},"
                + "\"banners\":[{\"can_be_closed\":true,\"adSource\":[{\"name\":\"facebook\",\"type\":\"native\",\"timeout\":5000,"
                + "\"placementId\":\"p1\"},{\"name\":\"google\",\"type\":\"native\",\"timeout\":5000,\"placementId\":\"p2\"}]}],"
                + "\"settings\":{\"first\":2,\"interval\":10,\"bold_title\":false,\"min_letters_for_injection\":1,"
                + "\"banners_ttl\":3600,\"close_duration\":60,\"prefetch_before\":1,\"disable_foreground_reload\":false}}}]}}");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void bannerTriesItsNetworksAndReportsTheirFailure() throws Exception {
        final BannersContent[] loaded = {null};
        mServer.app.getDataManager().getAdsManager().refresh(new SelectBannersContent.Params(Advertising.Location.FOLDER))
                .withSingleCommandCompleteListener(new SingleCommandCallback() {
                    @Override
                    public <T> void onSingleComplete(BaseCommand<?, T> command, T result) {
                        if (result instanceof CommandStatus.OK) {
                            loaded[0] = (BannersContent) ((CommandStatus.OK<?>) result).getData();
                        }
                    }
                })
                .withoutPinAccessCheck().withoutDataManagerCheck().withoutAuthorizedAccessCheck().withoutAllFoldersAccessCheck()
                .load();
        LocalMailServer.waitFor(() -> loaded[0] != null);
        final AdvertisingBanner banner = loaded[0].getBanners().iterator().next();

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        BannersAdapter adapter = new BannersAdapter(mServer.app, screen);
        adapter.setMailboxFragment(new BannerClickListenerFactory() {
            @Override
            public View.OnClickListener createClickListener(AdvertisingBanner clicked) {
                return null;
            }
        });
        adapter.updateBanners(loaded[0]);
        list.setAdapter(adapter);
        screen.setContentView(list);
        list.layout(0, 0, 1000, 2000);

        // the stand-in networks have no ad: the banner goes on from the first to the second
        LocalMailServer.waitFor(() -> "GOOGLE".equals(banner.getCurrentProvider().getType().name()));
        // the failure waits for the ad statistics sync, which the list asks for as it scrolls
        mServer.app.getDataManager().getAdsManager().tracker(Advertising.Location.FOLDER, new Long[0]).requestSync();
        // the system starts the task service that the scheduler asked for
        SignedIn.runStarted(AdvertisingSyncTaskService.class.getName());
        LocalMailServer.waitFor(() -> !mServer.requests("GET /stat/provider_error").isEmpty());
    }

    /** An interstitial of the ad host is stored with its location and the networks to try. */
    @Test
    public void interstitialIsStoredWithItsNetworks() throws Exception {
        mServer.replies.put("/api/v1/ads", "{\"status\":200,\"body\":{\"ads\":[{\"type\":\"interstitial\",\"location\":\"read\","
                + "\"content\":{\"adSource\":[{\"name\":\"google\",\"timeout\":5000,\"placementId\":\"p3\"}],\"settings\":{\"timeout\":3000}}}]}}");

        final Object[] result = {null};
        mServer.app.getDataManager().getAdsManager().refresh(new SelectInterstitial.Params(Advertising.Location.READ))
                .withSingleCommandCompleteListener(new SingleCommandCallback() {
                    @Override
                    public <T> void onSingleComplete(BaseCommand<?, T> command, T done) {
                        result[0] = done;
                    }
                })
                .withoutPinAccessCheck().withoutDataManagerCheck().withoutAuthorizedAccessCheck().withoutAllFoldersAccessCheck()
                .load();
        LocalMailServer.waitFor(() -> result[0] != null);

        assertTrue(result[0] instanceof CommandStatus.OK);
        Interstitial stored = (Interstitial) MailContentProvider.getDao(mServer.app, Interstitial.class).queryForAll().get(0);
        assertEquals(Advertising.Location.READ, stored.getLocation());
        assertEquals("GOOGLE", stored.getCurrent().getType().name());
    }
}
