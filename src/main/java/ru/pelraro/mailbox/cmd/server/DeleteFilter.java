package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Arrays;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Deletes server side filters by id; the filters are loaded anew afterwards.
 */
@ApiPath({"api", "v1", "filters", "remove"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "DeleteFilter")
public class DeleteFilter extends PostEncodedCommand<DeleteFilter.Params, AppsFlyerParams> {

    public DeleteFilter(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected AppsFlyerParams onPostExecuteRequest(Response response) {
        return new AppsFlyerParams();
    }

    public static class Params extends ServerCommandEmailParams {
        @Param(httpMethod = HttpMethod.POST, headerName = "ids", type = Param.Type.COLLECTION)
        private final String[] mIds;

        public Params(MailboxContext context, String... ids) {
            super(context);
            mIds = Arrays.copyOf(ids, ids.length);
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && Arrays.equals(mIds, ((Params) o).mIds);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + Arrays.hashCode(mIds);
        }
    }
}
