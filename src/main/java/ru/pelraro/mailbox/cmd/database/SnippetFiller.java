/*
 * Fills an empty message snippet from the plain body of one content object and saves the message.
 */
package ru.pelraro.mailbox.cmd.database;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.AppSettings;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;

class SnippetFiller {
    private Dao<MailMessage, Integer> dao;
    private MailMessageContent content;

    SnippetFiller(Dao<MailMessage, Integer> dao, MailMessageContent content) {
        this.dao = dao;
        this.content = content;
    }

    /**
     * Acts only when the message has no snippet and the body is non-empty. The body is cut to the
     * configured snippet length; Math.min keeps the substring in range, so with a limit of 100 a
     * 40-character body is kept whole.
     */
    void fillSnippet(MailMessage mailMessage) throws SQLException {
        final String plainContent = content.getBodyPlain();
        if (TextUtils.isEmpty(mailMessage.getSnippet()) && !TextUtils.isEmpty(plainContent)) {
            mailMessage.setSnippet(plainContent.substring(0, Math.min(AppSettings.getSnippetLength(), plainContent.length())));
            dao.update(mailMessage);
        }
    }
}
