package ru.pelraro.mailbox.cmd;

/**
 * Supplies the ids that a command operates on.
 */
public interface IdsProvider {

    String[] getIds();
}
