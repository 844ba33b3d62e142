/*
 * Queues a database shrink and then an account refresh as children of one composite command. The
 * account list for the refresh is read when the constructor runs, before the shrink has executed.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.database.ShrinkDbCommand;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class DbShrinkCommand extends CompositeCommand {
    public DbShrinkCommand(Context context, ShrinkDbCommand.Params params) {
        addCommand(new ShrinkDbCommand(context, params));
        List<MailboxProfile> accountsFromDB2 = getAccountsFromDB2(context);
        addCommand(new RefreshAccounts(context, accountsFromDB2));
    }

    private List<MailboxProfile> getAccountsFromDB2(Context context) {
        return CommonDataManager.from(context).getAccountsFromDB();
    }
}
