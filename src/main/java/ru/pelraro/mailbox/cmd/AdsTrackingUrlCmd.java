/*
 * Reports an advertising url by requesting it, then keeps the stored record in step with the
 * outcome. The constructor queues one tracking request. onExecuteCommand inspects each finished
 * request and pushes the next step to the front of the queue, so it runs before anything else
 * pending. That step is another request for a redirect target, an attempt-count update after a
 * failure, or deletion of the record once it succeeded or has used up its attempts.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.DeleteAdvertisingUrlCommand;
import ru.pelraro.mailbox.cmd.database.UpdateTrackingUrlCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.TrackAdvertisingUrlCommand;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AdsTrackingUrlCmd")
public class AdsTrackingUrlCmd extends CompositeCommand {
    private final Context context;
    private final AdvertisingUrl url;

    public AdsTrackingUrlCmd(Context context, AdvertisingUrl url) {
        super();
        this.context = context;
        this.url = url;
        TrackAdvertisingUrlCommand.Params params = new TrackAdvertisingUrlCommand.Params(null, url.getUrl());
        addCommand(new TrackAdvertisingUrlCommand<>(context, params));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        // Only tracking requests with a non-null result drive the next step; a null result queues
        // nothing.
        if(command instanceof TrackAdvertisingUrlCommand && result != null) {
            if(CommandStatusHelper.statusRedirect(result)) {
                final String redirectUrl = (String) ((CommandStatus.REDIRECT) result).getData();
                addCommandAtFront(new TrackAdvertisingUrlCommand<>(context, new TrackAdvertisingUrlCommand.Params(null, redirectUrl)));
            } else if (!CommandStatusHelper.statusOK(result) && url.getAttemptCount() < 4) {
                if (!CommandStatusHelper.statusOK(result)) {
                    url.setAttemptCount(url.getAttemptCount() + 1);
                    addCommandAtFront(new UpdateTrackingUrlCommand(context, url));
                }
            } else {
                addCommandAtFront(new DeleteAdvertisingUrlCommand(context, url));
            }
        } else if (command instanceof DeleteAdvertisingUrlCommand || command instanceof UpdateTrackingUrlCommand) {
            if (result instanceof AsyncDbHandler.CommonResponse && ((AsyncDbHandler.CommonResponse) result).getCount() > 0) {

            }
        }
        return result;
    }
}
