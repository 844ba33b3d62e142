/*
 * The mail part of the mail service stand-in (see MailService): the requests of the app's mail
 * commands (mailbox.cmd.server) on the mail_api (cgi-bin, legacy arrays) and new_mail_api
 * (api/v1 objects) hosts, answered from each account's Mailbox: lists of messages and threads,
 * reading, attachments, sending with delivery to the stand-in's own accounts, drafts, redirects,
 * marks, moves, removal, spam, folders, folder passwords, search and its suggestions, filters and
 * the address book.
 */
package mailservice;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.parser.Parser;

import mailservice.Mailbox.Attachment;
import mailservice.Mailbox.Filter;
import mailservice.Mailbox.Folder;
import mailservice.Mailbox.Message;

public class Mail {

    private interface MailboxHandler {
        Answer handle(Call call, Mailbox box) throws Exception;
    }

    private final MailService mService;
    /** Deliveries to other mailboxes, made once the sender's mailbox is let go. */
    private final ThreadLocal<List<Runnable>> mLater = ThreadLocal.withInitial(ArrayList::new);

    Mail(MailService service) {
        mService = service;
        on("/cgi-bin/checknew", this::checknew);
        on("/cgi-bin/readmsg", this::readmsg);
        // the download links of attachments: https://<AttachHost>/<name>?id=<part>&mode=attachment
        on(MailService.FILES, this::readmsg);
        service.on("/cgi-bin/readmsg/thumbnail.jpg", this::thumbnail);
        on("/cgi-bin/sentmsg", this::sentmsg);
        on("/cgi-bin/bouncemsg", this::bouncemsg);
        on("/cgi-bin/movemsg", this::movemsg);
        on("/cgi-bin/spamabuse", (call, box) -> moved(moveAll(box, byIds(box, call.params("id")), Mailbox.SPAM), Mailbox.SPAM));
        on("/cgi-bin/clearfolder", this::clearfolder);
        on("/cgi-bin/folderlogin", this::folderlogin);
        on("/cgi-bin/attachlinks", (call, box) -> Answer.legacy("OK", new JSONObject().put("attach", new JSONArray())));
        on("/cgi-bin/gosearch", this::gosearch);
        on("/cgi-bin/gosearch_ajax", this::suggest);
        on("/cgi-bin/abjs", this::abjs);
        on("/cgi-bin/abjs_people", this::people);
        on("/api/v1/addressbook", this::addressbook);
        on("/api/v1/folders/add", this::addFolder);
        on("/api/v1/folders/edit", this::editFolder);
        on("/api/v1/folders/remove", this::removeFolder);
        on("/api/v1/filters", this::filters);
        on("/api/v1/filters/add", this::saveFilter);
        on("/api/v1/filters/edit", this::saveFilter);
        on("/api/v1/filters/remove", this::removeFilters);
        on("/api/v1/messages/marks", (call, box) -> marks(box, call, false));
        on("/api/v1/m/threads/status", this::threads);
        on("/api/v1/m/threads/messages", this::threadMessages);
        on("/api/v1/m/threads/marks", (call, box) -> marks(box, call, true));
        on("/api/v1/m/threads/move", (call, box) -> moveThreads(box, call, Long.parseLong(call.param("folder"))));
        on("/api/v1/m/threads/remove", (call, box) -> moveThreads(box, call, -1L));
        on("/api/v1/m/threads/services/spam", (call, box) -> moveThreads(box, call, Mailbox.SPAM));
        on("/api/v1/m/threads/services/unspam", (call, box) -> moveThreads(box, call, Mailbox.INBOX));
    }

    /** The mailbox of an account. */
    public static Mailbox mailbox(Account account) {
        return account.part(Mailbox.class, Mailbox::new);
    }

    /** Each handler runs for the request's account, holding its mailbox's lock. */
    private void on(String path, MailboxHandler handler) {
        mService.on(path, call -> {
            Mailbox box = mailbox(call.requireAccount());
            mLater.get().clear();
            Answer answer;
            synchronized (box) {
                answer = handler.handle(call, box);
            }
            for (Runnable later : mLater.get()) {
                later.run();
            }
            mLater.get().clear();
            return answer;
        });
    }

    private static String nz(String value) {
        return value == null ? "" : value;
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(nz(value), "UTF-8").replace("+", "%20");
    }

