/*
 * Runnable that is also Prioritized and Ranked against other PriorityRunnable instances.
 */
package ru.pelraro.util;

public interface PriorityRunnable extends Runnable, Prioritized, Ranked<PriorityRunnable> {

}
