/*
 * One answer of the mail service stand-in (see MailService): status code, content type, body
 * and headers, with the two answer forms of the app's parsers (legacy cgi-bin arrays and api/v1
 * objects).
 */
package mailservice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Answer {

    final int code;
    final String contentType;
    final byte[] bytes;
    final List<String[]> headers = new ArrayList<>();

    private Answer(int code, String contentType, byte[] bytes) {
        this.code = code;
        this.contentType = contentType;
        this.bytes = bytes;
    }

    public static Answer json(Object jsonObjectOrArray) {
        return new Answer(200, "application/json; charset=utf-8", jsonObjectOrArray.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static Answer bytes(String contentType, byte[] bytes) {
        return new Answer(200, contentType, bytes);
    }

    public static Answer status(int code) {
        return new Answer(code, null, new byte[0]);
    }

    /** The legacy cgi-bin answer: ["AjaxResponse", status, items...]. */
    public static Answer legacy(Object... items) {
        JSONArray array = new JSONArray().put("AjaxResponse");
        for (Object item : items) {
            array.put(item);
        }
        return json(array);
    }

    /** The api/v1 answer: {"status": status, "body": body}. */
    public static Answer api(int status, Object body) {
        try {
            return json(new JSONObject().put("status", status).put("body", body == null ? new JSONObject() : body));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public Answer cookie(String name, String value) {
        return header("Set-Cookie", name + "=" + value + "; path=/");
    }

    public Answer header(String name, String value) {
        headers.add(new String[] {name, value});
        return this;
    }
}
