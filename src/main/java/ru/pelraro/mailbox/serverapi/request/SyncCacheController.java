/*
 * Cache controller that keeps content loads from overlapping push inserts and delay tasks. It
 * records each running ContentLoadCommand; when an InsertPushCommand starts, it saves copies of
 * those loads and cancels them, and when that insert finishes it resubmits the copies through the
 * arbiter. A starting DelayTask cancels the previous delay task and all pending loads without
 * saving them. One lock guards all state, and it must be reentrant because resubmitting from
 * onCommandFinished can reach onCommandStarted on this instance in the same thread.
 */
package ru.pelraro.mailbox.serverapi.request;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.ContentLoadCommand;
import ru.pelraro.mailbox.cmd.DelayTask;
import ru.pelraro.mailbox.cmd.database.InsertPushCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SyncCacheController", logLevel = Level.D)
public class SyncCacheController extends RequestArbitor.DefaultCacheController {
    private final Lock lock = new ReentrantLock();
    /**
     * Content loads that have started but not finished; onCommandFinished removes each one as it
     * ends.
     */
    private final Set<BaseCommand<?, ?>> pendingContentLoads = new HashSet<>();
    /**
     * Filled only when an InsertPushCommand starts and kept until the next one starts, so each
     * insert's finish resubmits the loads saved at the latest insert start.
     */
    private final Set<ContentLoadCommand> savedContentLoads = new HashSet<>();
    /**
     * The latest DelayTask that has started and not yet finished; onCommandFinished compares
     * against it by identity.
     */
    private BaseCommand<?,?> delayCommand;

    @Override
    public void onCommandStarted(BaseCommand<?, ?> command) {
        try {
            lock.lock();
            if(command instanceof InsertPushCommand) {
                saveContentLoads();
                cancelContentLoads();
            } else if(command instanceof ContentLoadCommand) {
                pendingContentLoads.add(command);
            } else if(command instanceof DelayTask){
                if(delayCommand != null) {
                    delayCommand.cancel();
                }
                delayCommand = command;
                cancelContentLoads();
            }

        } finally {
            lock.unlock();
        }
    }

    private void saveContentLoads() {
        savedContentLoads.clear();
        for (BaseCommand<?, ?> contentLoadCommand : pendingContentLoads) {
            // Copies are stored because the originals are cancelled right after this.
            savedContentLoads.add((ContentLoadCommand) ((ContentLoadCommand) (contentLoadCommand)).copy());
        }
    }

    private void cancelContentLoads() {
        if(!pendingContentLoads.isEmpty()) {
            for (BaseCommand<?, ?> contentLoadCommand : pendingContentLoads) {
                contentLoadCommand.cancel();
            }
            pendingContentLoads.clear();
        }
    }

    private void restoreContentLoads(RequestArbitor.CompletionListener listener) {
        for (ContentLoadCommand command : savedContentLoads) {
            listener.resubmit(command);
        }
    }

    @Override
    public void onCommandFinished(BaseCommand<?, ?> command
            , RequestArbitor.CompletionListener listener) {
        try {
            lock.lock();
            pendingContentLoads.remove(command);
            // Reference comparison, so only the exact stored instance clears the slot.
            if(delayCommand == command) {
                delayCommand = null;
            }
            if(command instanceof InsertPushCommand) {
                // Resubmitting before super means the restored loads are submitted before this
                // insert's future is removed from the arbiter's map.
                restoreContentLoads(listener);
            }
            super.onCommandFinished(command, listener);
        } finally {
            lock.unlock();
        }
    }

}
