/*
 * One account's mail in the mail service stand-in (see MailService, Mail): its folders (the
 * system folders the app knows by id and the user's own, some behind a password), its messages
 * with their flags, grouped in threads, uploads waiting for a message, and its filters.
 * Callers hold the mailbox's lock while they read or change it.
 */
package mailservice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Mailbox {

    public static final long INBOX = 0L;
    public static final long SPAM = 950L;
    public static final long SENT = 500000L;
    public static final long DRAFTS = 500001L;
    public static final long TRASH = 500002L;
    public static final long ARCHIVE = 500009L;

    /** Ids of messages, threads, attachments, filters: one counter for the whole service. */
    static final AtomicLong IDS = new AtomicLong(15000000000000000L);
    private static final Pattern ADDRESS = Pattern.compile("(?:\"?([^\"<,;]*?)\"?\\s*<)?([^\\s<>,;\"]+@[^\\s<>,;\"]+)>?");

    public static class Folder {
        public final long id;
        public String name;
        /** The folder's own password, or null for an open folder. */
        public String password;

        Folder(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Attachment {
        public final String id = String.valueOf(IDS.incrementAndGet());
        public final String name;
        public final String type;
        public final byte[] bytes;

        public Attachment(String name, String type, byte[] bytes) {
            this.name = name;
            this.type = type == null || type.startsWith("multipart/") ? guessType(name) : type;
            this.bytes = bytes;
        }

        private static String guessType(String name) {
            String type = java.net.URLConnection.guessContentTypeFromName(name);
            return type == null ? "application/octet-stream" : type;
        }
    }

    public static class Message {
        public String id = String.valueOf(IDS.incrementAndGet());
        /** The id all copies of one sent message share, and the one it answers. */
        public String mid;
        public String inReplyTo;
        public String thread;
        public long folder;
        public String from = "";
        public String to = "";
        public String cc = "";
        public String subject = "";
        public String html = "";
        public String plain = "";
        public long date = System.currentTimeMillis() / 1000;
        public boolean unread;
        public boolean flagged;
        public boolean replied;
        public boolean forwarded;
        public List<Attachment> attachments = new ArrayList<>();

        /** A copy of the message under a new id, for another mailbox or folder. */
        Message copy() {
            Message copy = new Message();
            copy.mid = mid;
            copy.inReplyTo = inReplyTo;
            copy.from = from;
            copy.to = to;
            copy.cc = cc;
            copy.subject = subject;
            copy.html = html;
            copy.plain = plain;
            copy.date = date;
            copy.attachments = new ArrayList<>(attachments);
            return copy;
        }

        /** Subject, addresses and text: what a search looks in. */
        String text() {
            return (subject + " " + from + " " + to + " " + cc + " " + plain).toLowerCase(Locale.ROOT);
        }
    }

    public static class Filter {
        public final String id = String.valueOf(IDS.incrementAndGet());
        public List<String> from = new ArrayList<>();
        public long folder;
        public boolean read;
        public boolean enabled = true;

        boolean matches(Message message) {
            for (String from : this.from) {
                if (!from.isEmpty() && message.from.toLowerCase(Locale.ROOT).contains(from.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
            return false;
        }
    }

    public final Account account;
    public final Map<Long, Folder> folders = new LinkedHashMap<>();
    public final Map<String, Message> messages = new LinkedHashMap<>();
    public final List<Filter> filters = new ArrayList<>();
    /** Uploaded files by the id of the message being written that they belong to. */
    final Map<String, List<Attachment>> uploads = new HashMap<>();
    /** The hash that cgi-bin/abjs gave last, which abjs_people asks with. */
    String abjsHash;
    /** Password folders opened by folderlogin. */
    final Set<Long> opened = new HashSet<>();
    /** Changes with every change of the mailbox: the last_modified of the api/v1 lists. */
    long lastModified = System.currentTimeMillis();
    private long mNextFolderId = 1;

    Mailbox(Account account) {
        this.account = account;
        folder(INBOX, "Inbox");
        folder(SPAM, "Spam");
        folder(SENT, "Sent");
        folder(DRAFTS, "Drafts");
        folder(TRASH, "Trash");
        folder(ARCHIVE, "Archive");
    }

    private Folder folder(long id, String name) {
        Folder folder = new Folder(id, name);
        folders.put(id, folder);
        return folder;
    }

    /** A user folder; a password makes it a password folder. */
    public Folder addFolder(String name, String password) {
        Folder folder = folder(mNextFolderId++, name);
        folder.password = password;
        changed();
        return folder;
    }

    static boolean isSystem(long folder) {
        return folder == INBOX || folder == SPAM || folder >= SENT;
    }

    void changed() {
        lastModified = Math.max(lastModified + 1, System.currentTimeMillis());
    }

    /** Whether the folder's messages may be shown: an open folder, or one opened with its password. */
    boolean isOpen(long folder) {
        Folder f = folders.get(folder);
        return f != null && (f.password == null || opened.contains(folder));
    }

    /** The messages of a folder (all folders for null), newest first. */
    List<Message> list(Long folder) {
        List<Message> list = new ArrayList<>();
        for (Message message : messages.values()) {
            if (folder == null ? isOpen(message.folder) : message.folder == folder) {
                list.add(message);
            }
        }
        list.sort(Comparator.comparingLong((Message m) -> m.date).thenComparing(m -> m.id).reversed());
        return list;
    }

    /** Stores a message; an answer joins the thread of the message it answers. */
    Message add(Message message) {
        message.thread = null;
        for (Message other : messages.values()) {
            if (message.inReplyTo != null && message.inReplyTo.equals(other.mid)) {
                message.thread = other.thread;
            }
        }
        if (message.thread == null) {
            message.thread = String.valueOf(IDS.incrementAndGet());
        }
        messages.put(message.id, message);
        changed();
        return message;
    }

    /** A message that reaches this mailbox from outside: the Inbox, unless a filter says otherwise. */
    Message deliver(Message message) {
        message.folder = INBOX;
        message.unread = true;
        for (Filter filter : filters) {
            if (filter.enabled && filter.matches(message) && folders.containsKey(filter.folder)) {
                message.folder = filter.folder;
                message.unread = !filter.read;
                break;
            }
        }
        return add(message);
    }

    List<Message> thread(String thread, Long folder) {
        List<Message> list = new ArrayList<>();
        for (Message message : list(folder)) {
            if (message.thread.equals(thread)) {
                list.add(message);
            }
        }
        return list;
    }

    /** The addresses of a header value: each as {name, email}. */
    static List<String[]> addresses(String value) {
        List<String[]> list = new ArrayList<>();
        Matcher matcher = ADDRESS.matcher(value == null ? "" : value);
        while (matcher.find()) {
            list.add(new String[] {matcher.group(1) == null ? "" : matcher.group(1).trim(), matcher.group(2).toLowerCase(Locale.ROOT)});
        }
        return list;
    }
}
