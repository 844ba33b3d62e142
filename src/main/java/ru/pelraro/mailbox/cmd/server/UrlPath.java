package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The path of a command's request, as {@link ApiPath} gives it; the segments may be given as
 * {@link #segments()} or {@link #pathSegments()}.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UrlPath {

    String[] segments() default {};

    String[] pathSegments() default {};
}
