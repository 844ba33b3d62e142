package ru.pelraro.mailbox.cmd.server;

import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.AuthorizationAwareCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * A group of commands run for one mailbox context, which authorizes them. The status of each
 * command it runs becomes the group's result. When a command reports BAD_SESSION or NO_AUTH, the
 * group drops the session it had, runs the token command of the command's protocol and then the
 * failed command once more with the new token; if no token is had, the group ends with NO_AUTH,
 * which {@link #getAuthorizationStatus()} reports.
 */
@LogConfig(logLevel = Level.D, logTag = "AvatarChangeResult")
public class AvatarChangeResult extends CompositeCommand implements AuthorizationAwareCommand {

    private static final Log LOG = Log.getLog(AvatarChangeResult.class);

    protected final Context mContext;
    private final MailboxContext mMailboxContext;
    private final boolean mNotifyAuthFailure;

    private final Set<BaseCommand<?, ?>> mReauthorized = new HashSet<BaseCommand<?, ?>>();
    private BaseCommand<?, ?> mAuthCommand;
    private BaseCommand<?, ?> mWaitingCommand;
    private CommandStatus<?> mAuthorizationStatus;

    public AvatarChangeResult(Context context, @Nullable MailboxContext mailboxContext) {
        this(context, mailboxContext, false);
    }

    public AvatarChangeResult(Context context, @Nullable MailboxContext mailboxContext, boolean notifyAuthFailure) {
        super();
        mContext = context;
        mMailboxContext = mailboxContext;
        mNotifyAuthFailure = notifyAuthFailure;
    }

    public static AvatarChangeResult createRequest(Context context, MailboxContext mailboxContext) {
        return new AvatarChangeResult(context, mailboxContext);
    }

    public static AvatarChangeResult createRequest(Context context, MailboxContext mailboxContext, BaseCommand<?, ?> command) {
        AvatarChangeResult request = new AvatarChangeResult(context, mailboxContext);
        request.addCommand(command);
        return request;
    }

    public Context getContext() {
        return mContext;
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    /**
     * Whether the group's result is an OK status.
     */
    public boolean statusOK() {
        return NetworkCommand.statusOK(getResult());
    }

    /**
     * Whether a failed authorization should be shown to the user; groups hand it on to the
     * groups they make.
     */
    public boolean notifyAuthFailure() {
        return mNotifyAuthFailure;
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command == mAuthCommand) {
            onAuthCommandResult(result);
        } else if (result instanceof CommandStatus) {
            CommandStatus<?> status = (CommandStatus<?>) result;
            if (status instanceof CommandStatus.BAD_SESSION && canReauthorize(command, ((CommandStatus.BAD_SESSION<?>) status).getErrorInfo())) {
                startReauthorization(command);
                onBadSession((CommandStatus.BAD_SESSION<?>) status);
            } else if (status instanceof CommandStatus.NO_AUTH && canReauthorize(command, ((CommandStatus.NO_AUTH<?>) status).getErrorInfo())) {
                startReauthorization(command);
                setupAuthCmd(((CommandStatus.NO_AUTH<?>) status).getErrorInfo());
            } else {
                if (status instanceof CommandStatus.NO_AUTH || status instanceof CommandStatus.BAD_SESSION) {
                    mAuthorizationStatus = status;
                }
                onSetStatusFromExecutedCommand(status);
            }
        }
        return result;
    }

    private boolean canReauthorize(BaseCommand<?, ?> command, ServerErrorInfo info) {
        return info != null && !mReauthorized.contains(command) && !isCancelled();
    }

    private void startReauthorization(BaseCommand<?, ?> command) {
        mReauthorized.add(command);
        mWaitingCommand = command;
        if (command instanceof NetworkCommand) {
            NetworkCommand<?, ?> networkCommand = (NetworkCommand<?, ?>) command;
            String oldToken = networkCommand.getAuthToken();
            if (!TextUtils.isEmpty(oldToken)) {
                AccountManager.get(mContext).invalidateAuthToken("gmail.google.mail.app", oldToken);
            }
            networkCommand.setAuthToken(null);
        }
    }

    protected void onBadSession(CommandStatus.BAD_SESSION<?> result) {
        setupAuthCmd(result.getErrorInfo());
    }

    /**
     * Queues the token command of the failed protocol for the account of the error.
     */
    protected void setupAuthCmd(ServerErrorInfo authInfo) {
        BaseCommand<?, ?> authCommand = null;
        String login = authInfo.getAccountName();
        if (login == null && mMailboxContext != null) {
            MailboxProfile profile = mMailboxContext.getProfile();
            login = profile == null ? null : profile.getLogin();
        }
        CommandProtocol protocol = authInfo.getProtocol();
        if (login != null && protocol != null) {
            try {
                CommandProtocol.ApiInterface api = CommandProtocol.Attributes.providerClass(protocol).newInstance()
                        .createApiInterface(CommandProtocol.Attributes.apiName(protocol));
                authCommand = api.getApiFactory().createCommand(mContext, login);
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException e) {
                LOG.e("No auth command for " + CommandProtocol.Attributes.apiName(protocol), e);
            }
        }
        if (authCommand == null) {
            CommandStatus<?> noAuth = new CommandStatus.NO_AUTH<Void>(authInfo);
            mAuthorizationStatus = noAuth;
            mWaitingCommand = null;
            onSetStatusFromExecutedCommand(noAuth);
        } else {
            addAuthCommand(authCommand);
        }
    }

    /**
     * Runs the auth command next, then the command that waits for it.
     */
    protected void addAuthCommand(BaseCommand<?, ?> authCommand) {
        if (mWaitingCommand != null) {
            addCommandAtFront(mWaitingCommand);
        }
        mAuthCommand = authCommand;
        addCommandAtFront(authCommand);
    }

    private void onAuthCommandResult(Object result) {
        mAuthCommand = null;
        BaseCommand<?, ?> waiting = mWaitingCommand;
        mWaitingCommand = null;
        if (NetworkCommand.statusOK(result)) {
            Object token = ((CommandStatus<?>) result).getData();
            if (waiting instanceof NetworkCommand && token instanceof String) {
                ((NetworkCommand<?, ?>) waiting).setAuthToken((String) token);
            }
            return;
        }
        LOG.w("Authorization failed: " + result);
        CommandStatus<?> failure = result instanceof CommandStatus.NO_AUTH || result instanceof CommandStatus.AUTH_CANCELLED
                ? (CommandStatus<?>) result
                : new CommandStatus.NO_AUTH<Void>(waiting instanceof NetworkCommand ? ((NetworkCommand<?, ?>) waiting).getNoAuthInfo() : null);
        mAuthorizationStatus = failure;
        removeAllCommands();
        onSetStatusFromExecutedCommand(failure);
    }

    /**
     * Makes the status of an executed command the result of the group.
     */
    protected void onSetStatusFromExecutedCommand(CommandStatus<?> status) {
        setResult(status);
    }

    /**
     * The authorization failure of the group, if any, else its result.
     */
    @Override
    public CommandStatus<?> getAuthorizationStatus() {
        if (mAuthorizationStatus != null) {
            return mAuthorizationStatus;
        }
        Object result = getResult();
        return result instanceof CommandStatus ? (CommandStatus<?>) result : null;
    }
}
