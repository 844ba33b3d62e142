/*
 * Turns one attachment JSON object from the server into an Attach, filling id, file id, decoded
 * name, size, content type and thumbnail flag, and linking it to the message content and account
 * given to the constructor. parseJson only forwards to parseAttach, which ends by calling the
 * static buildDownloadLink with the host and the decoded name.
 */
package ru.pelraro.mailbox.cmd.server.parsers;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.UrlDecodeUtils;
import ru.pelraro.util.FileSizeFormatter;

public class AttachParser extends JsonParser {
	private MailMessageContent messageContent;
    private String accountName;
	private String host;

    public AttachParser(MailMessageContent messageContent, String accountName, String host) {
		this.messageContent = messageContent;
        this.accountName = accountName;
		this.host = host;
    }

    @Override
    public Object parseJson(JSONObject json) throws JSONException {
		return parseAttach(json);
	}

	public Attach parseAttach(JSONObject json) throws JSONException {
		Attach attach = new Attach();
		attach.setId(json.getString("PartID"));
        attach.setFileId(FileSizeFormatter.optString(json, "FileId", null));
		String attachName = json.getString("FileName");
		// An empty FileName falls back to the Subject field; both keys are read with getString, so
		// a missing one throws JSONException.
		if (attachName.equals("")) {
			attachName = json.getString("Subject");
		}
        if (attachName != null) {
            attachName = UrlDecodeUtils.decode(attachName);
        }
		attach.setAttachName(attachName);
		long attachSize = FileSizeFormatter.optLong(json, "OriginalBodyLen", 0L);
		// A size of 0 from OriginalBodyLen falls back to the FileSize string; if that is not a
		// number the exception is only printed and the size stays 0.
		if (attachSize == 0) {
			try {
				attachSize = Long.parseLong(FileSizeFormatter.optString(json, "FileSize", "0"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		attach.setAttachBodyLength(attachSize);
		attach.setAttachContentType(json.getString("ContentType"));
		// True only when ShowThumbnail is present, not JSON null and equal to 1.
		attach.setShowThumbnails(!json.isNull("ShowThumbnail") && json.getInt("ShowThumbnail") == 1);
		attach.setMessageContent(messageContent);
        attach.setAccountName(accountName);
        attach.setDownloadLink(buildDownloadLink(host, attachName, attach.getPartId()));
		return attach;
	}

    /**
     * Returns null unless host, file name and part id are all non-empty. The name is form-encoded
     * and used unchanged as the path, e.g. host "h", name "a b.txt" and id "3" give an https link
     * with path a+b.txt and query id=3&mode=attachment&notype=1.
     */
    public static String buildDownloadLink(String host, String fileName, String partId) {
        String link = null;
        if(!TextUtils.isEmpty(host) && !TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(partId)) {
            Uri.Builder downloadUriBuilder = new Uri.Builder();
            try {
                link = downloadUriBuilder.scheme("https").encodedAuthority(host).appendEncodedPath(URLEncoder.encode(fileName, "utf-8"))
                        .appendQueryParameter("id", partId)
                        .appendQueryParameter("mode", "attachment")
                        .appendQueryParameter("notype", "1")
						.build().toString();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        return link;
    }
}
