package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.StatementBuilder;

import ru.pelraro.util.push.NewMailPush;

/**
 * Runs a request on all stored pushes of one account.
 */
public class GetPushDbCommandInProfile<B extends StatementBuilder<NewMailPush, String>>
        extends PushDbCommandBase<PushDbCommandBase.PushDbParams, B> {

    public GetPushDbCommandInProfile(Context context, PushDbParams params, AbstractWhereRequest<NewMailPush, String, B> whereRequest) {
        super(context, params, whereRequest);
    }
}
