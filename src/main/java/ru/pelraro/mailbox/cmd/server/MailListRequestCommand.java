/*
 * Fetches one page of messages plus the folder list from the checknew endpoint and turns the JSON
 * array reply into a MailListResult. onPrepareUrl builds the query from Params. parseResponse
 * reads folders from index 8 and messages from index 9, storing the folders in a field that
 * containsFolder then checks, so parseResponse has to run before containsFolder. The custom
 * delegate reports a missing requested folder as ERROR_FOLDER_NOT_EXIST and clears the stored
 * folder login when access is denied.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.AppSettings;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsCallContext;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.mailbox.cmd.server.parsers.JsonArrayMessageParser;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@Deprecated
@UrlPath(pathSegments = {"cgi-bin", "checknew"})
@LogConfig(logTag = "MailListRequestCommand", logLevel = Level.D)
public class MailListRequestCommand extends AbstractGzipCommand<MailListRequestCommand.Params, MailListRequestCommand.MailListResult> {
    // Folders from the last parsed reply; null until parseResponse runs, so containsFolder would
    // throw on a fresh instance.
    private List<MailBoxFolder> folders;
    // Profile login stamped on every parsed folder and handed to the message parser; null when
    // built through the protected no-argument constructor.
    private String accountName;

    public static class Params extends CommandParams {
        private final int mCount;
        private final int mStartMsgIndex;
        final long mFolderId;

        public Params(MailboxContext context, int count, int startMsgIndex, long folderId) {
            super(context);
            mCount = count;
            mStartMsgIndex = startMsgIndex;
            mFolderId = folderId;
        }

        /**
         * Equality and hash code both cover count, start index and folder id on top of the base
         * params.
         */
        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            if (!super.equals(o)) {
                return false;
            }

            Params params = (Params) o;

            if (mCount != params.mCount) {
                return false;
            }
            if (mFolderId != params.mFolderId) {
                return false;
            }
            return mStartMsgIndex == params.mStartMsgIndex;

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + mCount;
            result = 31 * result + mStartMsgIndex;
            result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
            return result;
        }
    }

    @Override
    protected NetworkCommand.ResponseDelegate getCustomDelegate() {
        return createCustomDelegate();
    }

    @Override
    protected MailListResult onPostExecuteRequest(Response response) throws PostExecuteException {
        return parseResponse(response);
    }

    // Linear scan for the requested folder id; because folder 500003 is dropped while parsing,
    // requesting that id always reports the folder as missing.
    boolean containsFolder() {
        for (MailBoxFolder folder : folders) {
            if (folder.getId() == getParams().mFolderId) {
                return true;
            }
        }
        return false;
    }

    protected CommandStatusHelper<Params, MailListResult>.Delegate createCustomDelegate() {
        return new DefaultDelegate() {
            @Override
            protected CommandStatus<?> onResponseOk(Response response) {
                CommandStatus<?> commandStatus;
                try {
                    MailListResult result = parseResponse(response);
                    if (!containsFolder()) {
                        commandStatus = new MailCommandStatus.ERROR_FOLDER_NOT_EXIST(getParams().mFolderId);
                    } else {
                        commandStatus = new CommandStatus.OK<>(result);
                    }
                } catch (PostExecuteException e) {
                    commandStatus = new CommandStatus.ERROR<>(e);
                }
                return commandStatus;
            }

            @Override
            protected CommandStatus<?> onFolderAccessDenied() {
                MailboxContext mailboxContext = getMailboxContext();
                mailboxContext.clearFolderLogin(getParams().mFolderId);
                return new CommandStatus.FOLDER_ACCESS_DENIED(getParams().mFolderId);
            }
        };
    }

    // Any JSON problem, including a reply shorter than ten elements or a non-array entry, is
    // wrapped in PostExecuteException. Messages keep reply order and are cut to the app's text
    // length limit. After a successful parse an event with an empty map is logged unless the
    // context is an AnalyticsCallContext.
    @Analytics
    protected MailListResult parseResponse(Response response) throws PostExecuteException {
        MailListResult result;
        try {
            JSONArray data = new JSONArray(response.getText());

            JSONArray foldersJSON = data.getJSONArray(8);
            final int length = foldersJSON.length();

            folders = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                JSONArray folderJSON = foldersJSON.getJSONArray(i);
                MailBoxFolder folder = new MailBoxFolder(folderJSON);
                folder.setAccountName(accountName);

                // folder 500003 is left out of the result
                if (folder.getId() != 500003L) {
                    folders.add(folder);
                }
            }

            JSONArray messagesJSON = data.getJSONArray(9);
            final int messages_length = messagesJSON.length();

            List<MailMessage> msgList = new ArrayList<>();
            JsonArrayMessageParser parser = new JsonArrayMessageParser(accountName, AppSettings.getTextLengthLimit());
            for (int i = 0; i < messages_length; i++) {
                msgList.add(parser.parseMessage(messagesJSON.getJSONArray(i)));
            }

            result = new MailListResult(msgList, folders);

        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }

        Context context = getContext();
        LinkedHashMap<String, String> postDataMap = new LinkedHashMap<>();
        if (!(context instanceof AnalyticsCallContext)) {
            AnalyticsHolder.getLogger(context).logEvent("MailListRequest_Event", postDataMap);
        }

        return result;
    }

    // Example: count 20 from index 40 in folder 0 adds folder=0, count=20 and start_msg=40 between
    // the fixed force, sortby, mobile, noF and noMsg values.
    @Override
    protected Uri onPrepareUrl(Uri.Builder url) throws NetworkCommand.BadSessionException {
        return url.appendQueryParameter("force", String.valueOf(1))
                .appendQueryParameter("sortby", "D")
                .appendQueryParameter("folder", String.valueOf(getParams().mFolderId))
                .appendQueryParameter("count", String.valueOf(getParams().mCount))
                .appendQueryParameter("start_msg", String.valueOf(getParams().mStartMsgIndex))
                .appendQueryParameter("mobile", String.valueOf(1))
                .appendQueryParameter("noF", "N")
                .appendQueryParameter("noMsg", "N")
                .build();
    }

    public MailListRequestCommand(Context context, Params params) {
        super(context, params);
        // Reads the login eagerly, so params must carry a mailbox context with a profile.
        accountName = params.getMailboxContext().getProfile().getLogin();
    }

    protected MailListRequestCommand() {
        super((Context) null, null);
    }

    public static class MailListResult {
        private final List<MailMessage> messages;
        private final List<MailBoxFolder> folders;

        /**
         * Keeps the given lists by reference, so the folder list is the same object held in the
         * command's folders field.
         */
        public MailListResult(List<MailMessage> messages, List<MailBoxFolder> folders) {
            this.messages = messages;
            this.folders = folders;
        }

        public List<MailMessage> getMessages() {
            return messages;
        }

        public List<MailBoxFolder> getFolders() {
            return folders;
        }
    }
}
