/*
 * Backs a search box with two sections: people matching the typed text and message suggestions
 * from the mailbox. A Filter lowercases and trims the query, runs GetSuggestionsCmd, sorts its
 * messages newest first and picks up to five people whose path contains the text. The filtered
 * lists then go to the two child adapters. The child adapters must be added in order, people at
 * index 0 and messages at index 1, because the getters cast by index.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.fragments.mailbox.MessageSuggestion;
import ru.pelraro.fragments.mailbox.PeopleSuggestion;
import ru.pelraro.mailbox.cmd.GetSuggestionsCmd;
import ru.pelraro.mailbox.content.MailboxContext;

public class SuggestionAdapter extends SectionedAdapter implements Filterable {

    private class SuggestionFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence)
        {
            // Null or blank queries return two empty lists, so publishing them clears both
            // sections without running the command.
            if(charSequence == null)
                return emptyResults();

            CharSequence lowerCase = charSequence.toString().toLowerCase().trim();
            if(TextUtils.isEmpty(lowerCase.toString()))
                return emptyResults();

            // Runs synchronously on the filter's worker thread; the application context is passed
            // rather than the adapter's context.
            GetSuggestionsCmd cmd = new GetSuggestionsCmd(context.getApplicationContext(), mailboxContext, lowerCase.toString());
            cmd.execute();
            List<MessageSuggestion> messageSuggestions = cmd.getSuggestions();

            Collections.sort(messageSuggestions, newestFirst);
            List<PeopleSuggestion> suggestions = findSuggestions(lowerCase.toString());

            return buildResults(suggestions, messageSuggestions);
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Values always holds the people list first and the message list second, as
            // buildResults arranges them.
            @SuppressWarnings("unchecked")
            final List<List<?>> values = (List<List<?>>)filterResults.values;
            if ((values != null) && (values.size() > 1)) {

                //noinspection unchecked
                setSuggestions((List<PeopleSuggestion>)values.get(0));
                //noinspection unchecked
                getMessageAdapter().setMessages((List<MessageSuggestion>)values.get(1));
            }
            notifyDataSetChanged();
        }

        private FilterResults buildResults(List<PeopleSuggestion> suggestions, List<MessageSuggestion> messageSuggestions) {
            List<List<?>> result = new ArrayList<List<?>>();
            result.add(suggestions);
            result.add(messageSuggestions);

            FilterResults res = new FilterResults();
            res.values = result;
            // Count is the total number of people and message suggestions combined.
            res.count = suggestions.size() + messageSuggestions.size();

            return res;
        }

        private FilterResults emptyResults() {
            return buildResults(new ArrayList<PeopleSuggestion>(), new ArrayList<MessageSuggestion>());
        }
    }

    private final Filter filter;

    private final Context context;

    private final MailboxContext mailboxContext;

    /**
     * Larger time values come first; for example, times 200 and 100 put 200 at the front. The
     * comparisons avoid subtracting the values.
     */
    static final Comparator<MessageSuggestion> newestFirst = new Comparator<MessageSuggestion>() {
        public int compare(MessageSuggestion lhs, MessageSuggestion rhs) {
            if (lhs.getTime() < rhs.getTime()) {
                return 1;
            } else if (lhs.getTime() > rhs.getTime()) {
                return -1;
            } else
                return 0;
        }
    };
    
    /**
     * The pool that findSuggestions searches, not the list currently shown.
     */
    private List<PeopleSuggestion> suggestions;

    public SuggestionAdapter(Context context, List<PeopleSuggestion> suggestions, MailboxContext mailboxContext) {
        super(context);
        this.context = context;
        this.mailboxContext = mailboxContext;
        this.suggestions = suggestions;
        filter = new SuggestionFilter();
    }

    // Returns at most the first 5 suggestions that contain the given text.
    private List<PeopleSuggestion> findSuggestions(String text)
    {
        List<PeopleSuggestion> res  = new ArrayList<PeopleSuggestion>();
        if(suggestions !=  null && !TextUtils.isEmpty(text))
        {
            for(PeopleSuggestion suggestion : suggestions)
            {
                // The query is already lowercased but the path is not, so a path with capitals
                // only matches on its lowercase parts.
                if(suggestion.getPath().contains(text) && res.size() < 5)
                    res.add(suggestion);
                else
                if(res.size() >= 5)
                    break;
            }
        }
        return res;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Keeps the first non-null list as the search pool, and later lists only change what the
     * person adapter shows. If the constructor got null, the first published result becomes the
     * pool.
     */
    public void setSuggestions(List<PeopleSuggestion> suggestions)
    {
        if(this.suggestions == null)
            this.suggestions = suggestions;
        getSuggestAdapter().setPersons(suggestions);
    }

    @Override
    protected View createHeaderView(String title, int section, View header, ViewGroup parent) {
        // A recycled header can be reused because all headers share view type 0.
        if (header == null) {
            header = LayoutInflater.from(getContext()).inflate(R.layout.search_suggest_header, parent, false); 
        }

        TextView textView = (TextView) header.findViewById(R.id.text);
        textView.setText(title);

        return header;
    }
    
    /**
     * Children are notified before this adapter, so the section counts are current when the list
     * re-reads them.
     */
    public void notifyDataSetChanged() {
        getMessageAdapter().notifyDataSetChanged();
        getSuggestAdapter().notifyDataSetChanged();
        super.notifyDataSetChanged();
    };

    private MessageSuggestionAdapter getMessageAdapter() {
        return (MessageSuggestionAdapter) adapters.get(1).adapter;
    }

    private SuggestPersonAdapter getSuggestAdapter() {
        return (SuggestPersonAdapter) adapters.get(0).adapter;
    }
}
