/*
 * Sends a thread-removal request to api/v1/m/threads/remove over the TORNADO_MPOP protocol. This
 * class adds only the path, protocol and log settings, and all request logic comes from
 * BaseThreadCommand.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ApiPath({"api", "v1", "m", "threads", "remove"})
@CommandProtocol(protoClass = ApiFactories.ApiFactoryProvider.class, value = "TORNADO_MPOP")
@LogConfig(logTag = "RemoveThread", logLevel = Level.D)
public class RemoveThreadCommand extends BaseThreadCommand<ThreadPostBaseParams> {

    public RemoveThreadCommand(Context context, ThreadPostBaseParams params) {
        super(context, params);
    }
}
