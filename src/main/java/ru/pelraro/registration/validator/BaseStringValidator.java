/*
 * Shared base for the string validators. It supplies a helper that collects each distinct
 * character matched by a regex, and an error result that lists those characters in a readable
 * sentence. Subclasses call getInvalidChars with their own pattern and wrap a non-empty list in
 * InvalidCharsResult.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.resources.R;
import ru.pelraro.util.log.Log;

public abstract class BaseStringValidator extends UserDataValidator<String> {

    protected final String mSpaceLabel;

    protected BaseStringValidator(Context context) {
        // The label is resolved once here so that a space can be named in error messages instead
        // of showing as blank.
        mSpaceLabel = context.getString(R.string.space_label);
    }

    public String getSpaceLabel() {
        return mSpaceLabel;
    }

    /**
     * Walks every match of the pattern and splits each match into single characters, keeping
     * first-seen order without duplicates. For the pattern "[^a-z]+" and the data "a#b #", the
     * result is ["#", space label]. An empty list means nothing matched.
     */
    protected List<String> getInvalidChars(String pattern, String data) {
        Matcher matcher = Pattern.compile(pattern).matcher(data);
        List<String> invalidChars = new ArrayList<String>();
        while (matcher.find()) {
            String group = matcher.group(0);
            for (char c : group.toCharArray()) {
                String invalidChar = c == ' ' ? getSpaceLabel() : String.valueOf(c);
                if (!invalidChars.contains(invalidChar)) {
                    invalidChars.add(invalidChar);
                }
            }
        }
        return invalidChars;
    }

    public static class InvalidCharsResult extends ResStrResult {

        private final Log LOG = Log.getLog(InvalidCharsResult.class);
        List<String> charsList;

        InvalidCharsResult(int stringResId, List<String> charsList) {
            super(stringResId);
            // An empty list would produce a message with no characters, so construction rejects
            // it.
            if (charsList.isEmpty()) {
                throw new IllegalArgumentException("charsList must be not empty");
            }
            this.charsList = charsList;
        }

        @Override
        public String getErrorMessage(Context context) {
            if (charsList.size() == 1) {
                return super.getErrorMessage(context) + " " + charsList.get(0);
            }

            // For ["#", "$", "%"] this builds: message + " #, $ " + separator + " %". All items
            // but the last are comma-joined, and the last follows the separator string.
            return super.getErrorMessage(context) + " " +
                    TextUtils.join(", ", charsList.subList(0, charsList.size() - 1)) +
                    " " + context.getString(R.string.last_item_separator) +
                    " " + charsList.get(charsList.size() - 1);
        }

        public List<String> getCharsList() {
            return charsList;
        }
    }

}
