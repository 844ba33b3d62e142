/*
 * Runs a database shrink when the service receives a non-null intent. It builds a shrink command
 * over the mail content database helper and an entity transfer, and executes it synchronously on
 * the service's worker thread. It then tells observers that mailbox profile data changed, and
 * finally releases the wake lock held for the intent.
 */
package ru.pelraro.mailbox.content.update.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.DbShrinkCommand;
import ru.pelraro.mailbox.cmd.database.ShrinkDbCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.update.TransferImpl;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.SafeInitIntentService;

@LogConfig(logTag = "DbShrinkService", logLevel = Level.D)
public class DbShrinkService extends SafeInitIntentService {

    public DbShrinkService() {
        super("DbShrinkService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no shrink, no invalidation notice and no completeWakefulIntent call.
        if (intent != null) {
            BaseCommand<?, ?> shrinkCommand = createShrinkCommand(getApplication().getBaseContext());
            shrinkCommand.execute();
            CommonDataManager.from(getApplicationContext()).postResourceInvalidated(MailboxProfile.getContentUri());
            // This comes last so the device stays awake until the shrink and the invalidation
            // notice have finished. The wakeful receiver that started this service holds the lock
            // until this call.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private BaseCommand<?, ?> createShrinkCommand(Context context) {
        SqliteHelper dbHelper = (SqliteHelper) MailContentProvider.getDataBaseHelper(context, "gmail.google.mail.app.content");
        TransferImpl transfer = new TransferImpl(SqliteHelper.getEntities());
        ShrinkDbCommand.Params shrinkParams = new ShrinkDbCommand.Params(dbHelper, transfer);
        return new DbShrinkCommand(context, shrinkParams);
    }
}
