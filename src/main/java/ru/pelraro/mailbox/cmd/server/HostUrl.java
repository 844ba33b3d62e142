package ru.pelraro.mailbox.cmd.server;

import android.support.annotation.StringRes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The host of a command's requests: the preference key suffix (see PreferenceHostProvider) and
 * the string resources of the default scheme and host.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HostUrl {
    String prefix();

    @StringRes int scheme();

    @StringRes int host();
}
