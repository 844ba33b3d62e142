package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.StreamPreviewCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AvatarDownloader", logLevel = Level.D)
class AvatarDownloader implements ImageDownloader {
    private final AvatarRecord params;

    private Date expiredDate = null;

    private boolean localAvatar = false;

    private String etag = null;

    private long maxAge = 0;

    AvatarDownloader(AvatarRecord params) {
        this.params = params;
    }

    @Override
    public boolean downloadToStream(AvatarRecord url, ByteArrayOutputStream output, Context context, int desiredWidth, int desiredHeight) {
        MailApplication applicationContext = (MailApplication) context.getApplicationContext();
        boolean loadedStatus = false;
        ByteArrayOutputStream cacheStream = new ByteArrayOutputStream();
        // The preview is buffered in cacheStream so it is written to the output only once the
        // source is chosen.
        CommandStatus<?> previewResult = loadPreview(url, context, cacheStream, applicationContext.getMailboxContext());
        if (CommandStatusHelper.statusOK(previewResult)
                || previewResult instanceof CommandStatus.NOT_MODIFIED) {
            loadedStatus = true;
            LoadPreviewCommand.Result result = (LoadPreviewCommand.Result)previewResult.getData();
            // Without an avatar from the server, prefer the contact photo from the local address book
            if (!result.isAvatar() && Permission.READ_CONTACTS.isGranted(context)) {
                ByteArrayOutputStream localCache = new ByteArrayOutputStream();
                CommandStatus<?> localResult = loadLocalAvatar(context, localCache);
                if (CommandStatusHelper.statusOK(localResult)) {
                    LoadAvatarFromLocalAdressbookCommand.ExpiryDate result2 = (LoadAvatarFromLocalAdressbookCommand.ExpiryDate)((CommandStatus.OK<?>)localResult).getData();
                    // If writing the local photo fails, the code falls through to write the server
                    // preview. cacheStream has already been closed by then; closing a
                    // ByteArrayOutputStream has no effect, so its contents can still be written.
                    boolean isWrited = writeWithLocalAvatar(output, cacheStream, localCache);
                    if (isWrited) {
                        expiredDate = result2.getDate();
                        localAvatar = true;
                        return true;
                    }
                }
            }
            maxAge = result.getMaxAge();
            etag = result.getEtag();
            expiredDate = result.getExpiredDate();
            loadedStatus = writeStream(output, cacheStream);
        }
        return loadedStatus;
    }

    /**
     * Closes both streams whatever the outcome; returns false only when the copy throws.
     */
    private boolean writeStream(ByteArrayOutputStream output, ByteArrayOutputStream cacheStream) {
        boolean result = true;
        try {
            cacheStream.writeTo(output);
        } catch (IOException e) {
            result = false;
        } finally {
            try {
                if (cacheStream != null) {
                    cacheStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private boolean writeWithLocalAvatar(ByteArrayOutputStream output, ByteArrayOutputStream cacheStream, ByteArrayOutputStream localCache) {
        boolean result = true;
        try {
            localCache.writeTo(output);
        } catch (IOException e) {
            result = false;
        } finally {
            try {
                if (cacheStream != null) {
                    cacheStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (localCache != null) {
                    localCache.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private CommandStatus<?> loadPreview(AvatarRecord url, Context context, ByteArrayOutputStream cacheStream, MailboxContext mailboxContext) {
        // Account-bound records go through the mailbox transport, wrapped by AvatarChangeResult;
        // the others stream the preview directly by URL and size.
        if (params.getAccount() != null) {
            return (CommandStatus<?>) AvatarChangeResult.createRequest(
                    context,
                    mailboxContext,
                    mailboxContext
                            .getTransport()
                            .createLoadPreviewCommand(context, resolveMailbox(context, mailboxContext), url, cacheStream))
                    .execute();
        }
        return (CommandStatus<?>) new StreamPreviewCommand(cacheStream, context, new LoadPreviewCommand.Params(mailboxContext, url.getUrl(), url.getEtag(), url.getMaxAge())).execute();
    }

    private CommandStatus<?> loadLocalAvatar(Context context, ByteArrayOutputStream cacheStream) {
        final LoadAvatarFromLocalAdressbookCommand cmd = new LoadAvatarFromLocalAdressbookCommand(cacheStream, context, params);
        return (CommandStatus<?>) cmd.execute();
    }

    @Override
    public Date getExpiredDate() {
        // Set only after a successful download; calling this earlier throws.
        if (expiredDate == null) {
            throw new IllegalStateException("run getExpiredDate() if load status == ok");
        }
        return expiredDate;
    }

    @Override
    public boolean isLocalAvatar() {
        return localAvatar;
    }

    @Override
    public long getMaxAge() {
        return maxAge;
    }

    @Override
    public String getEtag() {
        return etag;
    }

    private MailboxContext resolveMailbox(Context context, MailboxContext mailboxContext) {
        // Reuses the current mailbox when the account matches the current login or is
        // unauthorized; otherwise a new context is built for that account with a null second
        // argument.
        if (mailboxContext.getProfile().getLogin().equals(params.getAccount())
                || MailboxProfile.isUnauthorized(params.getAccount(), Authenticator.getAccountManager(context))) {
            return mailboxContext;
        } else {
            return new BaseMailboxContext(new MailboxProfile(params.getAccount(), null));
        }
    }
}
