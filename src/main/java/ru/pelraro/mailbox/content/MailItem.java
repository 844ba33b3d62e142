/*
 * Read-only view of one mail entry with its sender, recipients, subject, snippet, date, folder id,
 * priority, reply and forward flags and attachment presence, plus identifier and column contracts
 * inherited from the extended interfaces.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.Date;

import ru.pelraro.mailbox.cmd.MarkableMailCommand;

public interface MailItem<ID extends Comparable<ID>> extends BaseColumns, Serializable, MarkableMailCommand, Identifier<ID>, MailMessageId, RawId<Integer> {
    String getFrom();
    String getTo();
    boolean isReplied();
    boolean isForwarded();
    MailPriority getPriority();
    long getFolderId();
    String getSubject();
    String getSnippet();
    Date getDate();
    boolean hasAttach();
    ParsedAddress getParsedFrom();
    ParsedAddress getParsedTo();
}
