/*
 * LoadPreviewCommand variant that passes the output stream through unchanged; its empty
 * setUpSession puts no session on the connection before loading.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.OutputStream;
import java.net.URLConnection;

public class StreamPreviewCommand extends LoadPreviewCommand {

    public StreamPreviewCommand(OutputStream outputStream, Context context, LoadPreviewCommand.Params params) {
        super(outputStream, context, params);
    }

    @Override
    protected void setUpSession(URLConnection connection) throws NetworkCommand.BadSessionException {

    }
}
