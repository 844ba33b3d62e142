package ru.pelraro.mailbox.content;

import android.text.TextUtils;

import ru.pelraro.mailbox.FolderLogin;

/**
 * Fails for a folder that needs its own password while the context holds no successful login to
 * it (a login whose extra carries an error message was refused).
 */
public class FolderAccess extends ContextualAccess {

    private final MailBoxFolder mFolder;

    public FolderAccess(MailboxContext mailboxContext, MailBoxFolder folder) {
        super(mailboxContext);
        mFolder = folder;
    }

    public static boolean isAccessible(MailboxContext mailboxContext, MailBoxFolder folder) {
        if (folder == null || !folder.isAccessRestricted()) {
            return true;
        }
        FolderLogin login = mailboxContext.getFolderLogin(folder.getId());
        return login != null && TextUtils.isEmpty(login.getExtra());
    }

    @Override
    public void checkAccess() throws FolderAccessException {
        if (!isAccessible(getMailboxContext(), mFolder)) {
            throw new FolderAccessException(mFolder);
        }
    }

    public static class FolderAccessException extends AccessibilityException {

        private static final long serialVersionUID = -3316522779254327215L;

        private final MailBoxFolder mFolder;

        public FolderAccessException(MailBoxFolder folder) {
            super("folder " + (folder != null ? folder.getId() : null) + " needs a login");
            mFolder = folder;
        }

        public MailBoxFolder getInaccessibleFolder() {
            return mFolder;
        }
    }
}
