package ru.pelraro.mailbox.cmd;

import java.util.List;

/**
 * The outcome of a filter update as the filter screens read it.
 */
public interface FilterUpdateResult {

    /**
     * Senders of the filter that other filters of the account already handle; null when the
     * check did not run.
     */
    List<String> getExistingFilters();

    String getUpdatedFilterId();

    Object getResult();
}
