/*
 * Presents another MimeMessage through a new object. Each overridden getter, setter, header, flag,
 * content and output call is forwarded unchanged to the wrapped message, so reads and writes go to
 * that message's state. The wrapper's own MimeMessage fields are created empty from the same
 * Session and are never filled here. Any inherited method that is not overridden, including
 * protected helpers, therefore works on that empty state instead of the wrapped one.
 */
package ru.pelraro.mailbox.cmd.imap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.search.SearchTerm;

class DelegatingMimeMessage extends MimeMessage
{
    /**
     * The single wrapped message. It is final, so the wrapper stays bound to one message for its
     * whole life, and every forwarded call reads or mutates that same object.
     */
    private final MimeMessage delegate;

    public DelegatingMimeMessage(MimeMessage delegate)
    {
        // The delegate's session is passed up so the base state shares it. A null delegate fails
        // here with a NullPointerException before the field is assigned.
        super(delegate.getSession());
        this.delegate = delegate;
    }

    @Override
    public Address[] getFrom() throws MessagingException
    {
        // Returns whatever the wrapped message reports, including null when it has no From header.
        // The wrapper adds no copy of its own.
        return delegate.getFrom();
    }

    @Override
    public void setFrom(Address address) throws MessagingException
    {
        // Changes land in the wrapped message's headers, so the wrapper and the original object
        // see the same From value afterwards.
        delegate.setFrom(address);
    }

    @Override
    public void setFrom(String s) throws MessagingException
    {
        delegate.setFrom(s);
    }

    @Override
    public void setFrom() throws MessagingException
    {
        delegate.setFrom();
    }

    @Override
    public void addFrom(Address[] addresses) throws MessagingException
    {
        delegate.addFrom(addresses);
    }

    @Override
    public Address getSender() throws MessagingException
    {
        return delegate.getSender();
    }

    @Override
    public void setSender(Address address) throws MessagingException
    {
        delegate.setSender(address);
    }

    @Override
    public Address[] getRecipients(Message.RecipientType recipientType) throws MessagingException
    {
        // Recipient lookups read the wrapped message's headers for the given type; the wrapper
        // keeps no recipient list of its own.
        return delegate.getRecipients(recipientType);
    }

    @Override
    public Address[] getAllRecipients() throws MessagingException
    {
        return delegate.getAllRecipients();
    }

    @Override
    public void setRecipients(Message.RecipientType recipientType, Address[] addresses) throws MessagingException
    {
        delegate.setRecipients(recipientType, addresses);
    }

    @Override
    public void setRecipients(Message.RecipientType recipientType, String s) throws MessagingException
    {
        delegate.setRecipients(recipientType, s);
    }

    @Override
    public void addRecipients(Message.RecipientType recipientType, Address[] addresses) throws MessagingException
    {
        delegate.addRecipients(recipientType, addresses);
    }

    @Override
    public void addRecipients(Message.RecipientType recipientType, String s) throws MessagingException
    {
        delegate.addRecipients(recipientType, s);
    }

    @Override
    public Address[] getReplyTo() throws MessagingException
    {
        return delegate.getReplyTo();
    }

    @Override
    public void setReplyTo(Address[] addresses) throws MessagingException
    {
        delegate.setReplyTo(addresses);
    }

    @Override
    public String getSubject() throws MessagingException
    {
        return delegate.getSubject();
    }

    @Override
    public void setSubject(String s) throws MessagingException
    {
        delegate.setSubject(s);
    }

    @Override
    public void setSubject(String s, String s1) throws MessagingException
    {
        // The second argument is the charset used to encode the subject, and it is passed through
        // untouched.
        delegate.setSubject(s, s1);
    }

    @Override
    public Date getSentDate() throws MessagingException
    {
        return delegate.getSentDate();
    }

    @Override
    public void setSentDate(Date date) throws MessagingException
    {
        delegate.setSentDate(date);
    }

    @Override
    public Date getReceivedDate() throws MessagingException
    {
        // Received date, size and line count come from the wrapped message's implementation; the
        // wrapper computes none of them.
        return delegate.getReceivedDate();
    }

