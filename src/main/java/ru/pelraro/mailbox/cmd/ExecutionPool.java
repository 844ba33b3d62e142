package ru.pelraro.mailbox.cmd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the executor pool a command runs on when it is submitted to the RequestArbitor. The value
 * is the name of a {@link ru.pelraro.mailbox.serverapi.request.Pool} constant; an unknown name or a
 * command without the annotation runs on the "Default" pool. Subclasses inherit the pool of
 * their annotated base, such as the DATABASE pool of AbstractDaoCommand.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExecutionPool {
    String pool();
}
