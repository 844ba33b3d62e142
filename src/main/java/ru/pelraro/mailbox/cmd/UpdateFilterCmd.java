package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.server.UpdateFilterCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Saves the changed filter on the server after looking up which of its senders other filters of
 * the account already have; the filter being edited does not count.
 */
public class UpdateFilterCmd extends FilterExistingCommand implements FilterUpdateResult {

    private final String mFilterId;

    public UpdateFilterCmd(Context context, MailboxContext mailboxContext, FilterParameters parameters, String filterId) {
        super(context, mailboxContext, parameters, filterId);
        mFilterId = filterId;
        addCommand(new UpdateFilterCommand(context, new UpdateFilterCommand.Params(mailboxContext, parameters, filterId)));
    }

    @Override
    public String getUpdatedFilterId() {
        return mFilterId;
    }
}