    private static long number(Call call, String name, long otherwise) {
        String value = call.param(name);
        return value == null || value.isEmpty() ? otherwise : Long.parseLong(value);
    }

    private static String snippet(Message message, long limit) {
        String text = message.plain.replaceAll("\\s+", " ").trim();
        return escape(text.substring(0, (int) Math.min(text.length(), limit > 0 ? limit : 100)));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Answer apiError(String key, Object value) throws JSONException {
        return Answer.json(new JSONObject().put("status", 400).put("body", new JSONObject()).put(key, value));
    }

    // ---- lists

    private static JSONArray row(Message message, long snippetLimit) throws Exception {
        JSONArray row = new JSONArray();
        for (int i = 0; i < 29; i++) {
            row.put(0);
        }
        row.put(0, message.id).put(1, message.unread ? 1 : 0).put(2, 3).put(3, message.replied ? 1 : 0)
                .put(4, message.forwarded ? 1 : 0).put(6, message.attachments.isEmpty() ? 0 : 1)
                .put(7, encode(message.from)).put(9, encode(message.subject)).put(10, message.date)
                .put(15, message.flagged ? 1 : 0).put(16, message.folder).put(21, encode(message.to))
                .put(28, snippet(message, snippetLimit));
        return row;
    }

    /** Messages and threads of a folder, counted: {messages, unread, threads, unread threads}. */
    private static int[] counts(Mailbox box, long folder) {
        Set<String> threads = new LinkedHashSet<>();
        Set<String> unreadThreads = new LinkedHashSet<>();
        int[] counts = new int[4];
        for (Message message : box.list(folder)) {
            counts[0]++;
            counts[1] += message.unread ? 1 : 0;
            threads.add(message.thread);
            if (message.unread) {
                unreadThreads.add(message.thread);
            }
        }
        counts[2] = threads.size();
        counts[3] = unreadThreads.size();
        return counts;
    }

    private Answer checknew(Call call, Mailbox box) throws Exception {
        long folder = number(call, "folder", Mailbox.INBOX);
        if (box.folders.containsKey(folder) && !box.isOpen(folder)) {
            return Answer.legacy("AccessDenied", new JSONObject().put("Folder", folder));
        }
        JSONArray folders = new JSONArray();
        for (Folder f : box.folders.values()) {
            int[] counts = counts(box, f.id);
            folders.put(new JSONArray().put(f.id).put(f.name).put(counts[0]).put(counts[1]).put(-1).put(0)
                    .put(f.password == null ? 0 : 1).put(counts[2]).put(counts[3]));
        }
        JSONArray messages = new JSONArray();
        List<Message> list = box.list(folder);
        long start = number(call, "start_msg", 0);
        for (long i = start; i < Math.min(list.size(), start + number(call, "count", 20)); i++) {
            messages.put(row(list.get((int) i), 0));
        }
        return Answer.legacy("OK", new JSONObject(), 0, 0, 0, 0, 0, folders, messages);
    }

    private static JSONObject messageJson(Message message, long snippetLimit) throws Exception {
        return new JSONObject().put("id", message.id).put("folder", message.folder).put("subject", message.subject)
                .put("date", message.date).put("snippet", snippet(message, snippetLimit)).put("priority", 3)
                .put("thread_id", message.thread)
                .put("flags", new JSONObject().put("unread", message.unread).put("flagged", message.flagged)
                        .put("reply", message.replied).put("forward", message.forwarded).put("attach", !message.attachments.isEmpty()))
                .put("correspondents", new JSONObject().put("from", people(message.from)).put("to", people(message.to)));
    }

    private static JSONArray people(String addresses) throws JSONException {
        JSONArray people = new JSONArray();
        for (String[] address : Mailbox.addresses(addresses)) {
            people.put(new JSONObject().put("name", address[0]).put("email", address[1]));
        }
        return people;
    }

    /** A thread with one representation for each open folder that holds its messages. */
    private static JSONObject threadJson(Mailbox box, String thread, long snippetLimit) throws Exception {
        Map<Long, List<Message>> byFolder = new TreeMap<>();
        List<Message> all = box.thread(thread, null);
        for (Message message : all) {
            byFolder.computeIfAbsent(message.folder, f -> new ArrayList<>()).add(message);
        }
        JSONArray representations = new JSONArray();
        for (Map.Entry<Long, List<Message>> entry : byFolder.entrySet()) {
            int unread = 0;
            int flagged = 0;
            for (Message message : entry.getValue()) {
                unread += message.unread ? 1 : 0;
                flagged += message.flagged ? 1 : 0;
            }
            representations.put(new JSONObject().put("folder", entry.getKey()).put("length", entry.getValue().size())
                    .put("unread", unread).put("flagged", flagged)
                    .put("last_message", messageJson(entry.getValue().get(0), snippetLimit)));
        }
        return new JSONObject().put("id", thread).put("priority", 3).put("length", all.size())
                .put("representations", representations);
    }

    private static Answer listAnswer(Mailbox box, JSONObject body) throws JSONException {
        return Answer.json(new JSONObject().put("status", 200).put("last_modified", box.lastModified).put("body", body));
    }

    private Answer threads(Call call, Mailbox box) throws Exception {
        long folder = number(call, "folder", Mailbox.INBOX);
        if (!box.folders.containsKey(folder)) {
            return apiError("folder", new JSONObject().put("error", "not_exists"));
        } else if (!box.isOpen(folder)) {
            return apiError("folder", new JSONObject().put("error", "not_open").put("value", folder));
        }
        Set<String> ids = new LinkedHashSet<>();
        for (Message message : box.list(folder)) {
            ids.add(message.thread);
        }
        List<String> page = new ArrayList<>(ids);
        long offset = Math.min(page.size(), number(call, "offset", 0));
        page = page.subList((int) offset, (int) Math.min(page.size(), offset + number(call, "limit", 20)));
        JSONArray threads = new JSONArray();
        for (String thread : page) {
            threads.put(threadJson(box, thread, number(call, "snippet_limit", 0)));
        }
        JSONArray folders = new JSONArray();
        for (Folder f : box.folders.values()) {
            int[] counts = counts(box, f.id);
            folders.put(new JSONObject().put("id", f.id).put("name", f.name).put("messages_total", counts[0])
                    .put("messages_unread", counts[1]).put("threads_total", counts[2]).put("threads_unread", counts[3])
                    .put("parent", -1).put("child", false).put("security", f.password != null));
        }
        return listAnswer(box, new JSONObject().put("threads", threads).put("folders", folders));
    }

    private Answer threadMessages(Call call, Mailbox box) throws Exception {
        String thread = nz(call.param("thread"));
        List<Message> messages = box.thread(thread, null);
        JSONArray page = new JSONArray();
        long offset = number(call, "offset", 0);
        for (long i = offset; i < Math.min(messages.size(), offset + number(call, "limit", 20)); i++) {
            page.put(messageJson(messages.get((int) i), number(call, "snippet_limit", 0)));
        }
        return listAnswer(box, new JSONObject().put("messages", page).put("thread", threadJson(box, thread, 0)));
    }

    // ---- reading and attachments

    private static Message neighbour(Mailbox box, Message message, int step) {
        List<Message> list = box.list(message.folder);
        int at = list.indexOf(message) + step;
        return at >= 0 && at < list.size() ? list.get(at) : null;
    }

    private Answer readmsg(Call call, Mailbox box) throws Exception {
        Message message = box.messages.get(nz(call.param("id")));
        if ("attachment".equals(call.param("mode"))) {
            Answer file = attachment(box, call.param("id"));
            return file == null ? Answer.status(404) : file;
        } else if (message == null) {
            return Answer.legacy("OK", new JSONArray().put(new JSONObject().put("NoMSG", 1)));
        } else if (!box.isOpen(message.folder)) {
            return Answer.legacy("OK", new JSONObject().put("IsSecure", 1).put("FolderId", message.folder));
        }
        JSONArray attachments = new JSONArray();
        for (Attachment attachment : message.attachments) {
            attachments.put(new JSONObject().put("PartID", attachment.id).put("FileId", attachment.id)
                    .put("FileName", attachment.name).put("OriginalBodyLen", attachment.bytes.length)
                    .put("ContentType", attachment.type).put("ShowThumbnail", attachment.type.startsWith("image/") ? 1 : 0));
        }
        List<String[]> all = Mailbox.addresses(message.from + "," + message.to);
        StringBuilder replyAll = new StringBuilder();
        for (String[] address : all) {
            if (!address[1].equals(box.account.login)) {
                replyAll.append(replyAll.length() == 0 ? "" : ", ").append(address[1]);
            }
        }
        Message prev = neighbour(box, message, -1);
        Message next = neighbour(box, message, 1);
        JSONObject json = new JSONObject().put("Id", message.id).put("From", message.from).put("FromFull", message.from)
                .put("To", message.to).put("ToList", message.to).put("CC", message.cc).put("ReplyTo", message.from)
                .put("ReplyAllTo", replyAll.toString()).put("ReplyAllCC", message.cc).put("Subject", message.subject)
                .put("SubjectRe", "Re: " + message.subject).put("SubjectFwd", "Fwd: " + message.subject)
                .put("Date", message.date).put("Prev", prev == null ? null : prev.id).put("Next", next == null ? null : next.id)
                .put("QuoteString", message.from + " wrote:").put("Unread", message.unread ? 1 : 0)
                .put("Flagged", message.flagged ? 1 : 0).put("Replied", message.replied ? 1 : 0)
                .put("Forwarded", message.forwarded ? 1 : 0).put("let_body", message.html)
                .put("let_body_converted", message.html).put("let_body_re_plain", message.plain)
                .put("Attachments", attachments).put("AttachHost", mService.attachHost()).put("FolderId", message.folder)
                .put("meta", meta(box, message.from));
        return Answer.legacy("OK", new JSONArray().put(json));
    }

    /** The sender's details (as the reader's footer reads them) where the sender is an account here or a named contact. */
    private JSONObject meta(Mailbox box, String from) throws Exception {
        List<String[]> sender = Mailbox.addresses(from);
        String address = sender.isEmpty() ? box.account.login : sender.get(0)[1];
        Account account = mService.account(address);
        Object[] contact = contacts(box).get(address);
        String about = account != null ? account.name : contact != null ? (String) contact[0] : "";
        return address.equalsIgnoreCase(box.account.login) || about.isEmpty() && (account == null || account.phone == null) ? null
                : new JSONObject().put("about", about).put("telephone", account == null ? null : account.phone);
    }

    private static Answer attachment(Mailbox box, String id) {
        for (Message message : box.messages.values()) {
            for (Attachment attachment : message.attachments) {
                if (attachment.id.equals(id)) {
                    return Answer.bytes(attachment.type, attachment.bytes);
                }
            }
        }
        return null;
    }

    /** The stored bytes of an attachment (its part id), for a thumbnail. */
    private Answer thumbnail(Call call) {
        for (Account account : mService.accounts()) {
            Mailbox box = mailbox(account);
            synchronized (box) {
                Answer answer = attachment(box, call.param("id"));
                if (answer != null) {
                    return answer;
                }
            }
        }
        return Answer.status(404);
    }

    // ---- sending

    private Answer sentmsg(Call call, Mailbox box) throws Exception {
        String function = nz(call.param("func_name"));
        String bundle = nz(call.param("message"));
        if ("upload".equals(function)) {
            Call.Part file = call.part("file");
            Attachment attachment = new Attachment(file.fileName(), file.contentType(), file.bytes());
            box.uploads.computeIfAbsent(bundle, b -> new ArrayList<>()).add(attachment);
            return Answer.legacy("OK", new JSONObject().put("id", attachment.id));
        } else if ("remove_attach".equals(function)) {
            for (List<Attachment> uploads : box.uploads.values()) {
                uploads.removeIf(attachment -> attachment.id.equals(call.param("id")));
            }
            return Answer.legacy("OK", new JSONObject());
        } else if ("get_params".equals(function)) {
            Message message = box.messages.get(nz(call.param("id")));
            String id = String.valueOf(Mailbox.IDS.incrementAndGet());
            JSONArray attachments = new JSONArray();
            for (Attachment attachment : message == null ? new ArrayList<Attachment>() : message.attachments) {
                box.uploads.computeIfAbsent(id, b -> new ArrayList<>()).add(attachment);
                attachments.put(new JSONObject().put("PartID", attachment.id).put("FileName", attachment.name)
                        .put("OriginalBodyLen", attachment.bytes.length).put("ContentType", attachment.type));
            }
            return Answer.legacy("OK", new JSONObject().put("MessageId", id).put("Attachments", attachments));
        }
        boolean draft = "1".equals(call.param("draft")) || "message_to_draft".equals(function);
        Message message = new Message();
        message.mid = message.id;
        message.from = "\"" + box.account.name + "\" <" + box.account.login + ">";
        message.to = nz(call.param("To"));
        message.cc = nz(call.param("CC"));
        message.subject = nz(call.param("Subject"));
        String body = nz(call.param("Body"));
        boolean html = "1".equals(call.param("HTMLMessage"));
        message.html = html ? body : escape(body).replace("\n", "<br>");
        message.plain = html ? Parser.unescapeEntities(body.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", ""), false) : body;
        List<String[]> recipients = Mailbox.addresses(message.to + "," + message.cc + "," + nz(call.param("BCC")));
        if (!draft && recipients.isEmpty()) {
            return Answer.legacy("OK", new JSONObject().put("Error", "No recipients"));
        }
        Message original = box.messages.get(nz(call.param("re_msg")));
        if (original != null) {
            original.replied = true;
            message.inReplyTo = original.mid;
        }
        Message forwarded = box.messages.get(nz(call.param("fwd_msg")));
        if (forwarded != null) {
            forwarded.forwarded = true;
            message.attachments.addAll(forwarded.attachments);
        }
        List<Attachment> uploads = box.uploads.remove(bundle);
        if (uploads != null) {
            message.attachments.addAll(uploads);
        }
        Message oldDraft = box.messages.get(nz(call.param("draft_msg")));
        if (oldDraft != null && oldDraft.folder == Mailbox.DRAFTS) {
            box.messages.remove(oldDraft.id);
        }
        message.folder = draft ? Mailbox.DRAFTS : Mailbox.SENT;
        box.add(message);
        if (!draft) {
            deliver(message, recipients);
        }
        return Answer.legacy("OK", new JSONObject().put("MessageId", message.id));
    }

    /** A copy of the message in the Inbox of each recipient that is an account here. */
    private void deliver(Message message, List<String[]> recipients) {
        Set<Account> accounts = new LinkedHashSet<>();
        for (String[] recipient : recipients) {
            Account account = mService.account(recipient[1]);
            if (account != null) {
                accounts.add(account);
            }
        }
        for (Account account : accounts) {
            Mailbox box = mailbox(account);
            Message copy = message.copy();
            mLater.get().add(() -> {
                synchronized (box) {
                    box.deliver(copy);
                }
                mService.say("delivered to " + account.login + ": " + copy.from + ": " + copy.subject);
            });
        }
    }

    private Answer bouncemsg(Call call, Mailbox box) throws Exception {
        Message message = box.messages.get(nz(call.param("id")));
        List<String[]> recipients = Mailbox.addresses(call.param("RedirectTo"));
        if (message == null || recipients.isEmpty()) {
            return Answer.legacy("OK", new JSONObject().put("Error", message == null ? "No message" : "No recipients"));
        }
        deliver(message, recipients);
        JSONArray statuses = new JSONArray();
        for (String[] recipient : recipients) {
            statuses.put(new JSONObject().put("email", recipient[1]).put("status", "SEND"));
        }
        return Answer.legacy("OK", statuses);
    }

    // ---- marks, moves, removal, spam, folders

    private static List<Message> byIds(Mailbox box, List<String> ids) {
        List<Message> messages = new ArrayList<>();
        for (String id : ids) {
            if (box.messages.containsKey(id)) {
                messages.add(box.messages.get(id));
            }
        }
        return messages;
    }

    /** Moves the messages to the folder; folder -1 removes them. False if there is no such folder. */
    private static boolean moveAll(Mailbox box, List<Message> messages, long folder) {
        if (folder != -1 && !box.folders.containsKey(folder)) {
            return false;
        }
        for (Message message : messages) {
            if (folder == -1) {
                box.messages.remove(message.id);
            } else {
                message.folder = folder;
            }
        }
        box.changed();
        return true;
    }

    private static Answer moved(boolean moved, long folder) throws JSONException {
        return Answer.legacy(moved ? "OK" : "NoFolder", new JSONObject().put("Folder", folder));
    }

    private Answer movemsg(Call call, Mailbox box) throws Exception {
        long folder = number(call, "folder", -1);
        if (box.folders.containsKey(folder) && !box.isOpen(folder)) {
            return Answer.legacy("AccessDenied", new JSONObject().put("Folder", folder));
        }
        return moved(moveAll(box, byIds(box, call.params("id")), folder), folder);
    }

    /**
     * The messages of the threads that the request names, each in the folder it names; with one,
     * one message of each thread: the one the request names (last_message), or the thread's first.
     */
    private static List<Message> threadMessages(Mailbox box, JSONArray threads, boolean one) throws JSONException {
        List<Message> messages = new ArrayList<>();
        for (int i = 0; i < threads.length(); i++) {
            JSONObject thread = threads.getJSONObject(i);
            List<Message> all = box.thread(thread.getString("id"), thread.getLong("folder"));
            Message named = box.messages.get(thread.optString("last_message"));
            messages.addAll(!one || all.isEmpty() ? all : Collections.singletonList(all.contains(named) ? named : all.get(0)));
        }
        return messages;
    }

    private Answer moveThreads(Mailbox box, Call call, long folder) throws Exception {
        return moveAll(box, threadMessages(box, new JSONArray(nz(call.param("threads"))), false), folder) ? Answer.api(200, null)
                : apiError("folder", new JSONObject().put("error", "not_exists"));
    }

    /** Marks of messages ({"name", "action", "ids": [message id]}) or of threads (ids: thread objects). */
    private Answer marks(Mailbox box, Call call, boolean threads) throws Exception {
        JSONArray marks = new JSONArray(nz(call.param("marks")));
        for (int i = 0; i < marks.length(); i++) {
            JSONObject mark = marks.getJSONObject(i);
            boolean set = "set".equals(mark.getString("action"));
            JSONArray ids = mark.getJSONArray("ids");
            List<Message> messages;
            if (!threads) {
                List<String> messageIds = new ArrayList<>();
                for (int j = 0; j < ids.length(); j++) {
                    messageIds.add(ids.getString(j));
                }
                messages = byIds(box, messageIds);
            } else {
                messages = threadMessages(box, ids, "flagged".equals(mark.getString("name")) && set);
            }
            for (Message message : messages) {
                if ("unread".equals(mark.getString("name"))) {
                    message.unread = set;
                } else {
                    message.flagged = set;
                }
            }
        }
        box.changed();
        return Answer.api(200, null);
    }

    private Answer clearfolder(Call call, Mailbox box) throws Exception {
        long folder = number(call, "folder", -1);
        if (!box.folders.containsKey(folder)) {
            return Answer.legacy("OK", new JSONObject().put("Error", "No folder"));
        }
        moveAll(box, box.list(folder), -1);
        return Answer.legacy("OK", new JSONObject());
    }

    private Answer folderlogin(Call call, Mailbox box) throws Exception {
        if ("1".equals(call.param("logout_all_folders"))) {
            box.opened.clear();
            return Answer.legacy("OK", new JSONObject());
        }
        long id = number(call, "folder", -1);
        Folder folder = box.folders.get(id);
        if (folder == null || folder.password == null || !folder.password.equals(URLDecoder.decode(nz(call.param("password")), "UTF-8"))) {
            return Answer.status(403);
        }
        box.opened.add(id);
        return Answer.legacy("OK", new JSONObject().put("Folder", id));
    }

    private Answer addFolder(Call call, Mailbox box) throws Exception {
        String name = nz(call.param("name")).trim();
        for (Folder folder : box.folders.values()) {
            if (name.isEmpty() || folder.name.equalsIgnoreCase(name)) {
                return apiError("name", new JSONObject().put("error", name.isEmpty() ? "empty" : "exists"));
            }
        }
        return Answer.api(200, new JSONObject().put("id", box.addFolder(name, null).id));
    }

    private Answer editFolder(Call call, Mailbox box) throws Exception {
        Folder folder = box.folders.get(number(call, "id", -1));
        if (folder == null || Mailbox.isSystem(folder.id)) {
            return apiError("folder", new JSONObject().put("error", folder == null ? "not_exists" : "system"));
        }
        if (call.param("name") != null && !call.param("name").trim().isEmpty()) {
            folder.name = call.param("name").trim();
        }
        box.changed();
        return Answer.api(200, new JSONObject().put("id", folder.id));
    }

    /** A removed folder's messages go to the Trash. */
    private Answer removeFolder(Call call, Mailbox box) throws Exception {
        Folder folder = box.folders.get(number(call, "id", -1));
        if (folder == null || Mailbox.isSystem(folder.id)) {
            return apiError("folder", new JSONObject().put("error", folder == null ? "not_exists" : "system"));
        }
        moveAll(box, box.list(folder.id), Mailbox.TRASH);
        box.folders.remove(folder.id);
        box.opened.remove(folder.id);
        for (Filter filter : box.filters) {
            filter.enabled &= filter.folder != folder.id;
        }
        return Answer.api(200, null);
    }

    // ---- search, suggestions, people

    private static long day(Call call, String day, String month, String year, boolean end) {
        if (call.param(year) == null) {
            return end ? Long.MAX_VALUE : Long.MIN_VALUE;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set((int) number(call, year, 0), (int) number(call, month, 1) - 1, (int) number(call, day, 1));
        calendar.add(Calendar.DAY_OF_MONTH, end ? 1 : 0);
        return calendar.getTimeInMillis() / 1000 - (end ? 1 : 0);
    }

    private static boolean contains(String text, String query) {
        return query == null || query.isEmpty() || "*".equals(query) || nz(text).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    private Answer gosearch(Call call, Mailbox box) throws Exception {
        String folder = call.param("q_folder");
        long from = day(call, "ddb", "dmb", "dyb", false);
        long to = day(call, "dde", "dme", "dye", true);
        List<Message> found = new ArrayList<>();
        for (Message message : box.list(folder == null || folder.isEmpty() ? null : Long.valueOf(folder))) {
            if (box.isOpen(message.folder) && contains(message.text(), call.param("q_query"))
                    && contains(message.from, call.param("q_from")) && contains(message.to + " " + message.cc, call.param("q_to"))
                    && contains(message.subject, call.param("q_subj"))
                    && (call.param("q_flag") == null || message.flagged == "2".equals(call.param("q_flag")))
                    && (call.param("q_read") == null || message.unread == "2".equals(call.param("q_read")))
                    && (call.param("q_attach") == null || !message.attachments.isEmpty())
                    && message.date >= from && message.date <= to) {
                found.add(message);
            }
        }
        long count = number(call, "count", 100);
        long start = (number(call, "page", 1) - 1) * count;
        JSONArray rows = new JSONArray();
        for (long i = Math.max(0, start); i < Math.min(found.size(), start + count); i++) {
            rows.put(row(found.get((int) i), number(call, "snippet_limit", 0)));
        }
        return Answer.legacy("OK", new JSONArray().put(nz(call.param("q_query"))).put(found.size()).put(rows));
    }

    /** Words of the stored mail that start with the typed text, most frequent first. */
    private Answer suggest(Call call, Mailbox box) throws Exception {
        String typed = URLDecoder.decode(new JSONArray(nz(call.param("data"))).optString(0, ""), "UTF-8").toLowerCase(Locale.ROOT);
        Map<String, Integer> words = new TreeMap<>();
        for (Message message : box.list(null)) {
            for (String word : message.text().split("[^\\p{L}\\p{N}@._-]+")) {
                if (word.length() > 1 && word.startsWith(typed)) {
                    words.merge(word, 1, Integer::sum);
                }
            }
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(words.entrySet());
        sorted.sort((a, b) -> b.getValue() - a.getValue());
        JSONArray response = new JSONArray();
        for (Map.Entry<String, Integer> word : sorted.subList(0, Math.min(10, sorted.size()))) {
            response.put(new JSONObject().put("word", word.getKey()).put("freq", word.getValue()));
        }
        return Answer.legacy("OK", new JSONObject().put("response", response));
    }

    /** The people the account wrote to or heard from: email to {name, messages}. */
    private static Map<String, Object[]> contacts(Mailbox box) {
        Map<String, Object[]> contacts = new LinkedHashMap<>();
        for (Message message : box.messages.values()) {
            boolean own = message.folder == Mailbox.SENT || message.folder == Mailbox.DRAFTS;
            for (String[] address : Mailbox.addresses(own ? message.to + "," + message.cc : message.from)) {
                if (!address[1].equals(box.account.login)) {
                    Object[] contact = contacts.computeIfAbsent(address[1], a -> new Object[] {address[0], 0});
                    contact[0] = address[0].isEmpty() ? contact[0] : address[0];
                    contact[1] = (Integer) contact[1] + 1;
                }
            }
        }
        return contacts;
    }

    private Answer abjs(Call call, Mailbox box) throws Exception {
        box.abjsHash = Accounts.newId();
        return Answer.json(new JSONObject().put("AbjsHash", box.abjsHash));
    }

    private Answer people(Call call, Mailbox box) throws Exception {
        if (box.abjsHash == null || !box.abjsHash.equals(call.param("hash"))) {
            return Answer.legacy("NoHash", new JSONObject());
        }
        JSONArray people = new JSONArray();
        for (Map.Entry<String, Object[]> contact : contacts(box).entrySet()) {
            people.put(new JSONObject().put("name", contact.getValue()[0]).put("email", contact.getKey()));
        }
        return Answer.legacy("OK", new JSONObject().put("people", people));
    }

    private Answer addressbook(Call call, Mailbox box) throws Exception {
        JSONArray contacts = new JSONArray();
        for (Map.Entry<String, Object[]> contact : contacts(box).entrySet()) {
            Account account = mService.account(contact.getKey());
            String name = (String) contact.getValue()[0];
            int space = name.indexOf(' ');
            JSONArray phones = new JSONArray();
            if (account != null && account.phone != null) {
                phones.put(new JSONObject().put("type", 2).put("phone_number", account.phone));
            }
            contacts.put(new JSONObject().put("email", contact.getKey())
                    .put("first_name", account != null ? account.firstName : space < 0 ? name : name.substring(0, space))
                    .put("last_name", account != null ? account.lastName : space < 0 ? "" : name.substring(space + 1))
                    .put("nick", account != null ? account.name : "").put("priority", contact.getValue()[1]).put("phones", phones));
        }
        return Answer.api(200, new JSONObject().put("contacts", contacts));
    }

    // ---- filters

    private Answer filters(Call call, Mailbox box) throws Exception {
        JSONArray filters = new JSONArray();
        for (Filter filter : box.filters) {
            filters.put(new JSONObject().put("id", filter.id).put("folder", filter.folder).put("read", filter.read)
                    .put("enabled", filter.enabled).put("from", new JSONArray(filter.from)));
        }
        return Answer.api(200, new JSONObject().put("filters", filters));
    }

    /** Adds a filter, or edits the one the filter's id names, and applies it to the folders it names. */
    private Answer saveFilter(Call call, Mailbox box) throws Exception {
        JSONObject json = new JSONObject(nz(call.param("filter")));
        Filter filter = null;
        for (Filter f : box.filters) {
            filter = f.id.equals(json.optString("id", null)) ? f : filter;
        }
        JSONArray from = json.optJSONArray("from");
        if (json.has("id") && filter == null || !box.folders.containsKey(json.optLong("folder", -1)) || from == null || from.length() == 0) {
            return Answer.json(new JSONObject().put("status", 400).put("error", filter == null && json.has("id") ? "not_exists" : "invalid"));
        }
        if (filter == null) {
            filter = new Filter();
            box.filters.add(filter);
        }
        filter.from.clear();
        for (int i = 0; i < from.length(); i++) {
            filter.from.add(from.getString(i));
        }
        filter.folder = json.getLong("folder");
        filter.read = json.optBoolean("read");
        filter.enabled = true;
        JSONArray applyTo = json.optJSONArray("apply_to");
        for (int i = 0; applyTo != null && i < applyTo.length(); i++) {
            for (Message message : box.list(applyTo.getLong(i))) {
                if (filter.matches(message)) {
                    message.folder = filter.folder;
                    message.unread &= !filter.read;
                }
            }
        }
        box.changed();
        return Answer.api(200, new JSONObject().put("id", filter.id));
    }

    private Answer removeFilters(Call call, Mailbox box) throws Exception {
        List<String> ids = call.params("ids");
        box.filters.removeIf(filter -> ids.contains(filter.id));
        return Answer.api(200, null);
    }
}
