package ru.pelraro.util.push.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.CountPush;
import ru.pelraro.util.push.NewMailPush;
import ru.pelraro.util.push.PushMessage;
import ru.pelraro.util.push.SendPongTask;
import ru.pelraro.util.push.ShowNotificationTask;

/**
 * Reads a push delivered by GCM. Its data extras are strings: "type" and "account" (the profile
 * id) always, "event_id" when the service numbers its pushes, and by type:
 * <ul>
 * <li>"new_mail": "message_id", "folder_id", "sender", "subject", "snippet", "time" (seconds),
 * "has_attachments" ("1"/"0"), "thread_id", "thread_has_multiple_messages" ("1"/"0"), and the
 * counters; gives a {@link NewMailPush};</li>
 * <li>"counter": "counter" (unread in all accounts), "counter_account" (in this account); gives a
 * {@link CountPush};</li>
 * <li>"read": the listed "message_ids" (comma-separated) were read elsewhere: their notifications
 * are cleared;</li>
 * <li>"ping": "url" is to be pinged back ({@link SendPongTask}).</li>
 * </ul>
 * The last two are done here and give no message.
 */
@LogConfig(logLevel = Level.D, logTag = "PushProcessor")
public final class PushProcessor {
    private static final Log LOG = Log.getLog(PushProcessor.class);

    private PushProcessor() {
    }

    @Nullable
    public static PushMessage makePushMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        String type = extras.getString("type");
        String account = extras.getString("account");
        PushMessage message = null;
        if ("new_mail".equals(type) && !TextUtils.isEmpty(account)) {
            message = makeNewMailPush(extras);
        } else if ("counter".equals(type) && !TextUtils.isEmpty(account)) {
            CountPush push = new CountPush();
            push.setCounter(parseInt(extras.getString("counter"), 0));
            push.setCounterAccount(parseInt(extras.getString("counter_account"), 0));
            message = push;
        } else if ("read".equals(type) && !TextUtils.isEmpty(account)) {
            clearRead(context, account, extras.getString("message_ids"));
        } else if ("ping".equals(type)) {
            ping(context, extras.getString("url"));
        } else {
            LOG.w("push of unknown type " + type);
        }
        if (message != null) {
            message.setProfileId(account);
            message.setEventId(parseInt(extras.getString("event_id"), 0));
        }
        return message;
    }

    private static NewMailPush makeNewMailPush(Bundle extras) {
        NewMailPush push = new NewMailPush();
        push.setMessageId(extras.getString("message_id"));
        push.setFolderId(parseLong(extras.getString("folder_id"), 0));
        push.setSender(extras.getString("sender"));
        push.setSubject(extras.getString("subject"));
        push.setSnippet(extras.getString("snippet"));
        long seconds = parseLong(extras.getString("time"), System.currentTimeMillis() / 1000);
        push.setTimestamp(seconds * 1000);
        push.setHasAttachments("1".equals(extras.getString("has_attachments")));
        push.setThreadId(extras.getString("thread_id"));
        push.setThreadHasMultipleMessages("1".equals(extras.getString("thread_has_multiple_messages")));
        return push;
    }

    private static void clearRead(Context context, String account, String messageIds) {
        Intent intent = new Intent(ShowNotificationTask.ACTION_DELETE_NOTIFICATION_FROM_PUSH);
        intent.setPackage(context.getPackageName());
        intent.putExtra(ShowNotificationTask.EXTRA_ACCOUNT_ID, account);
        if (!TextUtils.isEmpty(messageIds)) {
            intent.putExtra(ShowNotificationTask.EXTRA_MESSAGE_IDS, TextUtils.split(messageIds, ","));
        }
        context.startService(intent);
    }

    private static void ping(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(context, SendPongTask.class);
        intent.setAction(SendPongTask.ACTION_PONG);
        intent.putExtra(SendPongTask.EXTRA_URL, url);
        context.startService(intent);
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long parseLong(String value, long fallback) {
        try {
            return value == null ? fallback : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
