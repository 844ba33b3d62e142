package ru.pelraro.mailbox.cmd.imap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.util.Arrays;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What the IMAP jobs store and send: the local ids of messages and parts, from which every later
 * command finds the folder, UIDVALIDITY and UID again, and the MIME shape of an outgoing message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImapMessageFormatTest {

    private final ImapValuesConverter mConverter = new ImapValuesConverter();

    @Test
    public void messageAndPartIdsGiveTheirKeysBack() {
        FolderAccountKey key = new FolderAccountKey("Archive/2019 'old'", 1234L, 56L);
        String messageId = mConverter.formatMessageId(key);

        assertEquals(key, mConverter.parseMessageId(messageId));
        ImapMessageSelection part = mConverter.parsePartId(mConverter.formatPartId(messageId, Arrays.asList(2, 1)));
        assertEquals(key, part.getSource());
        assertEquals(Arrays.asList(2, 1), part.getIds());

        assertFalse(mConverter.isValidMessageId("INBOX/12"));
        assertFalse(mConverter.isValidMessageId("x/12/INBOX"));
        try {
            mConverter.parsePartId(messageId);
            fail("a message id is no part id");
        } catch (ImapValuesConverter.ParseException expected) {
        }
    }

    @Test
    public void outgoingMessageHoldsAlternativeTextsAndPlainAsciiRecipients() throws Exception {
        MimeMessage message = new MimeMessageBuilder()
                .setFrom("me@example.com")
                .setSubject("Hello")
                .addRecipient(MimeMessageBuilder.RecipientType.TO, "Ann <ann@example.com>, Юрий <yuri@example.com>")
                .addText(MimeMessageBuilder.TextType.PLAIN, "hi")
                .addText(MimeMessageBuilder.TextType.HTML, "<b>hi</b>")
                .addText(MimeMessageBuilder.TextType.HTML, "")
                .build(Session.getInstance(new Properties()), RuntimeEnvironment.getApplication());

        Address[] to = message.getRecipients(Message.RecipientType.TO);
        assertArrayEquals(new Address[]{new InternetAddress("ann@example.com"), new InternetAddress("yuri@example.com")}, to);
        assertEquals("Ann", ((InternetAddress) to[0]).getPersonal());
        assertEquals(null, ((InternetAddress) to[1]).getPersonal());

        MimeMultipart mixed = (MimeMultipart) message.getContent();
        assertTrue(mixed.getContentType().startsWith("multipart/mixed"));
        assertEquals(1, mixed.getCount());
        MimeMultipart alternative = (MimeMultipart) mixed.getBodyPart(0).getContent();
        assertTrue(alternative.getContentType().startsWith("multipart/alternative"));
        // The richest alternative goes last, where mail clients take it from.
        assertEquals(2, alternative.getCount());
        assertTrue(alternative.getBodyPart(0).getDataHandler().getContentType().startsWith("text/plain"));
        assertTrue(alternative.getBodyPart(1).getDataHandler().getContentType().startsWith("text/html"));
        assertEquals("<b>hi</b>", alternative.getBodyPart(1).getContent());

        try {
            new MimeMessageBuilder().addText(MimeMessageBuilder.TextType.PLAIN, "hi")
                    .build(Session.getInstance(new Properties()), RuntimeEnvironment.getApplication());
            fail("a message without sender is refused");
        } catch (IllegalStateException expected) {
        }
    }
}