    @Override
    public int getSize() throws MessagingException
    {
        return delegate.getSize();
    }

    @Override
    public int getLineCount() throws MessagingException
    {
        return delegate.getLineCount();
    }

    @Override
    public String getContentType() throws MessagingException
    {
        return delegate.getContentType();
    }

    @Override
    public boolean isMimeType(String s) throws MessagingException
    {
        return delegate.isMimeType(s);
    }

    @Override
    public String getDisposition() throws MessagingException
    {
        return delegate.getDisposition();
    }

    @Override
    public void setDisposition(String s) throws MessagingException
    {
        delegate.setDisposition(s);
    }

    @Override
    public String getEncoding() throws MessagingException
    {
        return delegate.getEncoding();
    }

    @Override
    public String getContentID() throws MessagingException
    {
        return delegate.getContentID();
    }

    @Override
    public void setContentID(String s) throws MessagingException
    {
        delegate.setContentID(s);
    }

    @Override
    public String getContentMD5() throws MessagingException
    {
        return delegate.getContentMD5();
    }

    @Override
    public void setContentMD5(String s) throws MessagingException
    {
        delegate.setContentMD5(s);
    }

    @Override
    public String getDescription() throws MessagingException
    {
        return delegate.getDescription();
    }

    @Override
    public void setDescription(String s) throws MessagingException
    {
        delegate.setDescription(s);
    }

    @Override
    public void setDescription(String s, String s1) throws MessagingException
    {
        // As with the subject, the second argument is the charset and is handed on unchanged.
        delegate.setDescription(s, s1);
    }

    @Override
    public String[] getContentLanguage() throws MessagingException
    {
        return delegate.getContentLanguage();
    }

    @Override
    public void setContentLanguage(String[] strings) throws MessagingException
    {
        delegate.setContentLanguage(strings);
    }

    @Override
    public String getMessageID() throws MessagingException
    {
        return delegate.getMessageID();
    }

    @Override
    public String getFileName() throws MessagingException
    {
        return delegate.getFileName();
    }

    @Override
    public void setFileName(String s) throws MessagingException
    {
        delegate.setFileName(s);
    }

    @Override
    public InputStream getInputStream() throws IOException, MessagingException
    {
        // Both the decoded and the raw streams are opened by the wrapped message; the wrapper has
        // no content of its own to read.
        return delegate.getInputStream();
    }

    @Override
    public InputStream getRawInputStream() throws MessagingException
    {
        return delegate.getRawInputStream();
    }

    @Override
    public DataHandler getDataHandler() throws MessagingException
    {
        return delegate.getDataHandler();
    }

    @Override
    public Object getContent() throws IOException, MessagingException
    {
        return delegate.getContent();
    }

    @Override
    public void setDataHandler(DataHandler dataHandler) throws MessagingException
    {
        // Content replacement is applied to the wrapped message, while the wrapper's own content
        // fields stay empty.
        delegate.setDataHandler(dataHandler);
    }

    @Override
    public void setContent(Object o, String s) throws MessagingException
    {
        delegate.setContent(o, s);
    }

    @Override
    public void setText(String s) throws MessagingException
    {
        delegate.setText(s);
    }

    @Override
    public void setText(String s, String s1) throws MessagingException
    {
        // The extra arguments are the charset and, in the three-argument form, the text subtype,
        // all forwarded as given.
        delegate.setText(s, s1);
    }

    @Override
    public void setText(String s, String s1, String s2) throws MessagingException
    {
        delegate.setText(s, s1, s2);
    }

    @Override
    public void setContent(Multipart multipart) throws MessagingException
    {
        delegate.setContent(multipart);
    }

    @Override
    public Message reply(boolean b) throws MessagingException
    {
        // The reply is built by the wrapped message and returned as-is, so it is not wrapped in a
        // DelegatingMimeMessage.
        return delegate.reply(b);
    }

