package ru.pelraro.analytics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that logs a step of a timed use case ({@link AnalyticsLogger#logUseCase}).
 * {@link Stage} tells where a step stands in its use case.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface UseCaseAnalytics {

    /**
     * START opens a use case, CONTINUE adds a step to an open one, FINISH closes it and reports the
     * durations (see {@link UseCaseAnalyticsLogger}).
     */
    enum Stage {
        START,
        CONTINUE,
        FINISH
    }
}
