package ru.pelraro.mailbox.content;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

/**
 * The check before a password protected folder is read: closed without a login of the folder,
 * open with one, closed again when the server refused the password (the login's error) or when
 * the logins were dropped; other folders are always open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FolderAccessTest {

    @Test
    public void protectedFolderOpensOnlyWithAnAcceptedLogin() {
        BaseMailboxContext context = new BaseMailboxContext(new MailboxProfile("a@host.ru"));
        MailBoxFolder secret = new MailBoxFolder("secret", 7L);
        secret.setAccessType(MailBoxFolder.ACCESS_TYPE_RESTRICTED);

        assertTrue(FolderAccess.isAccessible(context, new MailBoxFolder("inbox", MailBoxFolder.FOLDER_ID_INBOX)));
        try {
            new FolderAccess(context, secret).checkAccess();
            fail();
        } catch (FolderAccess.FolderAccessException e) {
            assertSame(secret, e.getInaccessibleFolder());
        }

        context.addFolderLogin(7L, "password");
        assertTrue(FolderAccess.isAccessible(context, secret));

        context.getFolderLogin(7L).setExtra("wrong password");
        assertFalse(FolderAccess.isAccessible(context, secret));

        context.addFolderLogin(7L, "password");
        context.clearFolderLogins();
        assertFalse(FolderAccess.isAccessible(context, secret));
    }
}
