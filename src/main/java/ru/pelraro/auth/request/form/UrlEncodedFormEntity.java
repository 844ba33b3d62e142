package ru.pelraro.auth.request.form;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * A form body: the pairs URL-encoded in the given charset, as application/x-www-form-urlencoded.
 */
public class UrlEncodedFormEntity extends org.apache.http.client.entity.UrlEncodedFormEntity {

    public UrlEncodedFormEntity(List<? extends NameValuePair> parameters, String charset) throws UnsupportedEncodingException {
        super(parameters, charset);
    }
}
