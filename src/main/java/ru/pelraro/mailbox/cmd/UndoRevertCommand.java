package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mailbox.cmd.database.TableQueryRegistry;
import ru.pelraro.mailbox.cmd.database.UndoDbCmd;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The undo of one editor change. The change's command returns the rows it overwrote as a
 * {@link TableQueryRegistry}; {@link #revert} keeps them and opens the undo, and {@link #undo}
 * writes them back to the table of the given entity type through {@link UndoDbCmd}.
 */
@LogConfig(logLevel = Level.D, logTag = "UndoRevertCommand")
public class UndoRevertCommand<T> extends CompositeCommand implements Undoable {

    private static final Log LOG = Log.getLog(UndoRevertCommand.class);

    private final Context mContext;
    private final Class<T> mEntityType;
    private final List<UndoListener> mListeners = new CopyOnWriteArrayList<UndoListener>();
    private TableQueryRegistry mRegistry;
    private boolean mFinished;

    public UndoRevertCommand(Context context, Class<T> entityType) {
        mContext = context.getApplicationContext();
        mEntityType = entityType;
    }

    @Override
    public void addListener(UndoListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(UndoListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Keeps the overwritten rows of the finished change and tells the listeners that it can be
     * undone.
     */
    public void revert(TableQueryRegistry registry) {
        synchronized (this) {
            if (mFinished) {
                return;
            }
            mRegistry = registry;
        }
        for (UndoListener listener : mListeners) {
            listener.onUndoAvailable(this, null);
        }
    }

    @Override
    public void undo() {
        TableQueryRegistry registry;
        synchronized (this) {
            registry = mRegistry;
            if (mFinished || registry == null) {
                LOG.d("Nothing to undo");
                return;
            }
        }
        addCommand(new UndoDbCmd<T, Object>(mContext, mEntityType, registry));
        RequestArbitor.from(mContext).execute4(this);
        finish();
    }

    /**
     * Closes the undo; a change that was not undone stays.
     */
    @Override
    public void cancel() {
        finish();
    }

    private void finish() {
        synchronized (this) {
            if (mFinished) {
                return;
            }
            mFinished = true;
        }
        for (UndoListener listener : mListeners) {
            listener.onFinished();
        }
    }
}
