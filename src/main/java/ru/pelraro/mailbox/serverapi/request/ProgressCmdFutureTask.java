/*
 * Future task for commands that report progress; RequestArbitor uses addProgressObservers to hang
 * a duplicate submitter's observers on the command already running. The cast requires the command
 * to implement ProgressObservable, which submit checks before creating this class.
 */
package ru.pelraro.mailbox.serverapi.request;

import java.util.List;
import java.util.concurrent.Callable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.ProgressObservable;
import ru.pelraro.mailbox.cmd.ProgressObserver;

class ProgressCmdFutureTask<T> extends ControllableFutureTask<T> {
    public ProgressCmdFutureTask(Callable<T> callable, BaseCommand<?, T> command, RequestArbitor.CacheController controller
            , RequestArbitor.CompletionListener api) {
        super(callable, command, controller, api);
    }

    void addProgressObservers(List<ProgressObserver<?>> observers) {
        for (ProgressObserver<?> observer : observers) {
            ((ProgressObservable) getCommand()).addObserver(observer);
        }
    }
}
