/*
 * Something whose Priority can be read and set.
 */
package ru.pelraro.util;

public interface Prioritized {
    void setPriority(Priority priority);
    Priority getPriority();

}
