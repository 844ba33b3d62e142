/*
 * Marks the given banners invisible in the database and reports whether the update counted any.
 * The child's count is captured in onExecuteCommand while super.onExecute runs. onExecute then
 * turns it into OK when the count is above zero, else ERROR.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.MarkBannerInvisibleCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MarkBannerInvisibleCmd")
public class MarkBannerInvisibleCmd extends CompositeCommand {

    private int invisibleCount;

    public MarkBannerInvisibleCmd(Context context, AdvertisingBanner... advertisingBanners) {
        super();
        addCommand(new MarkBannerInvisibleCommand(context, advertisingBanners));
    }

    @Override
    protected Object onExecute() {
        super.onExecute();
        // Returns ERROR when the child reported a count of 0 or returned null, since either leaves
        // the count at 0.
        return invisibleCount > 0 ? new CommandStatus.OK<Object>() : new CommandStatus.ERROR<Object>();
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        if(command instanceof MarkBannerInvisibleCommand && result != null) {
            invisibleCount = ((AsyncDbHandler.CommonResponse<?, Integer>) result).getCount();
        }
        return result;
    }

}
