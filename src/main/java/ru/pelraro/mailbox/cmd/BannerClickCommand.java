/*
 * Follows a banner click URL with a redirect request. It returns the response body when the status
 * is 200, and null for any other status or an IOException.
 */
package ru.pelraro.mailbox.cmd;

import java.io.IOException;

import ru.pelraro.adman.network.BaseRequest;
import ru.pelraro.adman.network.OnClickRedirectRequest;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BannerClickCmd")
@ExecutionPool(pool="ADVERTISING")
public class BannerClickCommand extends BaseCommand<String, String> {

    @Override
    protected String onExecute() {
        return performClick();
    }

    public BannerClickCommand(String url) {
        super(url);
    }

    protected String performClick() {
        try {
            // The command's parameter is the URL passed to the constructor.
            BaseRequest.Response response = new OnClickRedirectRequest(getParams()).execute();
            if (response.getStatusCode() == 200) {
                return response.getBody();
            }
        } catch (IOException e) {
        }
        return null;
    }
}
