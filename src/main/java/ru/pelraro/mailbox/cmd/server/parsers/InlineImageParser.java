/*
 * Extracts inline-image references from a message's map_inline_img string by regex instead of JSON
 * parsing, making one Attach per key and cid pair.
 */
package ru.pelraro.mailbox.cmd.server.parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.Attach;

public class InlineImageParser {

    /**
     * A key of digits and semicolons paired with a value starting "cid:", matched only when the
     * closing quote is followed by a comma or the end of input, e.g. "1;2":"cid:x", gives key 1;2
     * and value cid:x.
     */
    private static final Pattern CID_PATTERN = Pattern.compile("\"([0-9;]+)\"\\s*:\\s*\"(cid:.*?)\"(?:$|,)");

    public List<Attach> parseInlineImages(JSONObject message) throws JSONException {
        // A missing field reads as an empty string, so the result is an empty list.
        String inlineImg = message.optString("map_inline_img");
        List<Attach> result = new ArrayList<>();
        Matcher matcher = CID_PATTERN.matcher(inlineImg);
        while (matcher.find()) {
            if (matcher.groupCount() == 2) {
                String key = matcher.group(1);
                String value = matcher.group(2);
                result.add(new Attach(key, value));
            }
        }

        return result;
    }
}
