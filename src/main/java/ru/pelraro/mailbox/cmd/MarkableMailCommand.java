package ru.pelraro.mailbox.cmd;

/**
 * Combines the flag and read marking contracts without adding any members.
 */
public interface MarkableMailCommand extends FlagMarkable, ReadMarkable {

}
