/*
 * Reports whether changes exist and exposes the change sources to subscribe to.
 */
package ru.pelraro.mailbox.cmd.database;

import java.util.List;

public interface ChangeSourceProvider<T> {

    boolean hasChanges();

    List<ChangeSource<T>> getChangeSources();
}
