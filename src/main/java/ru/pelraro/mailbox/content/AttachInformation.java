/*
 * Common read-only view of regular and cloud attachments: name, byte size, content type, thumbnail
 * availability and URI building.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import java.io.Serializable;

public interface AttachInformation extends Serializable, AttachUriBuilder {

    String getFullName();

    long getFileSizeInBytes();

    String getContentType();

    boolean hasThumbnail(Context context);
}
