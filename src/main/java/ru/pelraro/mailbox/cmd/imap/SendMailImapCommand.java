/*
 * Sends a composed mail as a chain of sub-commands and reports combined upload progress. The
 * constructor subscribes handlers that keep the login credentials, the loaded attachments and the
 * built MimeMessage, then enqueues the login group. Subclasses attach CommandProvider chains in
 * which each step's result enqueues the next command. Commands created by ObservedCommandProviders
 * report progress to this object, which offsets it by the bytes of finished steps and passes it to
 * its own observers. Providers read imapSettings and message when they create their commands, so
 * those fields come from handlers of earlier steps.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.fragments.settings.SentMsgImapSettingsActivity;
import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandDispatcher;
import ru.pelraro.mailbox.cmd.ProgressObservable;
import ru.pelraro.mailbox.cmd.ProgressObservableImpl;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.ProgressResultCommand;
import ru.pelraro.mailbox.cmd.ResultCommand;
import ru.pelraro.mailbox.cmd.attachments.AttachmentEvents;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Command that send mail using javamail API and upload it to server
 *
 * @see CheckAndAppendMessageGroup
 */
class SendMailImapCommand extends ResultCommand implements ProgressObserver, ProgressObservable,
        ProgressResultCommand {

    private final SendMailParameters parameters;
    private final MailboxContext mailboxContext;
    private final Context context;
    /**
     * Set only when the login group returns CommandStatus.OK; otherwise it stays null and is
     * passed as null to the build and send commands.
     */
    private ImapAccountCredentials imapSettings;
    /**
     * Only providers that are ObservedCommandProviders go here; their sizes add up to
     * attachmentsSize.
     */
    private final List<ObservedCommandProvider<?, ?, ?, ?>> subCommands;
    /**
     * Null until MessageResultHandler stores the built message; while null, the size providers
     * return estimates.
     */
    private MimeMessage message;
    private final ProgressObservable<AttachmentEvents.AttachmentProgress> observers;
    /**
     * Bytes of observed steps that have finished; each one adds its provider's getSize() when its
     * command completes.
     */
    private long accumulatedSize;
    /**
     * Expected total bytes over all observed providers, rebuilt by recalculateSize under this
     * object's lock.
     */
    private long attachmentsSize;

    /**
     * If finished steps total 3000 bytes and the current step reports 1000 uploaded, observers
     * receive 4000 with the same file name.
     */
    public void reportProgress(AttachmentEvents.AttachmentProgress event) {
        notifyProgress(new AttachmentEvents.AttachmentProgress(accumulatedSize + event.getBytesUploaded(), event.getFileName()));
    }

    @Override
    public void addObserver(ProgressObserver observer) {
        observers.addObserver(observer);
    }

    @Override
    public void removeObserver(ProgressObserver observer) {
        observers.removeObserver(observer);
    }

    @Override
    public List<ProgressObserver<AttachmentEvents.AttachmentProgress>> getObservers() {
        return observers.getObservers();
    }

    public void notifyProgress(AttachmentEvents.AttachmentProgress event) {
        observers.notifyObservers(event);
    }

    /**
     * Forwards the event unchanged, without the accumulated offset; anything other than
     * AttachmentProgress throws ClassCastException.
     */
    @Override
    public void notifyObservers(Object event) {
        notifyProgress((AttachmentEvents.AttachmentProgress) event);
    }

    /**
     * Called by sub-commands that have this object as observer, so their progress goes through
     * reportProgress and gets the offset of finished steps.
     */
    @Override
    public void updateProgress(Object event) {
        reportProgress((AttachmentEvents.AttachmentProgress) event);
    }

    /**
     * Returns the last total from recalculateSize, which is 0 until an observed provider is added.
     */
    @Override
    public synchronized long copyProcessors() {
        return attachmentsSize;
    }

    /**
     * Recomputed from scratch because a provider's getSize changes, for example once message is no
     * longer null.
     */
    private synchronized long recalculateSize() {
        attachmentsSize = 0L;
        for (ObservedCommandProvider<?, ?, ?, ?> provider : subCommands) {
            attachmentsSize += provider.getSize();
        }
        return attachmentsSize;
    }

    /**
     * Every provider is subscribed to results of c1, but only observed ones count toward the total
     * size. The returned ChainedCommand uses the class this provider creates, so the next provider
     * fires on that command's results.
     */
    protected synchronized <C1 extends BaseCommand<?, R1>, R1, C2 extends BaseCommand<?, R2>, R2>
    ChainedCommand<C2, R2> addCommandProvider(
            Class<? extends C1> c1, CommandProvider<C1, R1, C2, R2> f1) {
        if (f1 instanceof ObservedCommandProvider) {
            subCommands.add((ObservedCommandProvider<?, ?, ?, ?>) f1);
            recalculateSize();
        }
        final CommandDispatcher.Subscription subscription = super.subscribe(c1, f1);
        return new ChainedCommand<>(subscription, f1.getProviderClass());
    }


    /**
     * Uses AccountAuthAdapter as the account helper for the login group.
     */
    SendMailImapCommand(Context context, MailboxContext mailboxContext,
                        SendMailParameters parameters) {
        this(context, mailboxContext, parameters, new AccountAuthAdapter(context));
    }

    SendMailImapCommand(Context context, MailboxContext mailboxContext,
                        SendMailParameters parameters, ImapAccountHelper accountHelper) {
        subCommands = new ArrayList<>();
        observers = new ProgressObservableImpl<>();
        this.context = context;
        this.mailboxContext = mailboxContext;
        this.parameters = parameters;
        // The caller's progress listener is registered before any sub-command can report progress.
        if (parameters.getProgressListener() != null) {
            addObserver(parameters.getProgressListener());
        }
        // These handlers are subscribed before the login group is added. They fill imapSettings,
        // the editor's loaded attachments and message, which providers read later when they create
        // commands.
        subscribe(ImapLoginCommandGroup.class, new ImapSettingsResultHandler());
        subscribe(ImapLoadAttachmentsCommand.class, new AttachmentsResultHandler());
        subscribe(MimeMessageBuildCommand.class, new MessageResultHandler());
        addCommand(new ImapLoginCommandGroup(context, mailboxContext, accountHelper));
    }

    @NonNull
    protected EmptyIdResultHandler<BaseCommand<?, Object>, Object> createResultHandler() {
        return new EmptyIdResultHandler<>();
    }

    @NonNull
    protected EmptyIdResultHandler<ImapSendMessageCommand, CommandStatus<AppsFlyerParams>> createStatusResultHandler() {
        return new EmptyIdResultHandler<>();
    }

    /**
     * Size and flags go to FlaggedCommandProvider, which keeps its own copy of the flags array.
     */
    @NonNull
    protected SendMessageCommandProvider<ImapSendMessageCommand, CommandStatus<AppsFlyerParams>> createSendMessageProvider(long size, javax.mail.Flags.Flag... flags) {
        return new SendMessageCommandProvider<>(size, flags);
    }

    @NonNull
    protected LoadMessageCommandProvider<MimeMessageBuildCommand, CommandStatus<? extends MimeMessage>> createLoadMessageProvider(long size, javax.mail.Flags.Flag... flags) {
        return new LoadMessageCommandProvider<>(size, flags);
    }

    /**
     * The provider's commands are ImapSendMessageCommand instances, which send the built message.
     */
    @NonNull
    protected MessageSizeCommandProvider<MimeMessageBuildCommand, CommandStatus<? extends MimeMessage>> createMessageSizeProvider() {
        return new MessageSizeCommandProvider<>();
    }

    /**
     * The provider's commands are MimeMessageBuildCommand instances.
     */
    @NonNull
    protected MimeMessageCommandProvider<ImapLoadAttachmentsCommand, Object> createAttachmentsProvider() {
        return new MimeMessageCommandProvider<>();
    }

    @NonNull
    protected MimeMessageCommandProvider<ImapLoginCommandGroup, Object> createSettingsProvider() {
        return new MimeMessageCommandProvider<>();
    }

    /**
     * The provider's commands are ImapLoadAttachmentsCommand instances, and their expected size
     * counts toward progress.
     */
    @NonNull
    protected AttachmentsSendProvider<ImapLoginCommandGroup, Object> createSettingsSizeProvider() {
        return new AttachmentsSendProvider<>();
    }

    /**
     * The provider's commands are MarkAnsweredGroup instances for the sending-mode message id.
     */
    @NonNull
    protected ConverterCommandProvider<CheckAndAppendMessageGroup, Object> createValuesProvider() {
        return new ConverterCommandProvider<>();
    }

    @NonNull
    protected ConverterCommandProvider<ImapSendMessageCommand, CommandStatus<AppsFlyerParams>> createMessageValuesProvider() {
        return new ConverterCommandProvider<>();
    }

    /**
     * Reads the save-sent setting stored for the profile's login.
     */
    protected boolean needsSettingsCheck(Context context,
            MailboxContext mailboxContext) {
        return SentMsgImapSettingsActivity
                .getSaveSentEnabled(context, mailboxContext.getProfile().getLogin());
    }

    /**
     * Starts a chain on results of the login group; further steps are added through the returned
     * ChainedCommand.
     */
    protected <C extends BaseCommand<?, R>, R> ChainedCommand<C, R>
    addProvider(CommandProvider<ImapLoginCommandGroup, Object, C, R> provider) {
        return addCommandProvider(ImapLoginCommandGroup.class, provider);
    }

    /**
     * Remembers the command class created by the last provider, so each addProvider call
     * subscribes the next step to that class's results.
     */
    public class ChainedCommand<C extends BaseCommand<?, R>, R> implements CommandDispatcher.Subscription {

        private final CommandDispatcher.Subscription wrapped;
        private final Class<C> commandClass;

        public ChainedCommand(CommandDispatcher.Subscription wrapped, Class<C> clazz) {
            this.wrapped = wrapped;
            this.commandClass = clazz;
        }

        protected <C2 extends BaseCommand<?, R2>, R2> ChainedCommand<C2, R2>
        addProvider(CommandProvider<C,R,C2,R2> provider) {
            return addCommandProvider(commandClass, provider);
        }

        /**
         * Attaches a plain handler to the results of the last command class in the chain, without
         * creating a further step.
         */
        protected CommandDispatcher.Subscription addResultHandler(CommandDispatcher
                .ResultHandler<? super C, R> resultHandler) {
            return subscribe(commandClass, resultHandler);
        }
    }

    /**
     * Keeps the built message and reports progress with the recalculated total size
     */
    protected class MessageResultHandler<T extends MimeMessage> extends StatusResultHandler<T> {
        @Override
        protected void onSuccess(CommandDispatcher.ChainControl chainControl, T result) {
            message = result;
            notifyProgress(new AttachmentEvents.AttachmentProgress(accumulatedSize,
                    null, recalculateSize()));
        }
    }

    protected class ImapSettingsResultHandler implements CommandDispatcher
            .ResultHandler<ImapLoginCommandGroup, Object> {
        @Override
        public void onResult(CommandDispatcher.ChainControl chainControl,
                             ImapLoginCommandGroup c, Object result) {
            // Any non-OK login result leaves imapSettings as it was.
            if (result instanceof CommandStatus.OK) {
                @SuppressWarnings("unchecked")
                CommandStatus.OK<ImapAccountCredentials> imap = (CommandStatus.OK<ImapAccountCredentials>) result;
                imapSettings = imap.getData();
            }
        }
    }

    protected class AttachmentsResultHandler
            extends OkResultHandler {
        @Override
        protected void onOk(CommandStatus.OK ok) {
            AttachmentsEditor editor = parameters.getAttachmentsEditor();
            editor.setAddedAttachments(new ArrayList());
            editor.replaceInitialEntries(new ArrayList());
            editor.setLoadedAttachments((List) ok.getData());
        }
    }

    /**
     * A result handler for C1 that creates the next command C2 when C1 finishes; providerClass is
     * the class the chain continues from.
     */
    public abstract class CommandProvider<C1 extends BaseCommand<?, R1>, R1, C2 extends BaseCommand<?, R2>, R2>
            implements CommandDispatcher.ResultHandler<C1, R1> {

        private final Class<C2> providerClass;

        protected CommandProvider(Class<C2> providerClass) {
            this.providerClass = providerClass;
        }

        @Override
        public void onResult(CommandDispatcher.ChainControl chainControl, C1 command, R1 result) {
            final C2 newCommand = createProvider();
            chainControl.enqueue(newCommand);
        }

        protected abstract C2 createProvider();

        protected Class<C2> getProviderClass() {
            return providerClass;
        }
    }

    public abstract class ObservedCommandProvider<C1 extends BaseCommand<?, R1>, R1,
            C2 extends BaseCommand<?, R2> & ProgressObservable<AttachmentEvents.AttachmentProgress>, R2>
            extends CommandProvider<C1, R1, C2, R2> {

        protected ObservedCommandProvider(
                Class<C2> providerClass) {
            super(providerClass);
        }

        @Override
        public void onResult(final CommandDispatcher.ChainControl chainControl,
                             final C1 command, final R1 result) {
            // The observer is attached before submit so the new command's first progress events
            // already reach this object.
            final C2 newCommand = createProvider();
            newCommand.addObserver(SendMailImapCommand.this);
            // On completion the observer is detached and getSize(), evaluated at that moment, is
            // added to accumulatedSize, so later steps report on top of it.
            CommandDispatcher.ResultHandler<C2, R2> removeObserverHandler = new CommandDispatcher.ResultHandler<C2, R2>() {
                @Override
                public void onResult(CommandDispatcher.ChainControl chainControl, C2 c, R2 result) {
                    c.removeObserver(SendMailImapCommand.this);
                    accumulatedSize += getSize();
                }
            };
            chainControl.submit(newCommand, removeObserverHandler);
        }

        /**
         * Expected bytes for the step; the sum of all of them is attachmentsSize.
         */
        public abstract long getSize();
    }

    protected class MimeMessageCommandProvider<C extends BaseCommand<?, R>, R> extends CommandProvider {

        @Override
        protected MimeMessageBuildCommand createProvider() {
            return createCommand();
        }

        protected MimeMessageCommandProvider() {
            super(MimeMessageBuildCommand.class);
        }

        protected MimeMessageBuildCommand createCommand() {
            // imapSettings is read when the command is created, so a failed login passes null
            // here.
            return new MimeMessageBuildCommand(imapSettings, parameters, context);
        }
    }

    protected class ConverterCommandProvider<C extends BaseCommand<?, R>, R> extends CommandProvider {

        @Override
        protected MarkAnsweredGroup createProvider() {
            return createCommand();
        }

        protected ConverterCommandProvider() {
            super(MarkAnsweredGroup.class);
        }

        protected MarkAnsweredGroup createCommand() {
            // The sending-mode message id is parsed into a FolderAccountKey that names the message
            // to mark.
            FolderAccountKey messageId = new ImapValuesConverter().parseMessageId(parameters.getSendingModeMessageId());
            return new MarkAnsweredGroup(context, mailboxContext, messageId);
        }
    }

    protected class AttachmentsSendProvider<C extends BaseCommand<?, R>, R> extends ObservedCommandProvider {
        @Override
        protected ImapLoadAttachmentsCommand createProvider() {
            return createCommand();
        }

        protected AttachmentsSendProvider() {
            super(ImapLoadAttachmentsCommand.class);
        }

        protected ImapLoadAttachmentsCommand createCommand() {
            // Both the newly added attachments and the kept initial entries are handed to the load
            // command.
            List attachments = new ArrayList<>();
            AttachmentsEditor editor = parameters.getAttachmentsEditor();
            attachments.addAll(editor.getAddedAttachments());
            attachments.addAll(editor.getRetainedInitialEntries());
            final String id = parameters.getSendingModeMessageId();
            return new ImapLoadAttachmentsCommand(context, mailboxContext, attachments, id);
        }

        @Override
        public long getSize() {
            AttachmentsEditor editor = parameters.getAttachmentsEditor();
            return editor.totalSize(editor.getAddedAttachments());
        }
    }

    protected class MessageSizeCommandProvider<C extends BaseCommand<?, R>, R> extends ObservedCommandProvider {
        @Override
        protected ImapSendMessageCommand createProvider() {
            return createCommand();
        }

        protected MessageSizeCommandProvider() {
            super(ImapSendMessageCommand.class);
        }

        protected ImapSendMessageCommand createCommand() {
            // message and imapSettings are read when the command is created, after the build step
            // has stored the message.
            return new ImapSendMessageCommand(message, imapSettings);
        }

        @Override
        public long getSize() {
            // Example: with one loaded attachment of 10000 bytes and one added attachment of 5000
            // bytes, the estimate is 2 * 4096 + 15000 = 23192.
            if (message == null) {
                AttachmentsEditor editor = parameters.getAttachmentsEditor();
                // estimate: attachment sizes plus 4096 per attachment
                return (editor.getLoadedAttachments().size() + editor.getAddedAttachments().size()) * 4096
                        + editor.totalSize(editor.getLoadedAttachments()) + editor.totalSize(editor.getAddedAttachments());
            } else {
                try {
                    return message.getSize();
                } catch (MessagingException e) {
                    // A MessagingException from getSize makes this step count as 0 bytes.
                    return 0;
                }
            }
        }
    }

    /**
     * Holds a fixed size and flags for commands that append the message to a folder. getSize
     * follows the same rules as the message-size step but adds no per-attachment overhead, while
     * getSize2 returns the size given to the constructor.
     */
    public abstract class FlaggedCommandProvider<C extends BaseCommand<?, R>, R, C2 extends AppendMessageToFolderGroup> extends ObservedCommandProvider<C, R, C2, Object> {

        private final Flags.Flag[] flags;
        private final String messageId;
        private final long size;

        public FlaggedCommandProvider(Class<C2> providerClass, Flags.Flag[] flags, long size) {
            super(providerClass);
            // The flags are copied so later changes to the caller's array do not affect this
            // provider.
            this.flags = Arrays.copyOf(flags, flags.length);
            this.size = size;
            messageId = null;
        }

        @Override
        public long getSize() {
            if(message == null) {
                AttachmentsEditor editor = parameters.getAttachmentsEditor();
                return editor.totalSize(editor.getLoadedAttachments()) + editor.totalSize(editor.getAddedAttachments());
            } else {
                try {
                    return message.getSize();
                } catch (MessagingException e) {
                    return 0;
                }
            }
        }

        protected long getSize2() {
            return size;
        }

        public String getMessageId() {
            return messageId;
        }

        /**
         * A fresh copy is returned on each call, so commands cannot alter the stored flags.
         */
        protected Flags.Flag[] getFlags() {
            return Arrays.copyOf(flags, flags.length);
        }

    }

    protected class SendMessageCommandProvider<C extends BaseCommand<?, R>,
            R> extends FlaggedCommandProvider {

        @Override
        protected CheckAndAppendMessageGroup createProvider() {
            return createCommand();
        }

        public SendMessageCommandProvider(long size, Flags.Flag... flags) {
            super(CheckAndAppendMessageGroup.class, flags, size);
        }

        protected CheckAndAppendMessageGroup createCommand() {
            // The command gets the constructor size from getSize2, not the progress size from
            // getSize.
            return new CheckAndAppendMessageGroup(context, mailboxContext, getSize2(), message, getFlags());
        }

    }

    protected class LoadMessageCommandProvider<C extends BaseCommand<?, R>, R>
            extends FlaggedCommandProvider {

        @Override
        protected AppendMessageToFolderGroup createProvider() {
            return createCommand();
        }

        public LoadMessageCommandProvider(long size, Flags.Flag... flags) {
            super(AppendMessageToFolderGroup.class, flags, size);
        }

        protected AppendMessageToFolderGroup createCommand() {
            final String messageId = getMessageId();
            // A null message id selects the constructor that takes the stored size; a non-null id
            // selects the constructor that takes the id.
            if (messageId == null) {
                return new AppendMessageToFolderGroup(context, mailboxContext, getSize2(), message, getFlags());
            } else {
                return new AppendMessageToFolderGroup(context, mailboxContext, messageId, message, getFlags());
            }
        }
    }

    /**
     * Calls onSuccess only for CommandStatus.OK results; other results are ignored.
     */
    private abstract class StatusResultHandler<S> implements CommandDispatcher.ResultHandler<BaseCommand<?, CommandStatus<S>>, CommandStatus<S>> {

        @Override
        public void onResult(CommandDispatcher.ChainControl chainControl, BaseCommand<?,
				CommandStatus<S>> c, CommandStatus<S> result) {
            if (result instanceof CommandStatus.OK) {
                onSuccess(chainControl, result.getData());
            }
        }

        protected abstract void onSuccess(CommandDispatcher.ChainControl chainControl, S result);
    }

    /**
     * When the sending-mode id is null or empty, the whole command finishes with an OK status.
     * Otherwise the message with that id is queued for deletion and no result is set here.
     */
    protected class EmptyIdResultHandler<C extends BaseCommand<?, ? extends R>, R> implements CommandDispatcher.ResultHandler<C, R> {

        @Override
        public void onResult(CommandDispatcher.ChainControl chainControl,
                             BaseCommand c2, Object result) {
            final String id = parameters.getSendingModeMessageId();
            if (TextUtils.isEmpty(id)) {
                setResult(new CommandStatus.OK<>());
            } else {
                chainControl.enqueue(new DeleteMessagesGroup(context, mailboxContext, new String[]{id}));
            }
        }
    }

    /**
     * onResult is final so subclasses only get OK statuses; other results are dropped.
     */
    private abstract class OkResultHandler implements CommandDispatcher.ResultHandler<ImapCommandGroup, Object> {


        @Override
        public final void onResult(CommandDispatcher.ChainControl chainControl, ImapCommandGroup c,
                                   Object result) {
            if (result instanceof CommandStatus.OK) {
                onOk((CommandStatus.OK) result);
            }
        }

        protected abstract void onOk(CommandStatus.OK ok);
    }
}
