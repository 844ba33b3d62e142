package ru.pelraro.mailbox.content;

/**
 * An access check made in a mailbox context; it throws the {@link AccessibilityException} that
 * tells which access is missing.
 */
public abstract class ContextualAccess {

    private final MailboxContext mMailboxContext;

    protected ContextualAccess(MailboxContext mailboxContext) {
        mMailboxContext = mailboxContext;
    }

    protected MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    public abstract void checkAccess() throws AccessibilityException;
}
