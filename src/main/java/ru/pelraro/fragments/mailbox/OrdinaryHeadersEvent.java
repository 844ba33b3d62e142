/*
 * Shared base for events that load the mail headers of one container, whose id is fixed at
 * construction. When an async command completes, updateOnAsyncComplete first delivers the
 * container's count. Then, only if the command's status shows fresh content, it reads up to a
 * limit of headers from the cache and hands them to the listener and its adapter before marking
 * the event complete. Cache reads skip the authorized and PIN access checks. When folder access is
 * denied, the receiver's list is cleared only if that folder is the one currently open.
 */
package ru.pelraro.fragments.mailbox;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.BatchCommand;
import ru.pelraro.mailbox.cmd.ContentLoadCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.SyncRequestCommand;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ThreadsLoader")
public abstract class OrdinaryHeadersEvent<T extends MailItem<?>, ID extends Serializable, V extends HeadersEvent.AdapterProvider<T>>
        extends HeadersEvent<T, ID, V> {

    protected static final int ABSENT_CONTAINER = -1;
    private static final long serialVersionUID = -8199591804066656994L;
    private final ID mContainerId;

    protected OrdinaryHeadersEvent(ReceiverFragment<V> receiver, EntityManagerFactory<T, ID> factory, ID containerId) {
        super(receiver, factory);
        mContainerId = containerId;
    }

    public ID getContainerId() {
        return mContainerId;
    }

    @Override
    public void onFolderAccessDenied(AccessCallBack accessCallBack, MailBoxFolder folder) {
        super.onFolderAccessDenied(accessCallBack, folder);
        V receiver = getReceiver();
        CommonDataManager dataManager = getDataManager();
        if (receiver != null && dataManager != null && dataManager.getCurrentFolderId() == folder.getId()) {
            receiver.getAdapter4().clearItems();
        }
    }

    /**
     * An AccessibilityException from either read ends the update quietly. The count may already
     * have been delivered while the headers, adapter update and onEventComplete are skipped.
     */
    protected void updateOnAsyncComplete(BaseCommand<?, ?> command, UpdateHeadersEvent.HeadersLoadListener<T> listener, int limit) {
        try {
            listener.onCountLoaded(getCurrentContainerCounter());
            if (needUpdate(command)) {
                List<T> headers = getMailHeaders(limit);
                listener.onHeadersLoaded(headers);
                listener.getAdapter4().setItems(headers);
                onEventComplete();
            }
        } catch (AccessibilityException e) {
            // Do nothing
        }
    }

    /**
     * Reads from the local cache only, with no server request, capped at limit items.
     */
    protected List<T> getMailHeaders(int limit) throws AccessibilityException {
        return getFactory().create(getDataManager())
                .getFromCache(getContainerId())
                .withoutAuthorizedAccessCheck()
                .withoutPinAccessCheck()
                .limit(limit)
                .load();
    }

    protected int getCurrentContainerCounter() throws AccessibilityException {
        return getFactory().create(getDataManager()).refresh(getContainerId()).withoutAuthorizedAccessCheck().withoutPinAccessCheck().countOf();
    }

    /**
     * True only for a command that is not cancelled and whose status is OK but not NOT_MODIFIED. A
     * null status from findStatus fails the instanceof test, so the result is false.
     */
    protected boolean needUpdate(BaseCommand command) {
        CommandStatus<?> status = findStatus(command);
        return !command.isCancelled() && status instanceof CommandStatus.OK && !(status instanceof CommandStatus.NOT_MODIFIED);
    }

    /**
     * For a batch, returns the status of the first result whose key is, or wraps, a
     * ContentLoadCommand, or null when there is no such entry. Any other command gives its own
     * result.
     */
    private CommandStatus<?> findStatus(BaseCommand command) {
        if (command instanceof BatchCommand) {
            Map<?, ?> results = ((BatchCommand) command).getResults();
            for (Map.Entry<?, ?> entry : results.entrySet()) {
                Object key = entry.getKey();
                // a sync request wraps the command that actually loaded the content
                if (key instanceof SyncRequestCommand) {
                    key = ((SyncRequestCommand) key).getCommand();
                }
                if (key instanceof ContentLoadCommand) {
                    return (CommandStatus<?>) entry.getValue();
                }
            }
            return null;
        } else {
            return (CommandStatus<?>) command.getResult();
        }
    }
}
