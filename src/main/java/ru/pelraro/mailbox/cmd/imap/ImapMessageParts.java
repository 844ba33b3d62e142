/*
 * Flattens a message's MIME tree into one depth-first list of parts, then picks from that list the
 * text that makes up the displayed body. Each part records its parent and its index path. The
 * constructor walks the tree once, and findParts and collectContent only read the finished list.
 * collectContent fills an ImapMessageBody, whose getBody joins the main HTML or plain text with
 * any inline HTML parts. Before an IMAP part's content is read, a hyphenated transfer-encoding
 * name is rewritten in place through reflection.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.text.TextUtils;

import com.sun.mail.imap.IMAPBodyPart;
import com.sun.mail.imap.protocol.BODYSTRUCTURE;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

class ImapMessageParts {

    /**
     * Filled in pre-order: each part is added before its children, so a parent always comes before
     * its descendants.
     */
    private List<ImapMessagePart> parts = new LinkedList<>();

    public ImapMessageParts(Message message) throws IOException, MessagingException {
        // The root path is [0], so the second child of a root multipart gets the path [0, 1].
        collectParts(message, Collections.singletonList(0), null);
    }

    private void collectParts(Part part, List<Integer> path, ImapMessagePart parentPart) throws MessagingException, IOException {
        final ImapMessagePart imapMessagePart = new ImapMessagePart(parentPart, path, part);
        // The part is added before recursing, which is what keeps the list in pre-order.
        parts.add(imapMessagePart);
        if (part.isMimeType(MimeType.MULTIPART.toString())) {
            // Only parts matching the multipart type are opened, and their content is cast to
            // Multipart to reach the children.
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                // Each child gets its own copy of the path, so siblings never share a list. For
                // example, parent [0, 2] and child index 1 give [0, 2, 1].
                List<Integer> childPath = new ArrayList<>(path.size() + 1);
                childPath.addAll(path);
                childPath.add(i);
                collectParts(multipart.getBodyPart(i), childPath, imapMessagePart);
            }
        }
    }

    public List<ImapMessagePart> getParts() {
        return parts;
    }

    /**
     * Returns a new list in pre-order, which is empty when nothing matches.
     */
    public List<ImapMessagePart> findParts(MimeType mimeType) throws MessagingException {
        List<ImapMessagePart> result = new LinkedList<>();
        for (ImapMessagePart part : parts) {
            if (part.isMimeType(mimeType)) {
                result.add(part);
            }
        }
        return result;
    }

    public ImapMessageBody collectContent() throws MessagingException, IOException {
        final ImapMessageBody body = new ImapMessageBody();
        // If the message holds any multipart/alternative, only text parts below such a part can
        // become the body. Otherwise every text part can.
        final boolean hasMultipartAlternative = !findParts(MimeType.MULTIPART_ALTERNATIVE).isEmpty();
        for (ImapMessagePart textPart : findParts(MimeType.TEXT)) {
            // Equivalent to: there is no alternative in the message, or this part has an
            // alternative ancestor.
            boolean bodyPart = (hasMultipartAlternative && textPart.hasAncestorOfType(MimeType.MULTIPART_ALTERNATIVE)) || !hasMultipartAlternative;
            if (bodyPart && !textPart.hasFileName() && !textPart.isAttachment()) {
                // setMainPart overwrites, so the last qualifying part of each kind in pre-order
                // wins. HTML and plain text go to separate fields, so one of each can be kept.
                body.setMainPart(textPart);
            } else if (textPart.isMimeType(MimeType.TEXT_HTML) && textPart.isInline() && textPart.hasFileName()) {
                body.addInlinePart(textPart);
            }
        }
        return body;
    }

    public static class ImapMessagePart {

        private final ImapMessagePart parent;
        private final List<Integer> path;
        private final Part part;

        public ImapMessagePart(ImapMessagePart parent, List<Integer> path, Part part) {
            this.parent = parent;
            this.path = path;
            this.part = part;
        }

        public List<Integer> getPath() {
            return path;
        }

        /**
         * The encoding is corrected first so that decoding the content uses the corrected name.
         */
        protected Object getContent() throws MessagingException, IOException {
            if (part instanceof IMAPBodyPart) {
                fixEncoding((IMAPBodyPart) part);
            }
            return part.getContent();
        }

        public boolean isMimeType(MimeType mimeType) throws MessagingException {
            return part.isMimeType(mimeType.toString());
        }

        /**
         * Starts at the parent, so this part's own type is not checked, and walks up to the root.
         */
        public boolean hasAncestorOfType(MimeType mimeType) throws MessagingException {
            ImapMessagePart current = parent;
            while (current != null) {
                if (current.isMimeType(mimeType)) {
                    return true;
                }
                current = current.parent;
            }
            return false;
        }

        public boolean isInline() throws MessagingException {
            // equalsIgnoreCase returns false when the disposition is null, so a part without a
            // disposition is neither inline nor an attachment.
            return "inline".equalsIgnoreCase(part.getDisposition());
        }

        public boolean isAttachment() throws MessagingException {
            return "attachment".equalsIgnoreCase(part.getDisposition());
        }

        public boolean hasFileName() throws MessagingException {
            return !TextUtils.isEmpty(part.getFileName());
        }

        /**
         * Only the exact values "7-bit" and "8-bit" are rewritten. The empty check comes first
         * because a switch on a null string throws.
         */
        private void fixEncoding(IMAPBodyPart part) throws MessagingException {
            String encoding = part.getEncoding();
            if (!TextUtils.isEmpty(encoding)) {
                switch (encoding) {
                    case "7-bit":
                        setEncoding(part, "7bit");
                        break;
                    case "8-bit":
                        setEncoding(part, "8bit");
                        break;
                }
            }
        }

        private void setEncoding(IMAPBodyPart part, String encoding) {
            try {
                // Reads the private "bs" field of IMAPBodyPart and changes its encoding. If the
                // field is missing or inaccessible, the encoding is left as it was and nothing is
                // reported.
                final Field bsField = IMAPBodyPart.class.getDeclaredField("bs");
                bsField.setAccessible(true);
                final BODYSTRUCTURE bodystructure = (BODYSTRUCTURE) bsField.get(part);
                bodystructure.encoding = encoding;
            } catch (NoSuchFieldException | IllegalAccessException ignore) {
                // ignore
            }
        }

        public String getFileName() throws MessagingException {
            return part.getFileName();
        }

        public long getSize() throws MessagingException {
            return part.getSize();
        }

        public String getContentType() throws MessagingException {
            return part.getContentType();
        }

        public boolean hasContentId() throws MessagingException {
            return !TextUtils.isEmpty(getContentId());
        }

        public String getContentId() throws MessagingException {
            // Only an IMAPBodyPart yields a Content-ID. Any other Part gives null, so hasContentId
            // is false for it.
            return part instanceof IMAPBodyPart ? ((IMAPBodyPart) part).getContentID() : null;
        }

        @Override
        public String toString() {
            // Used when the header cannot be read. For example, path [0, 1] with a readable type
            // gives "0:1 text/plain".
            String contentType = "no-content-type";
            try {
                contentType = getContentType();
            } catch (MessagingException ignore) {
            }
            return TextUtils.join(":", getPath()) + " " + contentType;
        }
    }

    public static class ImapMessageBody {
        private String html;
        private String text;
        private final List<String> inlineParts = new ArrayList<>();

        private String getMainBody() {
            // HTML is preferred. Without it, the plain text is used with its line breaks turned
            // into <br/>.
            return TextUtils.isEmpty(html) ? replaceNewlines(getText()) : html.trim();
        }

        public String getText() {
            // Trimmed only when non-empty; null or empty text is returned as is.
            return TextUtils.isEmpty(text) ? text : text.trim();
        }

        public String getBody() {
            // For example, main body "a" with inline parts "b" and "c" gives "a<p/>b<p/>c".
            return inlineParts.isEmpty()  ? getMainBody() : getMainBody() + "<p/>" + TextUtils.join("<p/>", inlineParts);
        }

        public void addInlinePart(ImapMessagePart part) throws IOException, MessagingException {
            // The content is cast to String, so the part must hold text.
            inlineParts.add((String) part.getContent());
        }

        public void setMainPart(ImapMessagePart part) throws MessagingException, IOException {
            if (part.isMimeType(MimeType.TEXT_HTML)) {
                html = (String) part.getContent();
            } else {
                text = (String) part.getContent();
            }
        }

        private String replaceNewlines(String text) {
            // "\r\n" is tried first so that a Windows line break becomes one <br/> rather than
            // two. For example, "a\r\nb" gives "a<br/>b".
            return text.replaceAll("(\r\n)|\n|\r", "<br/>");
        }

        /**
         * Equality and the hash use only html and text; inline parts are ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ImapMessageBody that = (ImapMessageBody) o;

            if (html != null ? !html.equals(that.html) : that.html != null) return false;
            if (text != null ? !text.equals(that.text) : that.text != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = html != null ? html.hashCode() : 0;
            result = 31 * result + (text != null ? text.hashCode() : 0);
            return result;
        }
    }
}
