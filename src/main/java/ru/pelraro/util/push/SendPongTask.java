/*
 * Background service that answers a push ping. It reads the URL from EXTRA_URL and wraps it in a
 * PingUrlCommand inside a SendPongCmd. The command runs through a ClassFilterCommandGroup keyed to
 * SendPongCmd. Nothing runs unless both the application and its mailbox context are available.
 */
package ru.pelraro.util.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.ClassFilterCommandGroup;
import ru.pelraro.mailbox.cmd.server.SendPongCmd;
import ru.pelraro.mailbox.cmd.server.PingUrlCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "SendPongTask")
public class SendPongTask extends IntentService {

    public static final String EXTRA_URL = "ru.pelraro.service.EXTRA_URL";
    public static final String ACTION_PONG = "ru.pelraro.service.PONG_ACTION";

    public SendPongTask() {
        this("SendPongTask");
    }

    public SendPongTask(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String urlToPing = intent.getStringExtra(EXTRA_URL);
        MailApplication application = getMailApp();
        MailboxContext mailContext = getMailboxContext();
        // Both lookups are repeated because getMailboxContext fetches the application again; a
        // null mailbox context skips the pong.
        if (application != null && mailContext != null) {
            SendPongCmd cmd = getSendPongCmd(application, mailContext, urlToPing);
            // The group is built with SendPongCmd.class as its filter class and holds just this
            // one command.
            ClassFilterCommandGroup commandGroup = new ClassFilterCommandGroup(application, mailContext, SendPongCmd.class);
            commandGroup.addCommand(cmd);
            commandGroup.execute();
        }
    }

    private SendPongCmd getSendPongCmd(Context application, MailboxContext mailContext, String urlToPing) {
        Uri uri = Uri.parse(urlToPing);
        SendPongCmd.PongCommandParams params = new SendPongCmd.PongCommandParams(mailContext);
        // The parsed URI is passed as a Uri.Builder, so the ping command receives a builder based
        // on the incoming URL.
        PingUrlCommand pingUrl = new PingUrlCommand(application, uri.buildUpon());
        return new SendPongCmd(getApplicationContext(), params, pingUrl);
    }

    @Nullable
    private MailboxContext getMailboxContext() {
        MailApplication application = getMailApp();
        return application == null ? null : application.getMailboxContext();
    }

    @Nullable
    private MailApplication getMailApp() {
        return ((MailApplication) getApplicationContext());
    }
}
