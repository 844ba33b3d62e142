package ru.pelraro.util.push.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;

import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.util.push.SendPongTask;
import ru.pelraro.util.push.ShowNotificationTask;

/**
 * A push delivered by GCM reaches the application: a push telling of mail read elsewhere clears
 * its notifications; a ping is answered; what GCM delivers that is no message reaches nobody.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReceiveTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Hands the push to the app's receiver as GCM does; once the app let the wake lock go, the next service it started, or null. */
    private Intent receive(Intent push) throws Exception {
        new GcmBroadcastReceiver().onReceive(mApp, push.setAction("com.google.android.c2dm.intent.RECEIVE"));
        SignedIn.runStarted(GcmProcessBroadcastService.class.getName());
        SignedIn.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        return shadowOf(mApp).getNextStartedService();
    }

    @Test
    public void readAndPingAreHandledAndNotMessages() throws Exception {
        Intent clear = receive(new Intent().putExtra("type", "read").putExtra("account", "ann@x.ru").putExtra("message_ids", "m1,m2"));
        assertEquals(ShowNotificationTask.ACTION_DELETE_NOTIFICATION_FROM_PUSH, clear.getAction());
        assertEquals("ann@x.ru", clear.getStringExtra(ShowNotificationTask.EXTRA_ACCOUNT_ID));
        assertEquals(Arrays.asList("m1", "m2"), Arrays.asList(clear.getStringArrayExtra(ShowNotificationTask.EXTRA_MESSAGE_IDS)));
        assertNull(shadowOf(mApp).getNextStartedService());
        Intent pong = receive(new Intent().putExtra("type", "ping").putExtra("url", "http://localhost/ping"));
        assertEquals(SendPongTask.ACTION_PONG, pong.getAction());
        assertEquals("http://localhost/ping", pong.getStringExtra(SendPongTask.EXTRA_URL));
        assertNull(receive(new Intent().putExtra("message_type", "deleted_messages").putExtra("type", "new_mail").putExtra("account", "a")));
    }
}
