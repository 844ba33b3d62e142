package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.AccessibilityException;

/**
 * The folder an action needs is not known (not loaded, or deleted on the server).
 */
public class FolderResolveException extends AccessibilityException {

    private static final long serialVersionUID = -2253214416813950237L;

    private final long mFolderId;

    public FolderResolveException(long folderId) {
        super("cannot resolve folder " + folderId);
        mFolderId = folderId;
    }

    public long getUnresolvedFolderId() {
        return mFolderId;
    }
}
