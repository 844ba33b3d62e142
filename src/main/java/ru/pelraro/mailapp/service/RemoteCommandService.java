/*
 * Started service that runs commands named by intent action. handleIntent compares the intent's
 * action with each RemoteCommand entry and calls the executor of every entry that matches; a null
 * intent or an unknown action runs nothing. Executors are serializable objects held by the enum
 * constants.
 */
package ru.pelraro.mailapp.service;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.io.Serializable;

import ru.pelraro.util.push.SafeInitService;

public class RemoteCommandService extends SafeInitService {

    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not supported.
        return null;
    }

    public interface RemoteCommandExecutor extends Serializable {
        void execute(Context context, Intent intent);
    }

    @Override
    protected void handleIntent(Intent intent) {
        final String action = intent == null ? null : intent.getAction();
        // The loop does not stop at the first match; with the single entry shown it runs at most
        // once.
        for (RemoteCommand cmd : RemoteCommand.values()) {
            // getAction is called on the constant's non-null string, so a null action simply fails
            // to match.
            if (cmd.getAction().equals(action)) {
                cmd.executeCommand(this, intent);
            }
        }
    }

    public enum RemoteCommand {
        CHANGE_TRANSPORT("ru.pelraro.mailapp.ACTION_SET_TRANSPORT", new ChangeTransportExecutor());

        private final String mAction;
        private final RemoteCommandExecutor mRemoteCommand;

        RemoteCommand(String action, RemoteCommandExecutor remoteCommand) {
            mAction = action;
            mRemoteCommand = remoteCommand;
        }

        public String getAction() {
            return mAction;
        }

        public void executeCommand(Context context, Intent intent) {
            mRemoteCommand.execute(context, intent);
        }
    }
}
