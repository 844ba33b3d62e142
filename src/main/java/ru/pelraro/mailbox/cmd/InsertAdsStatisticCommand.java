/*
 * Reads the banner content for an advertising location, then records statistic URLs derived from
 * it. The constructor queues only the select. When a finished child is a SelectAdsContentCommand
 * with an OK status and a non-null item, the supplied rule turns that content into URLs, and an
 * insert command for them is appended to the same composite. The command therefore grows while it
 * runs.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Collection;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.InsertAdvertisingUrlCommand;
import ru.pelraro.mailbox.cmd.database.SelectAdsContentCommand;
import ru.pelraro.mailbox.cmd.database.SelectBannersContent;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.SelectStatisticRule;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SelectAndInsertAdsStatCmd")
public class InsertAdsStatisticCommand extends CompositeCommand {

    private final Context context;
    private final SelectStatisticRule<AdvertisingUrl, BannersContent> statisticRule;

    public InsertAdsStatisticCommand(Context context, Advertising.Location location, SelectStatisticRule<AdvertisingUrl, BannersContent> statisticRule) {
        this.context = context;
        this.statisticRule = statisticRule;
        addCommand(new SelectBannersContent(context, new SelectBannersContent.Params(location)));
    }

    @Override
    @Nullable
    @CheckForNull
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        // Any other child, or a failed select, passes its result through unchanged and adds
        // nothing.
        if (command instanceof SelectAdsContentCommand && AbstractDaoCommand.statusOK(result)) {
            AsyncDbHandler.CommonResponse statisticInfoResponse = (AsyncDbHandler.CommonResponse) result;
            BannersContent bannersContent = (BannersContent) statisticInfoResponse.getItem();
            // A select that succeeds but finds no banner content adds no insert command.
            if (bannersContent != null) {
                Collection<AdvertisingUrl> statisticUrls = statisticRule.apply(bannersContent);
                addCommand(new InsertAdvertisingUrlCommand(context, statisticUrls));
            }
        }
        return result;
    }
}
