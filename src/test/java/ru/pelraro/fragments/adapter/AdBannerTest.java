package ru.pelraro.fragments.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import gmail.google.mail.app.R;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.GetNewAdvertisingChunkCmd;
import ru.pelraro.mailbox.cmd.SingleCommandCallback;
import ru.pelraro.mailbox.cmd.database.SelectInterstitial;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.LocalMailServer;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.pulltorefresh.SwipeRefreshLayout;
import ru.pelraro.sync.AdvertisingSyncTaskService;
import ru.pelraro.ui.SlideStackActivity;

/**
 * J20: the banners of the main screen's mail list come from the ad host as the list asks for them,
 * and a banner row tries the banner's ad networks in turn; the networks here are stand-ins that have no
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
        String row = "[\"1500000000000000%1$s\",0,0,0,0,0,0,\"Ann%%20%%3Cann%%40pelraro.ru%%3E\",0,\"Note\",150000000%1$s,0,0,0,0,0,0]";
        mServer.replies.put("/cgi-bin/checknew", "[\"AjaxResponse\",\"OK\",{},0,0,0,0,0," + LocalMailServer.FOLDERS + ",["
                + String.format(row, 3) + "," + String.format(row, 2) + "," + String.format(row, 1) + "]]");
        String banners = mServer.replies.put("/api/v1/ads", "{\"status\":200,\"body\":{\"ads\":[]}}");
        // the main screen's mail list (no ads at first), pulled to refresh once its mail shows: the banner comes with the new load
        ActivityController<SlideStackActivity> main = Robolectric.buildActivity(SlideStackActivity.class).setup();
        final SwipeRefreshLayout pull = (SwipeRefreshLayout) main.get().findViewById(R.id.swipe);
        final RecyclerView list = (RecyclerView) pull.findViewById(R.id.recycler_view);
        LocalMailServer.waitFor(() -> list.getChildCount() == 3);
        mServer.replies.put("/api/v1/ads", banners);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "refreshListener").onRefresh();
        final AdvertisingBanner[] banner = {null};
        LocalMailServer.waitFor(() -> (banner[0] = bannerIn(list)) != null);

        // the stand-in networks have no ad: the banner goes on from the first to the second
        LocalMailServer.waitFor(() -> "GOOGLE".equals(banner[0].getCurrentProvider().getType().name()));
        // the failure waits for the ad statistics sync, which the list asks for as the screen pauses
        main.pause();
        // the system starts the task service that the scheduler asked for
        SignedIn.runStarted(AdvertisingSyncTaskService.class.getName());
        LocalMailServer.waitFor(() -> !mServer.requests("GET /stat/provider_error").isEmpty());
    }

    private static AdvertisingBanner bannerIn(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof BannersAdapter.BannerViewHolder) {
                return ((BannersAdapter.BannerViewHolder) holder).getBanner();
            }
        }
        return null;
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
                        // the refresh hands on the stored one too: its select runs beside the server's load, and may come after the store
                        if (command instanceof GetNewAdvertisingChunkCmd) {
                            result[0] = done;
                        }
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
