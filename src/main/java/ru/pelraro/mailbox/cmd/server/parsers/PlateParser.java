/*
 * Parses a JSON object into a Plate with an id, a type, a start counter and optional display
 * fields. When the type resolves to CUSTOM, a CustomPlateInfo is also built, holding styled text
 * lines and buttons, and each button carries intent data. Every color string is checked with
 * Color.parseColor, and an empty or bad one surfaces as JSONException, so one bad color fails the
 * whole plate. The keys id and startCounter are required, and so are texts and each color on a
 * custom plate; most other keys fall back to defaults.
 */
package ru.pelraro.mailbox.cmd.server.parsers;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.CustomPlateInfo;
import ru.pelraro.mailbox.content.Plate;
import ru.pelraro.mailbox.content.PlateType;
import ru.pelraro.util.FileSizeFormatter;

public class PlateParser extends JsonParser {

    @Override
    public Object parse(JSONObject data) throws JSONException {
        return parsePlate(data);
    }

    public Plate parsePlate(JSONObject jsonObject) throws JSONException {
        Plate plate = new Plate();
        plate.setId(jsonObject.getString("id"));
        String type = readType(jsonObject);
        plate.setTypeId(PlateType.create(type.toUpperCase()));

        if (PlateType.create(type).equals(PlateType.CUSTOM)) {
            plate.setCustomPlateInfo(buildCustomPlateInfo(jsonObject));
        }

        // startCounter is read with getInt, so it must be present and numeric or the parse fails.
        plate.setCounter(jsonObject.getInt("startCounter"));
        plate.setSummary(FileSizeFormatter.getOptString(jsonObject, "text", null));
        plate.setBtnText(FileSizeFormatter.getOptString(jsonObject, "btnText", null));
        plate.setImgUrl(FileSizeFormatter.getOptString(jsonObject, "imgUrl", null));
        plate.setSocialShareType(FileSizeFormatter.getOptString(jsonObject,"network", null));
        plate.setTrackingUrl(FileSizeFormatter.getOptString(jsonObject, "trackUrl", null));
        // The domains array is kept as its JSON text, not as a list; when the key is absent,
        // setDomains is not called.
        if (jsonObject.has("domains")) {
            plate.setDomains(jsonObject.getJSONArray("domains").toString());
        }
        return plate;
    }

