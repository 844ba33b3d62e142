/*
 * Moves messages (given by email strings) to a destination folder through a legacy endpoint and
 * turns the reply into a command status. The response processor asks the delegate for the status
 * string. For password, access-denied or folder-login redirect errors, it builds a
 * MoveCommandStatus carrying a folder id parsed from the reply, or else the requested target. Any
 * other reply goes to the default legacy processing. Params holds the target folder and adds
 * remove/confirm form values only when that folder is -1.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ApiPath(path = {"cgi-bin", "movemsg"})
@CommandProtocol(name = "LEGACY_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logTag = "MoveMessage", logLevel = Level.I)
public class MoveMessage extends BaseMoveMessageRequest<MoveMessage.Params> {

	// Delegate that can also turn a folder id into a status; createStatusFactory supplies the only
	// concrete subclass, used both as the custom delegate and on the error path.
	private abstract class StatusFactory extends DefaultDelegate {

		StatusFactory() {
		}

		abstract CommandStatus<?> createStatus(long folderIdResult);
	}

	@Override
	protected ResponseDelegate getCustomDelegate() {
		return createStatusFactory();
	}

	@Override
	protected AppsFlyerParams onPostExecuteRequest(Response response) throws PostExecuteException {
		return buildResult(response);
	}

	public MoveMessage(Context context, Params params) {
		super(context, params);
	}

	// Ignores the response and returns empty parameters; subclasses can override this to report
	// real values.
	protected AppsFlyerParams buildResult(Response response) throws PostExecuteException {
		return new AppsFlyerParams();
	}

	@Override
	protected ResponseProcessor getResponseProcessor(final Response response, CommandProtocol.ApiFactory api, final ResponseDelegate delegate) {
		return new LegacyResponseProcessor(response, delegate) {
			@Override
			public CommandStatus<?> process() {
				CommandStatus<?> status;
				// The status string comes from whichever delegate was passed in, normally the one
				// getCustomDelegate created.
				String error = getDelegate().getResponseStatus(getResponse().getText());
				if (isAuthError(error)) {
					// A fresh factory is made here, so this status is not built through the
					// delegate instance held by the processor.
					status = createStatusFactory().createStatus(extractFolderList());
				} else {
					status = super.process();
				}
				return status;
			}

			// Falls back to the requested target folder when the response carries no folder id
			private long extractFolderList() {
				try {
					JSONArray jArray = new JSONArray(getResponse().getText());
					// Expects the reply to be a JSON array whose third element holds "Folder"; a
					// shorter array, non-array text or a missing key all throw JSONException.
					JSONObject jsonobject = jArray.getJSONObject(2);
					return jsonobject.getLong("Folder");
				} catch (JSONException e) {
					return MoveMessage.this.getParams().mFolderIdTo;
				}
			}

			private boolean isAuthError(String error) {
				// Because && binds tighter than ||, "Redirect" counts only when the reply text
				// also contains "folderlogin"; the other two markers count on their own.
				return error.contains("InvalidPassword") || error.contains("AccessDenied")
						|| error.contains("Redirect") && getResponse().getText().contains("folderlogin");
			}

		};
	}

	protected StatusFactory createStatusFactory() {
		return new StatusFactory() {
			@Override
			CommandStatus<?> createStatus(long folderId) {
				return new MoveCommandStatus<MoveMessage>(getCommand(), folderId);
			}
		};
	}

	public static class Params extends BaseMoveMessageRequest.Params {

		/**
		 * Static constants, so every instance carries the same values; only getRemove and
		 * getConfirm decide whether they apply.
		 */
		@Param(method = HttpMethod.POST, key = "remove", deleteInEnd = true)
		private static final String remove = "1";
		@Param(method = HttpMethod.POST, key = "confirm", deleteInEnd = true)
		private static final String confirm = "on";

		@Param(method = HttpMethod.GET, key = "ajaxmode")
		private static final String AJAX_MODE = String.valueOf(1);
		@Param(method = HttpMethod.GET, key = "ajax_call")
		private static final String AJAX_CALL = String.valueOf(1);
		@Param(method = HttpMethod.GET, key = "noredir")
		private static final String NO_REDIR = String.valueOf(1);

		@Param(method = HttpMethod.GET, key = "folder")
		final long mFolderIdTo;

		public Params(MailboxContext context, long folderId, String... emails) {
			super(context, emails);
			mFolderIdTo = folderId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			// Equality also requires the base class's fields, such as the emails, to match.
			if (!super.equals(o)) {
				return false;
			}

			Params params = (Params) o;
			if (mFolderIdTo != params.mFolderIdTo) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			int result = super.hashCode();
			// Folds the 64-bit id into an int by XORing its halves; for -1 the halves are equal,
			// so it contributes 0, while id 5 contributes 5.
			result = 31 * result + (int) (mFolderIdTo ^ (mFolderIdTo >>> 32));
			return result;
		}

		public String getRemove() {
			// Returns "1" only for target folder -1 and null for any other folder; getConfirm
			// follows the same rule with "on".
			return mFolderIdTo == -1 ? remove : null;
		}

		public String getConfirm() {
			return mFolderIdTo == -1 ? confirm : null;
		}

		public long getFolderIdTo() {
			return mFolderIdTo;
		}

		@Override
		public String toString() {
			return "mFolderIdTo = " + mFolderIdTo;
		}
	}
}
