package ru.pelraro.mailbox.content.cache;

import java.util.Map;

/**
 * A query on indexed fields: each group maps a field to the selector put on it. An item is
 * selected when it meets every AND and no AND NOT selector, and, when there are OR (or OR NOT)
 * selectors, at least one of them; offset and limit cut the ordered result.
 */
public interface Query<F> {

    Map<F, IndexSelector<?>> getAndParams();

    Map<F, IndexSelector<?>> getAndNotParams();

    Map<F, IndexSelector<?>> getOrParams();

    Map<F, IndexSelector<?>> getOrNotParams();

    int getOffset();

    /**
     * A limit of 0 or less means no limit.
     */
    int getLimit();
}
