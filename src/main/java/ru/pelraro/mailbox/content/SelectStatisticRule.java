package ru.pelraro.mailbox.content;

import java.io.Serializable;
import java.util.Collection;

/**
 * Picks from a source the items that one ad event reports (the statistic URLs to call).
 */
public interface SelectStatisticRule<R, S> extends Serializable {

    Collection<R> apply(S source);
}