    @Override
    public Message reply(boolean b, boolean b1) throws MessagingException
    {
        return delegate.reply(b, b1);
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException, MessagingException
    {
        // Serialization writes the wrapped message's headers and body. In the two-argument form,
        // handling of the ignore list is left entirely to the wrapped message.
        delegate.writeTo(outputStream);
    }

    @Override
    public void writeTo(OutputStream outputStream, String[] strings) throws IOException, MessagingException
    {
        delegate.writeTo(outputStream, strings);
    }

    @Override
    public String[] getHeader(String s) throws MessagingException
    {
        return delegate.getHeader(s);
    }

    @Override
    public String getHeader(String s, String s1) throws MessagingException
    {
        return delegate.getHeader(s, s1);
    }

    @Override
    public void setHeader(String s, String s1) throws MessagingException
    {
        delegate.setHeader(s, s1);
    }

    @Override
    public void addHeader(String s, String s1) throws MessagingException
    {
        delegate.addHeader(s, s1);
    }

    @Override
    public void removeHeader(String s) throws MessagingException
    {
        delegate.removeHeader(s);
    }

    @Override
    public Enumeration getAllHeaders() throws MessagingException
    {
        return delegate.getAllHeaders();
    }

    @Override
    public Enumeration getMatchingHeaders(String[] strings) throws MessagingException
    {
        return delegate.getMatchingHeaders(strings);
    }

    @Override
    public Enumeration getNonMatchingHeaders(String[] strings) throws MessagingException
    {
        return delegate.getNonMatchingHeaders(strings);
    }

    @Override
    public void addHeaderLine(String s) throws MessagingException
    {
        // Raw header lines are added to and listed from the wrapped message's header set, so they
        // appear in its writeTo output.
        delegate.addHeaderLine(s);
    }

    @Override
    public Enumeration getAllHeaderLines() throws MessagingException
    {
        return delegate.getAllHeaderLines();
    }

    @Override
    public Enumeration getMatchingHeaderLines(String[] strings) throws MessagingException
    {
        return delegate.getMatchingHeaderLines(strings);
    }

    @Override
    public Enumeration getNonMatchingHeaderLines(String[] strings) throws MessagingException
    {
        return delegate.getNonMatchingHeaderLines(strings);
    }

    @Override
    public Flags getFlags() throws MessagingException
    {
        // Flags are read and changed on the wrapped message, so setFlag and setFlags here are
        // visible through the original object.
        return delegate.getFlags();
    }

    @Override
    public boolean isSet(Flags.Flag flag) throws MessagingException
    {
        return delegate.isSet(flag);
    }

    @Override
    public void setFlags(Flags flags, boolean b) throws MessagingException
    {
        delegate.setFlags(flags, b);
    }

    @Override
    public void saveChanges() throws MessagingException
    {
        // Header updates run inside the wrapped message, so any rewriting done at save time
        // affects that message, not the wrapper's empty header set.
        delegate.saveChanges();
    }

    @Override
    public Session getSession()
    {
        // Returns the delegate's session, which is the object handed to the superclass constructor
        // at creation.
        return delegate.getSession();
    }

    @Override
    public void setRecipient(Message.RecipientType recipientType, Address address) throws MessagingException
    {
        delegate.setRecipient(recipientType, address);
    }

    @Override
    public void addRecipient(Message.RecipientType recipientType, Address address) throws MessagingException
    {
        delegate.addRecipient(recipientType, address);
    }

    @Override
    public void setFlag(Flags.Flag flag, boolean b) throws MessagingException
    {
        delegate.setFlag(flag, b);
    }

    @Override
    public int getMessageNumber()
    {
        // Number, folder and expunged state are taken from the wrapped message, so the wrapper
        // reports the same position in the same folder.
        return delegate.getMessageNumber();
    }

    @Override
    public Folder getFolder()
    {
        return delegate.getFolder();
    }

    @Override
    public boolean isExpunged()
    {
        return delegate.isExpunged();
    }

    @Override
    public boolean match(SearchTerm searchTerm) throws MessagingException
    {
        // Search terms are evaluated against the wrapped message itself, so a term sees that
        // message's headers and content.
        return delegate.match(searchTerm);
    }
}
