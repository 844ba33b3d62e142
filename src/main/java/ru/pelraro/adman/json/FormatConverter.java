/*
 * Rewrites an HTML page that embeds banner data in a script into a JSON string, and returns any
 * other input unchanged.
 */
package ru.pelraro.adman.json;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "FormatConverter")
public class FormatConverter {

    private static final Log log = Log.getLog(FormatConverter.class);

    // Turns an HTML page with embedded banners data into JSON: the page without the data
    // becomes "html_wrapper", followed by the fields of the embedded banners object.
    public static String extractBannersJson(final String xml) {
        String json = xml;
        // Only input starting exactly with the lowercase doctype is converted; each later search
        // likewise returns the input untouched when its marker is missing.
        if (json.indexOf("<!doctype html>")!=0) {
            return json;
        }
        String BANNERS_PREFIX = "bannersJSON:";
        int bannersIndex = json.indexOf(BANNERS_PREFIX);
        if (bannersIndex<0) {
            return json;
        }
        int beginIndex = bannersIndex + BANNERS_PREFIX.length();
        String BEGIN_DELIMITER = "{";
        int indexOfJsonPart = json.indexOf(BEGIN_DELIMITER, beginIndex);
        if (indexOfJsonPart < beginIndex) {
            return json;
        }
        String END_DELIMITER = "};";
        int indexOfJsonPartEnd = json.indexOf(END_DELIMITER, indexOfJsonPart);
        if (indexOfJsonPartEnd < indexOfJsonPart + BEGIN_DELIMITER.length()) {
            return json;
        }
        String SCRIPT_END = "</script>";
        int indexOfScriptEnd = json.indexOf(SCRIPT_END, indexOfJsonPartEnd);
        if (indexOfScriptEnd < indexOfJsonPartEnd) {
            return json;
        }
        // The wrapper keeps the page up to the prefix, puts an empty string literal where the
        // object was, and resumes at the closing script tag; for example
        // "bannersJSON:{"a":1};x</script>" becomes "bannersJSON:''};</script>".
        json = json.substring(0, beginIndex) + "''" + END_DELIMITER +
                json.substring(indexOfScriptEnd);
        // Only double quotes are rewritten, so the page can sit inside the quoted html_wrapper
        // value.
        json = json.replace("\"", "\'");

        json = "{\"html_wrapper\":" + "\"" + json + "\"," +
                xml.substring(indexOfJsonPart + BEGIN_DELIMITER.length(), indexOfJsonPartEnd);

        log.d("json=" + json);
        return json;
    }
}
