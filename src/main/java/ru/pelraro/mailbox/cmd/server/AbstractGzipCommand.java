/*
 * Base for commands whose requests also carry an "Accept-Encoding: gzip" header, declared through
 * the Param annotation on the constant. Both constructors only pass their arguments to
 * CommandStatusHelper.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

public abstract class AbstractGzipCommand<P extends CommandParams, T> extends CommandStatusHelper<P, T> {

    public static final String ACCEPT_ENCODING = "Accept-Encoding";

    @Param(method = HttpMethod.HEADER_ADD, header = ACCEPT_ENCODING)
    public static final String GZIP_HEADER = "gzip";

    public AbstractGzipCommand(Context context, P params) {
        super(context, params);
    }

    public AbstractGzipCommand(Context context, P params, ApiSettings apiSettings) {
        super(context, params, apiSettings);
    }
}
