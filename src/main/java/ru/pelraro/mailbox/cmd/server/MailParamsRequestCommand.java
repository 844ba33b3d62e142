/*
 * Requests the send parameters of one mail by its id and turns the JSON reply into a MailParams
 * holding the message id plus its regular and inline attachments. The reply is a JSON array whose
 * third element carries the data. createDelegate inspects that element first, so a locked folder
 * yields a FOLDER_ACCESS_DENIED status, while any other OK reply goes through parseResponse, which
 * onPostExecuteRequest also calls directly. Params supplies fixed GET query values plus the mail
 * id, and MailParams later splits the combined attachment list by disposition.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.parsers.AttachParser;
import ru.pelraro.mailbox.cmd.server.parsers.InlineImageParser;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@UrlPath(segments = {"cgi-bin", "sentmsg"})
@CommandProtocol(type = "LEGACY_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logTag = "MailParamsRequestCommand", logLevel = Level.I)
public class MailParamsRequestCommand extends AbstractGzipCommand {

    // Hands the base command a fresh delegate from createDelegate on every call, so the status of
    // an OK reply is decided by the IsSecure check there.
    @Override
    protected NetworkCommand.ResponseDelegate getCustomDelegate() {
        return createDelegate();
    }

    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return parseResponse(response);
    }

    public MailParamsRequestCommand(Context context, Params params) {
        super(context, params);
    }

    // Reads the element at index 2 of the reply array as an object. A shorter array, a non-object
    // element or a missing MessageId throws JSONException, which is rethrown as
    // PostExecuteException. Regular attachments come first and inline images are appended after
    // them, so the list keeps that order.
    protected MailParams parseResponse(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        List<Attach> attachments = new ArrayList();
        try {
            JSONObject jsonObject = new JSONArray(response.getText()).getJSONObject(2);
            JSONArray attachesArray = FileSizeFormatter.optJSONArray(jsonObject, "Attachments");
            // When the reply has no Attachments array, the list stays the initial empty one and
            // only inline images end up in it.
            if (attachesArray != null) {
                // The parser is given only the profile login. Its result replaces the empty list
                // and then receives the inline images.
                List<Attach> parsedAttachments = new AttachParser(null, getMailboxContext().getProfile().getLogin(), null).parseArray(attachesArray);
                attachments = parsedAttachments;
            }
            String messageId = jsonObject.getString("MessageId");
            attachments.addAll(new InlineImageParser().parseInlineImages(jsonObject));
            return new MailParams(messageId, attachments);
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    protected CommandStatusHelper<Params, MailParams>.Delegate createDelegate() {
        return new DefaultDelegate() {
            @Override
            protected CommandStatus<?> onResponseOk(NetworkCommand.Response response) {
                try {
                    // The reply text is parsed here and again inside parseResponse. get(2) returns
                    // the raw element, so a non-object value can be tested without throwing.
                    Object object = new JSONArray(response.getText()).get(2);
                    // An IsSecure marker in place of the message data means the folder is locked
                    return ((object instanceof JSONObject) && ((JSONObject) object).has("IsSecure")) ? new CommandStatus.FOLDER_ACCESS_DENIED(Long.valueOf(MailParamsRequestCommand.this.getMailboxContext().getFolderId())) : new CommandStatus.OK<MailParams>(MailParamsRequestCommand.this.parseResponse(response));
                } catch (NetworkCommand.PostExecuteException e) {
                    // Both kinds of parse failure become an ERROR status carrying the exception
                    // rather than propagating out of the delegate.
                    return new CommandStatus.ERROR<>(e);
                } catch (JSONException e2) {
                    return new CommandStatus.ERROR<>(e2);
                }
            }
        };
    }

    // Holds the message id and one combined attachment list; the getters filter that list instead
    // of keeping separate lists.
    public static class MailParams {
        final String messageId;
        final List<Attach> attachments;

        public MailParams(String messageId, List<Attach> attaches) {
            this.messageId = messageId;
            this.attachments = attaches;
        }

        /**
         * Returns a new collection with only ATTACHMENT-disposition entries and leaves the stored
         * list unchanged.
         */
        public List<Attach> getAttachments() {
            return (List) CollectionUtils.select(this.attachments, new Predicate() {
                @Override
                public boolean evaluate(Object obj) {
                    return matchesAttachment((Attach) obj);
                }

                public boolean matchesAttachment(Attach attach) {
                    return attach.getDisposition() == Attach.Disposition.ATTACHMENT;
                }
            });
        }

        public String getMessageId() {
            return this.messageId;
        }

        /**
         * Uses the same filter for INLINE disposition. Entries with any disposition other than
         * these two are returned by neither getter.
         */
        public List<Attach> getInlineAttachments() {
            return (List) CollectionUtils.select(this.attachments, new Predicate() {
                @Override
                public boolean evaluate(Object obj) {
                    return matchesAttachment((Attach) obj);
                }

                public boolean matchesAttachment(Attach object) {
                    return object.getDisposition() == Attach.Disposition.INLINE;
                }
            });
        }
    }

    // Each static field is a constant GET query value sent with every request; only mMailId, sent
    // as "id", varies.
    public static class Params extends CommandParams {
        @Param(method = HttpMethod.GET, name = "ajax_call")
        private static final String AJAX_CALL = String.valueOf(1);
        @Param(method = HttpMethod.GET, name = "drafts")
        private static final String DRAFTS = "";
        @Param(method = HttpMethod.GET, name = "first")
        private static final String FIRST = String.valueOf(1);
        @Param(method = HttpMethod.GET, name = "func_name")
        private static final String FUNC_NAME = "get_params";
        @Param(method = HttpMethod.GET, name = "jsb")
        private static final String JSB = String.valueOf(1);
        @Param(method = HttpMethod.GET, name = "jsv")
        private static final String JSV = String.valueOf(3);
        @Param(method = HttpMethod.GET, name = "let_body_type")
        private static final String BODY_TYPE = "let_body_converted";
        @Param(method = HttpMethod.GET, name = "mobile")
        private static final String MOBILE = String.valueOf(1);
        @Param(method = HttpMethod.GET, name = "no_banner")
        private static final String NO_BANNER = "Y";
        @Param(method = HttpMethod.GET, name = "noredir")
        private static final String NO_REDIR = String.valueOf(1);
        @Param(method = HttpMethod.GET, name = "id")
        private final String mMailId;

        public Params(MailboxContext mailboxContext, String mailId) {
            super(mailboxContext);
            this.mMailId = mailId;
        }

        /**
         * Equal only when the base params are equal and the mail ids match, with two null ids
         * counting as equal.
         */
        @Override
        public boolean equals(Object o) {
            boolean z = true;
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            if (!super.equals(o)) {
                return false;
            }
            Params that = (Params) o;
            if (this.mMailId != null) {
                if (this.mMailId.equals(that.mMailId)) {
                    return z;
                }
            } else if (that.mMailId == null) {
                return z;
            }
            z = false;
            return z;
        }

        /**
         * Combines the base hash and the id hash from the same parts equals compares, so equal
         * params hash alike.
         */
        @Override
        public int hashCode() {
            return (super.hashCode() * 31) + (this.mMailId != null ? this.mMailId.hashCode() : 0);
        }
    }
}
