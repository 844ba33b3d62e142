/*
 * Syncs advertising tracking: one database query loads all stored tracking URLs, and each returned
 * URL gets its own AdsTrackingUrlCmd. A null result or a null list queues nothing.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.SelectAllTrackingUrlsCommand;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SyncAdvertisingCmd", logLevel = Level.D)
public class SyncAdvertisingCommand extends CompositeCommand {

    private final Context context;

    public SyncAdvertisingCommand(Context context) {
        this.context = context;
        addCommand(createInitialCommand(context));
    }

    /**
     * Overridable and called from the constructor, so an override runs before subclass fields are
     * set.
     */
    protected BaseCommand createInitialCommand(Context context) {
        return new SelectAllTrackingUrlsCommand(context, null);
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T object = super.onExecuteCommand(command);
        // The context field is already assigned by the time children run, because it is set in the
        // constructor before the first command is added.
        if (command instanceof SelectAllTrackingUrlsCommand && object != null) {
            List<AdvertisingUrl> urls = ((AsyncDbHandler.CommonResponse<AdvertisingUrl, ?>)object).getList();
            if (urls == null) {
                urls = Collections.emptyList();
            }
            for (AdvertisingUrl url : urls) {
                addCommand(new AdsTrackingUrlCmd(context, url));
            }
        }
        return object;
    }
}
