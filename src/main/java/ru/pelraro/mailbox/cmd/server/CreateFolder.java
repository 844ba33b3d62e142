package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Creates a folder with the given name; the folder list is loaded anew afterwards.
 */
@ApiPath({"api", "v1", "folders", "add"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "CreateFolder")
public class CreateFolder extends PostEncodedCommand<CreateFolder.Params, AppsFlyerParams> {

    public CreateFolder(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected AppsFlyerParams onPostExecuteRequest(Response response) {
        return new AppsFlyerParams();
    }

    public static class Params extends ServerCommandEmailParams {
        @Param(httpMethod = HttpMethod.POST, headerName = "name")
        private final String mName;

        public Params(MailboxContext context, String name) {
            super(context);
            mName = name;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && (mName != null ? mName.equals(((Params) o).mName) : ((Params) o).mName == null);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + (mName != null ? mName.hashCode() : 0);
        }
    }
}
