package ru.pelraro.mailbox.cmd;

/**
 * A command that reports progress up to a known total, such as the bytes of a message and its
 * attachments to send.
 */
public interface ProgressResultCommand {

    /**
     * The total in bytes that the reported progress runs up to.
     */
    long copyProcessors();
}
