/*
 * Downloads an attachment preview by running StreamPreviewCommand with the application's current
 * mailbox context, writing the bytes straight into the supplied stream. Success depends only on
 * CommandStatusHelper judging the command status OK. It gives no cache metadata: null expiry and
 * etag, max age 0, not local.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.StreamPreviewCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class LoadPreviewDownloader implements ImageDownloader {
    @Override
    public boolean downloadToStream(AvatarRecord avatarRecord, ByteArrayOutputStream stream, Context context, int requestedWidth, int requestedHeight) {
        MailboxContext mailboxContext = ((MailApplication) context.getApplicationContext()).getMailboxContext();
        CommandStatus<?> commandStatus = new StreamPreviewCommand(stream, context, new LoadPreviewCommand.Params(mailboxContext, avatarRecord.getUrl())).execute();
        return CommandStatusHelper.statusOK(commandStatus);
    }

    @Override
    public Date getExpiredDate() {
        return null;
    }

    @Override
    public boolean isLocalAvatar() {
        return false;
    }

    @Override
    public long getMaxAge() {
        return 0L;
    }

    @Override
    public String getEtag() {
        return null;
    }
}
