package ru.pelraro.mailbox.content;

import android.net.Uri;

import java.io.UnsupportedEncodingException;

/**
 * Something that knows the URI its content is downloaded from.
 */
public interface AttachUriBuilder {

    Uri buildUri(Uri.Builder builder) throws UnsupportedEncodingException;
}
