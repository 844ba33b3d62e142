package ru.pelraro.mailbox.content;

/**
 * Changes messages by their server ids: mark, move, delete, spam; each change can be undone.
 */
public interface MailManager {

    Editor<? extends Editor<?>> edit(String[] ids);

    Editor<? extends Editor<?>> edit(String id);
}
