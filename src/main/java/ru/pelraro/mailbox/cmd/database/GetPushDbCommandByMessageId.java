package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.util.push.NewMailPush;

/**
 * Runs a request on the stored push of one message of an account.
 */
public class GetPushDbCommandByMessageId<B extends StatementBuilder<NewMailPush, String>>
        extends PushDbCommandBase<GetPushDbCommandByMessageId.MessageIdPushParams, B> {

    public GetPushDbCommandByMessageId(Context context, MessageIdPushParams params, AbstractWhereRequest<NewMailPush, String, B> whereRequest) {
        super(context, params, whereRequest);
    }

    @Override
    protected Where<NewMailPush, String> buildWhere() throws SQLException {
        return getDao().and().eq("message_id", getParams().messageId);
    }

    public static class MessageIdPushParams extends PushDbCommandBase.PushDbParams {
        private final String messageId;

        public MessageIdPushParams(String accountName, String messageId) {
            super(accountName);
            this.messageId = messageId;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            MessageIdPushParams that = (MessageIdPushParams) o;
            return messageId != null ? messageId.equals(that.messageId) : that.messageId == null;
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + (messageId != null ? messageId.hashCode() : 0);
        }
    }
}