    /**
     * Falls back to the id when no type key is present; a missing id then throws.
     */
    private String readType(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("type")) {
            return jsonObject.getString("type");
        }
        return jsonObject.getString("id");
    }

    /**
     * Custom fields are read with optString and optBoolean, so a missing image or close-button key
     * yields an empty string or false instead of failing.
     */
    private CustomPlateInfo buildCustomPlateInfo(JSONObject jsonObject) throws JSONException {
        CustomPlateInfo info = new CustomPlateInfo();
        info.setImageUrl(jsonObject.optString("image"));
        info.setType(jsonObject.optString("id"));
        info.setVisibleCloseButton(jsonObject.optBoolean("visible-close-button"));

        // Texts are required here because parseTexts uses getJSONArray, while buttons are
        // optional.
        info.setTexts(parseTexts(jsonObject));
        info.setButtons(parseButtons(jsonObject));
        return info;
    }

    /**
     * A missing buttons array gives an empty list. Each element must be an object with valid fill
     * and text colors, while the stroke color is optional.
     */
    private List<CustomPlateInfo.Button> parseButtons(JSONObject jsonObject) throws JSONException {
        JSONArray jsonArray = jsonObject.optJSONArray("buttons");
        List<CustomPlateInfo.Button> buttons = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonButton = jsonArray.getJSONObject(i);
                CustomPlateInfo.Button button = new CustomPlateInfo.Button();
                button.setFillColor(readColor(jsonButton, "fill-color"));
                button.setTextColor(readColor(jsonButton, "text-color"));
                button.setStrokeColor(readOptionalColor(jsonButton, "stroke-color"));
                button.setTitle(jsonButton.optString("title"));
                button.setIntentInfo(parseIntentInfo(jsonButton));
                buttons.add(button);
            }
        }
        return buttons;
    }

    /**
     * Required color: getString throws on a missing key, and validateColor then rejects empty or
     * unparsable values.
     */
    private String readColor(JSONObject jsonButton, String colorAttribute) throws JSONException {
        String result = jsonButton.getString(colorAttribute);
        validateColor(result);
        return result;
    }

    /**
     * Optional color: an absent or empty value comes back as an empty string without validation,
     * and any other value must parse.
     */
    private String readOptionalColor(JSONObject jsonButton, String colorAttribute) throws JSONException {
        String color = jsonButton.optString(colorAttribute);
        if (!TextUtils.isEmpty(color)) {
            validateColor(color);
        }
        return color;
    }

    /**
     * Without a payload the button gets an IntentInfo with no fields set. When a payload exists it
     * must contain an intent object, because getJSONObject throws otherwise.
     */
    private CustomPlateInfo.Button.IntentInfo parseIntentInfo(JSONObject jsonButton) throws JSONException {
        CustomPlateInfo.Button.IntentInfo intentInfo = new CustomPlateInfo.Button.IntentInfo();
        JSONObject payload = jsonButton.optJSONObject("payload");
        if (payload != null) {
            JSONObject intent = payload.getJSONObject("intent");
            if (intent != null) {
                intentInfo.setAction(intent.optString("action"));
                intentInfo.setUri(intent.optString("uri"));
                intentInfo.setCategory(intent.optString("category"));
                intentInfo.setType(intent.optString("mime-type"));
                intentInfo.setComponentClassName(intent.optString("class-name"));
                intentInfo.setComponentPackage(intent.optString("package"));
                intentInfo.setExtras(parseExtras(intent));
            }
        }
        return intentInfo;
    }

    /**
     * extras is an array of objects whose key/value pairs are merged into one map, and a later
     * duplicate key overwrites an earlier one: [{"a":"1"},{"a":"2"}] yields a=2. Each element is
     * cast to JSONObject, so a non-object element throws ClassCastException.
     */
    private Map<String, String> parseExtras(JSONObject jsonButton) throws JSONException {
        JSONArray jsonArray = jsonButton.optJSONArray("extras");
        Map<String, String> result = new HashMap<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                Iterator<String> iterator = jsonObject.keys();
                String key;
                while (iterator.hasNext()) {
                    key = iterator.next();
                    result.put(key, jsonObject.getString(key));
                }
            }
        }
        return result;
    }

    private List<CustomPlateInfo.TextInfo> parseTexts(JSONObject jsonObject) throws JSONException {
        JSONArray jsonArray = jsonObject.getJSONArray("texts");
        List<CustomPlateInfo.TextInfo> infos = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            CustomPlateInfo.TextInfo info = new CustomPlateInfo.TextInfo();
            // Only the LEFT, RIGHT and CENTER_HORIZONTAL gravity values are kept. Any other number
            // becomes NO_GRAVITY, including a missing key, which optInt reads as 0.
            int alignment = object.optInt("alignment");
            if (alignment != Gravity.LEFT && alignment != Gravity.RIGHT && alignment != Gravity.CENTER_HORIZONTAL) {
                alignment = Gravity.NO_GRAVITY;
            }
            info.setAlignment(alignment);
            // A missing size is stored as -1.
            info.setSize(object.optInt("size", -1));
            String textColor = object.getString("color");
            validateColor(textColor);
            info.setTextColor(textColor);
            info.setText(object.optString("body"));
            infos.add(info);
        }
        return infos;
    }

    /**
     * Color.parseColor is called only to check the string. Its IllegalArgumentException is
     * rethrown as JSONException so callers see a single failure type.
     */
    private void validateColor(String color) throws JSONException {
        if (TextUtils.isEmpty(color)) {
            throw new JSONException("text color is empty");
        }
        try {
            Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.getMessage());
        }
    }

}
