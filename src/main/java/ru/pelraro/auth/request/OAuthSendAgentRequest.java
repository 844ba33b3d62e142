/*
 * Wraps an OAuthSendAgentCommand in a CommandWrapper, passing the context, URL provider, agent id,
 * secret and certify URL through to it.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "OAuthSendAgentRequest")
public class OAuthSendAgentRequest extends CommandWrapper<OAuthSendAgentCommand> {

    public OAuthSendAgentRequest(Context context, ApiSettings apiUrlProvider,
                                 String certifyUrl, String id, String agentSecret) {
        // The argument order differs: certifyUrl comes third here but last for the command.
        super(context, new OAuthSendAgentCommand(context, apiUrlProvider, id, agentSecret, certifyUrl));
    }
}
