package ru.pelraro.sync;

import android.accounts.Account;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.imap.LocalImapsStore;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;

/**
 * J19: after the list of an IMAP account is loaded, the prefetch (the sync the data manager asks
 * the system for, its sync service bound and started as the sync manager does) stores the bodies of its messages; the offline
 * sync (a task scheduled through MailGcmNetworkManager, run as the system would) counts the new
 * mail.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OfflineSyncTest {

    private static final String LOGIN = "joe@gmx.de";

    @Before
    public void startServer() throws Exception {
        LocalImapsStore.start(LOGIN, "secret");
        LocalImapsStore.deliver(LOGIN, "First", "The first letter");
        LocalImapsStore.deliver(LOGIN, "Second", "The second letter");
    }

    @After
    public void stopServer() {
        LocalImapsStore.stop();
    }

    @Test
    public void bodiesArePrefetchedAndNewMailIsSyncedOffline() throws Exception {
        final CommonDataManager dataManager = SignedIn.dataManager();
        SignedIn.signIn(LOGIN, "secret");
        SignedIn.setTransport(LOGIN, MailboxProfile.TransportType.IMAP);
        SignedIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dataManager.getCache().getFoldersCache().get(0L, LOGIN) != null;
            }
        });
        dataManager.getMessagesLoader().refresh(0L).withAccessCallBack(new AccessCallBackHolder(null, null)).load();
        SignedIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dataManager.getCache().getMailHeadersCache().getAll(0L).size() == 2;
            }
        });

        // the system's sync manager runs the prefetch sync the data manager asked for last
        Account account = new Account(LOGIN, Authenticator.ACCOUNT_TYPE);
        Bundle extras = ShadowContentResolver.getStatus(account, "gmail.google.mail.app.content").syncExtras;
        IBinder adapter = Robolectric.buildService(PrefetcherSyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter"));
        ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID); // the sync manager's call: an adapter takes no other
        ISyncAdapter.Stub.asInterface(adapter).startSync(null, "gmail.google.mail.app.content", account, extras);
        SignedIn.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MailContentProvider.getMailsContentDao(RuntimeEnvironment.getApplication()).countOf() == 2;
            }
        });

        LocalImapsStore.deliver(LOGIN, "Third", "The third letter");
        // as after a change of messages (MailManagerImpl)
        ((DefaultDataManagerImpl) dataManager).requestSyncOfflineData(LOGIN);
        // the system starts the task service the scheduler asked for
        SignedIn.runStarted(OfflineSyncTaskService.class.getName());
        // the message sync of the offline task brings the folders' counters up to date
        SignedIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dataManager.getCache().getFoldersCache().get(0L, LOGIN).getMessagesCount() == 3;
            }
        });
    }
}
