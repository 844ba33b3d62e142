/*
 * Runtime annotation describing a command's endpoint: a name, string resource ids for scheme and
 * host, fallback strings, and flags for security, caching and default enablement. Resource ids
 * default to 0 and fallbacks to empty. @Inherited lets subclasses pick it up from an annotated
 * superclass.
 */
package ru.pelraro.mailbox.cmd.server;

import android.support.annotation.StringRes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandConfig {
    String name();
    @StringRes int schemeResId() default 0;
    @StringRes int hostResId() default 0;
    String fallbackScheme() default "";
    String fallbackHost() default "";
    boolean isSecure() default true;
    boolean isCacheable() default true;
    boolean isEnabledByDefault() default true;
}
