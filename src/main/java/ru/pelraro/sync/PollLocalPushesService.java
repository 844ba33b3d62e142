/*
 * Walks every mailbox profile stored in the database and, one at a time on the task's thread, runs
 * a background long-load command for folder 0 of each. An exception from any profile's command
 * stops the loop and skips the remaining profiles; otherwise 0 is returned.
 */
package ru.pelraro.sync;

import com.google.android.gms.gcm.TaskParams;

import java.util.List;

import ru.pelraro.Locator;
import ru.pelraro.MailCommandFactory;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "PollLocalPushesService")
public class PollLocalPushesService extends GcmTaskServiceWrapper {

    @Override
    public int onRunTask(final TaskParams params) {
        for (final MailboxProfile profile : loadProfiles()) {
            syncProfile(profile);
        }
        return 0;
    }

    /**
     * Overridable, so the set of profiles to poll can be replaced without touching the loop.
     */
    protected List<MailboxProfile> loadProfiles() {
        return Locator.from(getApplicationContext()).locate(CommonDataManager.class).getAccountsFromDB();
    }

    private void syncProfile(final MailboxProfile profile) {
        final BaseMailboxContext context = new BaseMailboxContext(profile);
        final LoadMailsParams params = new LoadMailsParams<>(context, 0L, 0, 60);
        MailCommandFactory.create(getApplicationContext()).withInitiator(RequestInitiator.BACKGROUND).createLongLoadCommand(params).execute();
    }
}
