/*
 * Gets one message's content, first from the local store and otherwise from the server, and stores
 * what the server returns. The constructor queues a local select, and each finished child goes
 * through onExecuteCommand, which dispatches on its type to a handler that queues the next step.
 * That step is a server load when nothing is stored, an insert after a successful load, a single
 * retry on a missing body, or removal of the push and message when the server reports no message.
 * Each handler ends by logging a use-case event unless the context is a NullContextWrapper.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Arrays;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.mailapp.analytics.MailViewUseCase;
import ru.pelraro.mailbox.cmd.database.DeleteMessageCommand;
import ru.pelraro.mailbox.cmd.database.DeletePushCmd;
import ru.pelraro.mailbox.cmd.database.InsertMailContentCommand;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "GetMailMessageCmd")
public class GetMailMessageCmd extends AvatarChangeResult {

    private final String messageId;
    private final String login;
    private final boolean fetchBody;
    /**
     * Number of server retries made after a NO_BODY reply; handleRequestResult allows at most one.
     */
    private int retryCount = 0;
    private final RequestInitiator requestInitiator;
    /**
     * Content from the last successful server load, kept so the select queued after the insert can
     * be given it.
     */
    private MailMessageContent content;
    /**
     * The server load currently in flight; it is replaced on retry, so only the latest load's
     * result reaches handleRequestResult.
     */
    private BaseCommand<?, ?> contentCommand;

    public GetMailMessageCmd(Context context, MailboxContext mailboxContext, GetMailMessageParams params, RequestInitiator requestInitiator) {
        super(context, mailboxContext);
        this.messageId = params.getMessageId();
        this.login = params.getLogin2();
        this.fetchBody = params.getFlag();
        this.requestInitiator = requestInitiator;
        addCommand(new SelectMailContent(mContext, new SelectMailContent.Params(messageId, params.getLogin2(), params.getContentTypes())));
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        // Any child returning null ends the command with ERROR before its type is checked.
        if (result == null) {
            setResult(new CommandStatus.ERROR<Object>());
        } else if (command instanceof SelectMailContent) {
            handleContentResponse((AsyncDbHandler.CommonResponse<MailMessageContent, Integer>) result);
        } else if (command == contentCommand) {
            handleRequestResult(command, result);
        } else if (command instanceof InsertMailContentCommand) {
            handleInsertResponse((AsyncDbHandler.CommonResponse<MailMessage, String>) result);
        }
        return result;
    }

    @UseCaseAnalytics
    private void handleContentResponse(AsyncDbHandler.CommonResponse<MailMessageContent, Integer> response) {
        MailMessageContent content = response.getItem();
        if (content != null) {
            onSetStatusFromExecutedCommand(new CommandStatus.OK<MailMessageContent>(content));
        } else if (!response.isFailed() && response.getCount() == 0) {
            requestContentFromServer();
        }
        Context context = getContext();
        String messageIdValue = String.valueOf(getMessageId());
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logUseCase(MailViewUseCase.SELECTMAILCONTENT_COMPLETED, messageIdValue);
        }
    }

    private void requestContentFromServer() {
        contentCommand = getMailboxContext()
                .getTransport()
                .createLoadMessageContentCommand(mContext, getMailboxContext(), messageId, fetchBody, requestInitiator);
        addCommand(contentCommand);
    }

    @UseCaseAnalytics
    private <T> void handleRequestResult(BaseCommand<?, T> command, T result) {
        if (CommandStatusHelper.statusOK(result)) {
            handleContentLoaded((CommandStatus.OK<MailMessageContent>) result);
        } else if ((result instanceof MailCommandStatus.NO_BODY) && retryCount < 1) {
            retryRequest();
        } else if (command.getResult() instanceof MailCommandStatus.NO_MSG) {
            deleteNoMessage(command);
        } else {
            setResult(new CommandStatus.ERROR<Object>());
        }
        Context context = getContext();
        String messageIdValue = String.valueOf(getMessageId());
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logUseCase(MailViewUseCase.MAILMESSAGEREQUESTCOMMAND_COMPLETED, messageIdValue);
        }
    }

    @UseCaseAnalytics
    private void handleInsertResponse(AsyncDbHandler.CommonResponse<MailMessage, String> response) {
        if (response.isFailed()) {
            setResult(new CommandStatus.ERROR<Object>());
        } else {
            // After a successful insert the content is selected again with the loaded content
            // attached, and the command reports OK; a failed insert reports ERROR.
            addCommand(new SelectMailContent(mContext, new SelectMailContent.Params(messageId, getLogin()), content));
            setResult(new CommandStatus.OK<Object>());
        }
        Context context = getContext();
        String messageIdValue = String.valueOf(getMessageId());
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logUseCase(MailViewUseCase.INSERTMAILCONTENTCOMMAND_COMPLETED, messageIdValue);
        }
    }

    private void handleContentLoaded(CommandStatus.OK<MailMessageContent> result) {
        content = result.getData();
        // The loaded content becomes the status right away, before the insert queued below has
        // run.
        onSetStatusFromExecutedCommand(result);
        addCommand(new InsertMailContentCommand(mContext, new InsertMailContentCommand.MailContentParams(result.getData())));
    }

    private void retryRequest() {
        retryCount++;
        requestContentFromServer();
    }

    private <T> void deleteNoMessage(BaseCommand<?, T> command) {
        // The NO_MSG data carries the value and tag that both deletions are built from; the push
        // removal is queued before the message removal.
        AccountIdParams params = (AccountIdParams) ((MailCommandStatus.NO_MSG) command.getResult()).getData();
        addCommand(new DeletePushCmd(mContext, new DeletePushCmd.Params((String) params.getValue(), params.getTag())));
        addCommand(new DeleteMessageCommand(mContext, new AccountIdParams<>(params.getValue(), params.getTag())));
    }

    String getMessageId() {
        return messageId;
    }

    /**
     * The account the message belongs to, as the params name it.
     */
    String getLogin() {
        return login;
    }

    /**
     * Input bundle: the message id, the account, the fetch-body flag passed on to the server load,
     * and the content types for the first local select.
     */
    public static class GetMailMessageParams {
        private final boolean flag;
        private final String messageId;
        private final String login;
        private final SelectMailContent.ContentType[] contentTypes;

        public GetMailMessageParams(String messageId, String login, boolean fetchBody, SelectMailContent.ContentType... contentTypes) {
            this.flag = fetchBody;
            this.messageId = messageId;
            this.login = login;
            this.contentTypes = contentTypes;
        }

        public boolean getFlag() {
            return flag;
        }

        public String getLogin2() {
            return login;
        }

        public String getMessageId() {
            return messageId;
        }

        public SelectMailContent.ContentType[] getContentTypes() {
            // Returns a copy so callers cannot change the stored array; a null array from an
            // explicit null varargs argument makes this throw NullPointerException.
            return Arrays.copyOf(contentTypes, contentTypes.length);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GetMailMessageParams that = (GetMailMessageParams) o;

            if (flag != that.flag) return false;
            if (login != null ? !login.equals(that.login) : that.login != null) return false;
            if (messageId != null ? !messageId.equals(that.messageId) : that.messageId != null)
                return false;
            // Content types compare element by element, matching Arrays.hashCode below, so equal
            // params hash alike.
            return Arrays.equals(contentTypes, that.contentTypes);
        }

        @Override
        public int hashCode() {
            // A 31-based hash over the same four fields that equals compares.
            int result = (flag ? 1 : 0);
            result = 31 * result + (login != null ? login.hashCode() : 0);
            result = 31 * result + (messageId != null ? messageId.hashCode() : 0);
            result = 31 * result + Arrays.hashCode(contentTypes);
            return result;
        }
    }
}
