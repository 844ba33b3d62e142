package ru.pelraro.mailbox.cmd;

/**
 * A command whose result is the database response of its last step, an
 * {@link ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse}.
 */
public interface AsyncDbCommand {
}
