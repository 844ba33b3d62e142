package ru.pelraro.mailbox.content;

import java.util.List;

/**
 * Changes threads, as a folder shows them or by their server ids; each change can be undone.
 */
public interface ThreadManager {

    Editor<? extends Editor<?>> edit(String threadId, long folderId);

    Editor<? extends Editor<?>> edit(MailThreadRepresentation thread);

    Editor<? extends Editor<?>> edit(List<MailThreadRepresentation> threads);

    Editor<? extends Editor<?>> edit(List<String> threadIds, long folderId);

    Editor<? extends Editor<?>> edit(String[] threadIds);
}
