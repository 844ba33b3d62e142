/*
 * Adapts JsonMessageParser to the JsonParser contract, reading the profile login once at
 * construction so every parsed message carries that account name.
 */
package ru.pelraro.mailbox.cmd.server.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class MessageParser extends JsonParser {
    private JsonMessageParser messageParser;

    public MessageParser(MailboxContext mailboxContext, int maxSubjectLength) {
        // maxSubjectLength is passed through as the subject limit used by truncate.
        messageParser = new JsonMessageParser(mailboxContext.getProfile().getLogin(), maxSubjectLength);
	}

	@Override
	public Object parseJson(JSONObject json) throws JSONException {
		return parse(json);
	}
	
	public MailMessage parse(JSONObject json) throws JSONException {
        return messageParser.parseMessage(json);
	}
}
