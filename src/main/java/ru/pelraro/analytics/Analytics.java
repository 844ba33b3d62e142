package ru.pelraro.analytics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that reports an analytics event. The event itself is logged in the method body
 * through {@link AnalyticsHolder#getLogger(android.content.Context)}; the mark names the methods
 * that do so.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Analytics {
}
