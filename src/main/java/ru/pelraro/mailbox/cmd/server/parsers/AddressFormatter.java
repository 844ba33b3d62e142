/*
 * Builds a comma-separated address list from a JSON array of address objects, writing each entry
 * as a quoted display name followed by the email in angle brackets. It also strips HTML down to
 * plain text. Each name is passed through StringUtils.normalize and then unquote before it is
 * inserted.
 */
package ru.pelraro.mailbox.cmd.server.parsers;

import android.text.Html;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.StringUtils;

public class AddressFormatter {
    public static String formatAddresses(JSONArray addresses) throws JSONException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length(); ++i) {
            JSONObject address = (JSONObject) addresses.get(i);
            sb.append('"').append(formatName(address.optString("name"))).append("\" <").append(address.getString("email")).append(">");
            // The comma goes only between entries, so two addresses give "\"A\" <a@x>,\"B\" <b@y>"
            // with no trailing separator.
            if (i < addresses.length() - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    public static String stripHtml(String html) {
        return String.valueOf(Html.fromHtml(html));
    }

    private static String formatName(String name) {
        return unquote(StringUtils.normalize(name));
    }

    private static String unquote(String name) {
        if (!TextUtils.isEmpty(name)) {
            // The length check keeps a lone quote character away from substring(1, 0), which would
            // throw.
            if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1) {
                name = StringUtils.clean(name.substring(1, name.length() - 1));
            } else {
                name = StringUtils.clean(name);
            }
        }
        return name;
    }
}
