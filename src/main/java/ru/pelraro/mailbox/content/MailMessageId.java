package ru.pelraro.mailbox.content;

/**
 * Something that names one message by its server id.
 */
public interface MailMessageId {

    String getMailMessageId();
}
