/*
 * Clears a mail folder through a legacy AJAX-style POST to cgi-bin/clearfolder, sending fixed
 * ajax_call and func_name fields plus the folder id. Each connection gets a Referer header taken
 * from a string resource. A custom delegate reads the response as a JSON array and inspects the
 * third element's "Error" field. The command succeeds only when that field is missing or null; an
 * error text or a parse failure becomes an ERROR status.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import gmail.google.mail.app.R;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@UrlPath(segments = {"cgi-bin", "clearfolder"})
@CommandProtocol(name = "LEGACY_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logTag = "CleanFolder", logLevel = Level.I)
public class CleanFolder extends PostEncodedCommand {

    @Override
    protected NetworkCommand.ResponseDelegate getCustomDelegate() {
        // Builds a new delegate on every call. Subclasses change the response handling by
        // overriding createDelegate.
        return createDelegate();
    }

    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response)
            throws NetworkCommand.PostExecuteException {
        return buildResult(response);
    }
	
	public CleanFolder(Context context, Params params) {
		super(context, params);
	}
	
	 @Override
    protected void onPrepareConnection(HttpURLConnection httpURLConnection) throws NetworkCommand.BadSessionException {
        // The header is added before the base class prepares the connection.
        String referer = getContext().getString(R.string.request_header_referer_url);
        httpURLConnection.addRequestProperty("Referer", referer);
        super.onPrepareConnection(httpURLConnection);
    }

    protected CommandStatusHelper<Params, ru.pelraro.mailbox.cmd.AppsFlyerParams>.Delegate createDelegate() {
        return new DefaultDelegate() {
            @Override
            protected CommandStatus<?> onResponseOk(NetworkCommand.Response r) {
                CommandStatus<?> currentStatus;
                try {
                    // the third element of the response array carries the error, if any
                    JSONObject jsonObject = new JSONArray(r.getText()).getJSONObject(2);
                    // isNull is true both for a missing key and for a JSON null, and both mean
                    // success. {"Error":null} gives OK, while {"Error":"busy"} gives ERROR
                    // carrying "busy".
                    String error = jsonObject.isNull("Error") ? null : jsonObject.getString("Error");
                    if (error == null) {
                        currentStatus = new CommandStatus.OK(buildResult(r));
                    } else {
                        currentStatus = new CommandStatus.ERROR<String>(error);
                    }
                } catch (JSONException e) {
                    // Reached when the text is not a JSON array, has fewer than three elements, or
                    // its third element is not an object. The exception itself becomes the error
                    // payload.
                    currentStatus = new CommandStatus.ERROR(e);
                } catch (NetworkCommand.PostExecuteException e) {
                    // The base buildResult never throws, but an override may, and its failure is
                    // reported as an error status.
                    currentStatus = new CommandStatus.ERROR(e);
                }
                return currentStatus;
            }
        };
    }

    protected ru.pelraro.mailbox.cmd.AppsFlyerParams buildResult(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return new ru.pelraro.mailbox.cmd.AppsFlyerParams();
    }
	
	public static class Params extends CommandParams {
		/**
		 * These static constants are sent with every request, ajax_call as "1" and func_name as
		 * "clear_folder"; only the folder id varies.
		 */
		@Param(httpMethod = HttpMethod.POST, headerName = "ajax_call") 
		private final static String AJAX_CALL = "1";
		@Param(httpMethod = HttpMethod.POST, headerName = "func_name") 
		private final static String FUNC_NAME = "clear_folder";
		@Param(httpMethod = HttpMethod.POST, headerName = "folder") 
		private final long mFolderId;

		public Params(MailboxContext mailboxContext, long folderId) {
			super(mailboxContext);
			mFolderId = folderId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			if (!super.equals(o)) return false;

			Params params = (Params) o;

			if (mFolderId != params.mFolderId)
				return false;
			return true;

		}

		@Override
		public int hashCode() {
			int result = super.hashCode();
			// Folds the long into an int by XOR-ing its high and low 32 bits. A folder id of 5
			// contributes 5 ^ 0 = 5.
			result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
			return result;
		}
	}

}
