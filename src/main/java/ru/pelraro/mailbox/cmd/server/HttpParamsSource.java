package ru.pelraro.mailbox.cmd.server;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * An object that turns itself into request parameters; a {@link Param} field of type
 * COMPLEX_OBJECT holding it adds them all.
 */
public interface HttpParamsSource {
    List<NameValuePair> createParams();
}
