package ru.pelraro.mailbox.content;

import java.util.Collection;

import ru.pelraro.mailbox.FolderLogin;

/**
 * The state an operation runs in: the profile it works for, the transport that reaches the
 * profile's server, the current folder and the logins of password protected folders.
 */
public interface MailboxContext {

    MailboxProfile getProfile();

    Transport getTransport();

    long getFolderId();

    FolderLogin getFolderLogin(long folderId);

    Collection<FolderLogin> getFolderLogins();

    void addFolderLogin(long folderId, String accessCookie);

    void clearFolderLogins();

    void clearFolderLogin(long folderId);

    /**
     * True when at least one folder login is held.
     */
    boolean wasFolderLogin();

    <P> boolean isFeatureSupported(MailFeature<P> feature, P... params);
}
