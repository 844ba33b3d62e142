package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;

import ru.pelraro.mailbox.cmd.DeleteNewMailPushCommand;
import ru.pelraro.util.push.NewMailPush;

/**
 * Deletes the stored new-mail push of one message of an account.
 */
public class DeletePushCmd extends GetPushDbCommandByMessageId<DeleteBuilder<NewMailPush, String>> {

    public DeletePushCmd(Context context, Params params) {
        super(context, params, new DeleteNewMailPushCommand());
    }

    public static class Params extends GetPushDbCommandByMessageId.MessageIdPushParams {
        public Params(String messageId, String accountName) {
            super(accountName, messageId);
        }
    }
}
