/*
 * Passes the ids of the messages on screen to the prefetcher, carried through a sync Bundle as a
 * JSON array string. putMessageIds writes that string; handle reads it back, parses it and hands
 * the list to onMessagesOnScreen.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

public class MessagesOnScreenEvent extends PrefetchEventHandler {

    public MessagesOnScreenEvent(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handle(MailboxContext mailboxContext) {
        List<String> ids;
        try {
            // If the string is not a valid JSON array, parsing throws, the stack trace is printed,
            // and the prefetcher is not called.
            ids = parseMessageIds(getExtras().getString("EXTRA_MSG_IDS"));
            getPrefetcher().onMessagesOnScreen(mailboxContext, ids);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private List<String> parseMessageIds(String messageIds) throws JSONException {
        List<String> result = new ArrayList<>();
        // The string ["a","b"] yields the list [a, b], in array order.
        JSONArray jsonArray = new JSONArray(messageIds);
        for (int i = 0; i < jsonArray.length(); i++) {
            result.add(jsonArray.getString(i));
        }
        return result;
    }

    public static void putMessageIds(Bundle bundle, List<String> ids) {
        // The value is stored with putSerializable, but it is a String object, so getString on the
        // same key reads it back.
        bundle.putSerializable("EXTRA_MSG_IDS", new JSONArray(ids).toString());
    }
}
