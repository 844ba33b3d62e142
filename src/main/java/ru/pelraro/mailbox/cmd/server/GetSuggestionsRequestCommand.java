/*
 * Requests search-word suggestions for a partial word from cgi-bin/gosearch_ajax and turns the
 * JSON reply into an unmodifiable list of MessageSuggestion word and frequency pairs. Params
 * URL-encodes the partial word once, in its constructor. The getter then wraps the stored text in
 * a one-element JSON-array-like string for the "data" parameter. parseSuggestions rejects any body
 * containing "FAIL" and otherwise reads element 2 of the top-level array. Any JSON problem is
 * turned into a PostExecuteException, so no partial list is ever returned.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.fragments.mailbox.MessageSuggestion;
import ru.pelraro.mailbox.content.MailboxContext;

@UrlPath(segments = {"cgi-bin", "gosearch_ajax"})
public class GetSuggestionsRequestCommand extends AbstractGzipCommand {

    public static class Params extends CommandParams {
        @Param(method = HttpMethod.GET, name = "func_name")
        private static final String FUNC_NAME = "ajax_suggest";
        /**
         * The parameter name is sent exactly as spelled here.
         */
        @Param(method = HttpMethod.GET, name = "x-emial")
        private static final String X_EMAIL = "mail";
        @Param(method = HttpMethod.GET, name = "ajax_call")
        private static final String AJAX_CALL = String.valueOf(1);
        @Param(method = HttpMethod.GET, name = "data", useGetter = true, getterName = "getSubWord")
        private final String mSubWord;

        /**
         * Encoding happens before storage, so equals and hashCode compare encoded text. If
         * encoding fails, the empty string is stored and the request sends [""].
         */
        public Params(MailboxContext mailboxContext, String subWord) {
            super(mailboxContext);
            String encode;
            try {
                encode = URLEncoder.encode(subWord, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                encode = "";
                e.printStackTrace();
            }
            this.mSubWord = encode;
        }

        public String getSubWord() {
            // The brackets and quotes are added after encoding, so they are not escaped. For
            // "hello world", the stored text is "hello+world" and the value sent is
            // ["hello+world"].
            return "[\"" + this.mSubWord + "\"]";
        }

        /**
         * Equality requires the exact same class, superclass equality, and equal encoded words,
         * with two null words also counting as equal.
         */
        @Override
        public boolean equals(Object o) {
            boolean z = false;
            if (this == o) {
                z = true;
            } else if (o != null && getClass() == o.getClass()) {
                if (!super.equals(o)) {
                    return false;
                }
                Params params = (Params) o;
                return this.mSubWord != null ? this.mSubWord.equals(params.mSubWord) : params.mSubWord == null;
            }
            return z;
        }

        @Override
        public int hashCode() {
            int i = 0;
            // The result is super.hashCode() * 31 plus the word hash, or plus 0 when the word is
            // null.
            int hashCode = super.hashCode() * 31;
            if (this.mSubWord != null) {
                i = this.mSubWord.hashCode();
            }
            return i + hashCode;
        }
    }

    public static class SuggestionsResult {
        private final List<MessageSuggestion> suggestions;

        public SuggestionsResult(List<MessageSuggestion> suggestions) {
            // Callers get a read-only view, so they cannot change the suggestions through
            // getSuggestions.
            this.suggestions = Collections.unmodifiableList(suggestions);
        }

        public List<MessageSuggestion> getSuggestions() {
            return this.suggestions;
        }
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return parseSuggestions(response);
    }

    public GetSuggestionsRequestCommand(Context context, Params params) {
        super(context, params);
    }

    protected SuggestionsResult parseSuggestions(Response response) throws PostExecuteException {
        // This checks for the substring anywhere in the raw body, before any JSON parsing.
        if (response.getText().contains("FAIL")) {
            throw new PostExecuteException();
        }
        List<MessageSuggestion> suggestions = new ArrayList<>();
        try {
            // The body must be a JSON array whose element at index 2 is an object holding a
            // "response" array. For example, [0,0,{"response":[{"word":"hello","freq":12}]}] gives
            // a single suggestion "hello" with frequency 12.
            JSONArray suggestionsJSONArray = ((JSONObject) new JSONArray(response.getText()).get(2)).getJSONArray("response");
            for (int i = 0; i < suggestionsJSONArray.length(); i++) {
                JSONObject suggestionObject = suggestionsJSONArray.getJSONObject(i);
                MessageSuggestion suggestion = new MessageSuggestion();
                // Each entry must have both a string "word" and an int "freq". If any entry is
                // missing one, the JSONException below discards the whole list.
                suggestion.setWord(suggestionObject.getString("word"));
                suggestion.setFrequency(suggestionObject.getInt("freq"));
                suggestions.add(suggestion);
            }
            return new SuggestionsResult(suggestions);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new PostExecuteException();
        }
    }
}
