/*
 * Makes sure fresh advertising content of one type and location is stored, fetching new content
 * from the server when needed. The chain runs ResponseProcessor first, then the select built from
 * params, then either a refresh or an early NOT_EXECUTED result, then one update command per
 * refreshed item. onExecuteCommand dispatches each finished child by type. The setResult override
 * ignores null, so null never replaces a result already set.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Collection;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.ClearAdsContentCommand;
import ru.pelraro.mailbox.cmd.database.SelectAdsContentCommand;
import ru.pelraro.mailbox.cmd.database.SelectBannersContent;
import ru.pelraro.mailbox.cmd.database.UpdatePubNativeResultCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.RefreshAdsCommand;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingSettingsImpl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "GetNewAdvertisingChunkCmd")
public class GetNewAdvertisingChunkCmd extends CompositeCommand {
    private final Context context;
    private final SelectAdsContentCommand.Params<? extends AdvertisingContent> params;

    public GetNewAdvertisingChunkCmd(Context context) {
        // Defaults to banners for the folder location.
        this(context, new SelectBannersContent.Params(Advertising.Location.FOLDER));
    }

    public GetNewAdvertisingChunkCmd(Context context, SelectAdsContentCommand.Params<? extends AdvertisingContent> params) {
        super();
        this.context = context;
        this.params = params;
        addCommand(new ResponseProcessor(context));
    }

    private boolean isExpired(long ttl, long refresh) {
        // ttl is scaled by 1000 to join the millisecond refresh time. For example, ttl 3600 with a
        // last refresh at 1,000,000 expires once the clock passes 4,600,000.
        return ttl * 1000 + refresh < System.currentTimeMillis();
    }

    /**
     * Only banner content can be stale; any other content counts as fresh here.
     */
    private boolean isStale(AdvertisingContent<?> advertisingContent) {
        boolean stale = false;
        if (advertisingContent instanceof BannersContent) {
            BannersContent bannersContent = (BannersContent) advertisingContent;
            AdvertisingSettingsImpl settings = bannersContent.getSettings();
            stale = isExpired(settings.getBannerTtl(), settings.getLastRefresh());
        }
        return stale;
    }

    @Override
    @Nullable
    @CheckForNull
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        // A cancelled child sets CANCELLED, but the type checks below still run.
        if (command.isCancelled()) {
            setResult(new CommandStatus.CANCELLED<Object>());
        }
        if(command instanceof ResponseProcessor && result != null) {
            // The select is queued only after ResponseProcessor returns non-null; on a null result
            // nothing further is queued.
            addCommand(params.createSelectCmd(context));
        } else if (command instanceof SelectAdsContentCommand) {
            handleSelectResult(result);
        } else if (command instanceof RefreshAdsCommand && result != null) {
            handleRefreshResult(result);
        } else if(command instanceof UpdatePubNativeResultCommand && AbstractDaoCommand.statusOK(result)) {
            handleDbResponse((AsyncDbHandler.CommonResponse<? extends AdvertisingContent<?>, Integer>) result);
        }
        return result;
    }

    private void handleDbResponse(AsyncDbHandler.CommonResponse<? extends AdvertisingContent<?>, Integer> result) {
        if(AbstractDaoCommand.statusOK(result)) {
            AdvertisingContent<?> content = result.getItem();
            // Only an update whose item matches the requested type and location becomes the
            // result, and each matching update sets it again.
            if(content != null && matchesParams(content)) {
                setResult(new CommandStatus.OK<AdvertisingContent<?>>(content));
            }
        } else {
            setResult(new CommandStatus.ERROR<AsyncDbHandler.CommonResponse<? extends AdvertisingContent<?>, Integer>>(result));
        }
    }

    private boolean matchesParams(AdvertisingContent<?> content) {
        return content.getType() == params.getType() && content.getLocation() == params.getLocation();
    }

    private <T> void handleRefreshResult(T result) {
        if(CommandStatusHelper.statusOK(result)) {
            // A successful refresh queues one update per returned item; any other status becomes
            // the result as it is.
            scheduleUpdates((CommandStatus.OK<Collection<AdvertisingContent>>) result);
        } else {
            setResult(result);
        }
    }

    private <T> void handleSelectResult(T result) {
        if(AbstractDaoCommand.statusOK(result)) {
            AdvertisingContent<?> content = ((AsyncDbHandler.CommonResponse<? extends AdvertisingContent<?>, Integer>) result).getItem();
            // Missing or stale content triggers a refresh; fresh content ends with NOT_EXECUTED
            // and nothing more is queued.
            if(content == null || isStale(content)) {
                addCommand(new RefreshAdsCommand(context));
            } else {
                setResult(new CommandStatus.NOT_EXECUTED());
            }
        } else {
            // Queued in this order so the stored ads content is cleared before the refresh runs.
            addCommand(new ClearAdsContentCommand(context, ClearAdsContentCommand.class));
            addCommand(new RefreshAdsCommand(context));
        }
    }

    private void scheduleUpdates(CommandStatus.OK<Collection<AdvertisingContent>> newContent) {
        for(AdvertisingContent<?> content : newContent.getData()) {
            addCommand(createUpdateCommand(content));
        }
    }

    private UpdatePubNativeResultCommand<?> createUpdateCommand(AdvertisingContent<?> content) {
        UpdatePubNativeResultCommand<?> command;
        if(content instanceof Interstitial) {
            command = new UpdateInterstitials(context, (Interstitial) content);
        } else if(content instanceof BannersContent) {
            command = new UpdateBanners(context, (BannersContent) content);
        } else {
            // Only interstitials and banners are supported; any other content type aborts with
            // IllegalArgumentException.
            throw new IllegalArgumentException("unknown type of advertising content " + content);
        }
        return command;
    }

    @Override
    protected void setResult(Object result) {
        if(result != null) {
            super.setResult(result);
        }
    }
}
