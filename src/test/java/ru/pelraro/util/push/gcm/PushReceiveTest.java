package ru.pelraro.util.push.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.util.push.NotificationPushListener;
import ru.pelraro.util.push.PushMessage;
import ru.pelraro.util.push.PushMessagesTransport;
import ru.pelraro.util.push.SendPongTask;
import ru.pelraro.util.push.ShowNotificationTask;

/**
 * A push delivered by GCM reaches the application: a push telling of mail read elsewhere clears
 * its notifications; a ping is answered; what GCM delivers that is no message reaches nobody.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushReceiveTest {

    private Application mApp;
    private GcmPushTransport mTransport;
    private final List<PushMessage> mReceived = new ArrayList<>();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mTransport = new GcmPushTransport(mApp, new SharedPreferencesTokenStorage(mApp));
        mTransport.addMessageListener(new NotificationPushListener(mApp));
        mTransport.addMessageListener(new PushMessagesTransport.MessageListener() {
            @Override
            public void onPushMessageReceived(PushMessage pushMessage) {
                mReceived.add(pushMessage);
            }

            @Override
            public void onCannotHandleReceivedMessage(Exception e) {
            }
        });
    }

    @Test
    public void readAndPingAreHandledAndNotMessages() {
        mTransport.notifyPushIntentReceived(new Intent()
                .putExtra("type", "read").putExtra("account", "ann@x.ru").putExtra("message_ids", "m1,m2"));
        mTransport.notifyPushIntentReceived(new Intent()
                .putExtra("type", "ping").putExtra("url", "http://localhost/ping"));
        mTransport.notifyPushIntentReceived(new Intent()
                .putExtra("message_type", "deleted_messages").putExtra("type", "new_mail").putExtra("account", "a"));

        assertTrue(mReceived.isEmpty());
        Intent clear = shadowOf(mApp).getNextStartedService();
        assertEquals(ShowNotificationTask.ACTION_DELETE_NOTIFICATION_FROM_PUSH, clear.getAction());
        assertEquals("ann@x.ru", clear.getStringExtra(ShowNotificationTask.EXTRA_ACCOUNT_ID));
        assertEquals(Arrays.asList("m1", "m2"), Arrays.asList(clear.getStringArrayExtra(ShowNotificationTask.EXTRA_MESSAGE_IDS)));
        Intent pong = shadowOf(mApp).getNextStartedService();
        assertEquals(SendPongTask.ACTION_PONG, pong.getAction());
        assertEquals("http://localhost/ping", pong.getStringExtra(SendPongTask.EXTRA_URL));
        assertNull(shadowOf(mApp).getNextStartedService());
    }
}
