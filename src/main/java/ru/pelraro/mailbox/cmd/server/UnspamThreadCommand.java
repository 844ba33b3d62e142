package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Tells the server that threads are not spam, the counterpart of SpamThreadCommand.
 */
@ApiPath({"api", "v1", "m", "threads", "services", "unspam"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "UnspamThread")
public class UnspamThreadCommand extends BaseThreadCommand<ThreadPostBaseParams> {

    public UnspamThreadCommand(Context context, ThreadPostBaseParams params) {
        super(context, params);
    }
}
