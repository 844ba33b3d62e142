/*
 * Supplies address suggestions for an autocomplete field. SuggestionFilter normalizes the typed
 * text and calls findSuggestions. That method walks the SudggestionType values in order and
 * queries the app's Contact provider for each type. When READ_CONTACTS is granted, it also merges
 * email matches from the system contacts, which groupEmailSuggestions builds once. Suggestions are
 * de-duplicated by email in a HashSet and excluded emails are dropped. The rest are ordered by
 * priorityGroups and then by ContactComparator, cut to 20, and handed to publishResults.
 * publishResults swaps in the list that getView renders with name, email and avatar.
 */
package ru.pelraro.mailbox.addressbook;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.SystemContactsProviderHelper;
import ru.pelraro.util.QueryConverter;
import ru.pelraro.util.Transliterator;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AddressbookAutoCompleteAdapter")
public class AddressbookAutoCompleteAdapter extends BaseAdapter implements Filterable, SuggestionAdapter {

    private LayoutInflater inflater;
    private SuggestionFilter suggestionFilter;
    private List<AddressSuggestion> suggestions;
    private int textViewResId = 0;

    private int dropDownLayoutId;
    /**
     * Holds lowercased emails, because addExcludedEmail and removeExcludedEmail lowercase before
     * storing. performFiltering drops any suggestion whose email is in this set.
     */
    public Set<String> excludedEmails = new HashSet<>();

    /**
     * Shared by every instance, since the comparator holds no state.
     */
    private static ContactComparator sortComparator = new ContactComparator();
    private final AvatarImageLoader imageLoader;
    private final Context context;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Filled once by the static block. performFiltering takes the groups in list order, so earlier
     * groups fill the 20 slots first.
     */
    private static ArrayList<SudggestionType[]> priorityGroups = new ArrayList<>();

    /**
     * Each constant names how a query matched a contact. The getAllTypes order is the order in
     * which findSuggestions queries the types and matchesType tries them.
     */
    public enum SudggestionType {
        EMAIL_WORD_START_WITH(0),
        NAME_WORD_START_WITH(0),
        EMAIL_WORD_CONTAIN(1),
        NAME_WORD_CONTAIN(2),
        EMAIL_CONTAIN(3),
        NAME_CONTAIN(4);

        /**
         * The two start-with types share value 0, the same pairing that the first priorityGroups
         * entry uses.
         */
        private final int sortPriority;

        private SudggestionType(int sortPriority) {
            this.sortPriority = sortPriority;
        }

        public int getSortPriority() {
            return sortPriority;
        }

        /**
         * Returns a selection with two placeholders, which getArgs fills with the escaped query
         * and its transliterated form. Word types search the email_words or name_words columns,
         * and the others search the whole email or display_name.
         */
        public String getWhere() {
            String res = null;
            switch (this) {
                case EMAIL_WORD_START_WITH:
                    res = "email_words LIKE ? OR email_words LIKE ?";
                    break;
                case NAME_WORD_START_WITH:
                    res = "name_words LIKE ? OR name_words LIKE ?";
                    break;
                case EMAIL_WORD_CONTAIN:
                    res = "email_words LIKE ? OR email_words LIKE ?";
                    break;
                case NAME_WORD_CONTAIN:
                    res = "name_words LIKE ? OR name_words LIKE ?";
                    break;
                case EMAIL_CONTAIN:
                    res = "email LIKE ? OR email LIKE ?";
                    break;
                case NAME_CONTAIN:
                    res = "display_name LIKE  ?  OR display_name LIKE  ?";
                    break;
            }
            return res;
        }

        /**
         * Prefixes every % and _ in the query with '/', then builds one argument from that text
         * and one from its transliteration, in the same order as the placeholders of getWhere.
         */
        public String[] getArgs(String queryString) {
            String queryEscaped = queryString.replaceAll("%", "/%").replaceAll("_","/_");
            String queryTr = Transliterator.getInstance().transliterate(queryEscaped);
            String args[] = null;
            switch (this) {
                case EMAIL_WORD_START_WITH:
                case NAME_WORD_START_WITH:

                    // The '*' before the query pairs with the '*' prefix that matchesType looks
                    // for in word lists, so these types target words that begin with the query;
                    // for example "iv" gives "%*iv%".
                    args = new String[]{
                            "%*" + queryEscaped + "%" + "'ESCAPE'/",
                            "%*" + queryTr + "%",
                    };
                    break;
                case EMAIL_WORD_CONTAIN:
                case NAME_WORD_CONTAIN:
                case EMAIL_CONTAIN:
                case NAME_CONTAIN:
                    // The contain types accept the query anywhere in the column, so "iv" gives
                    // "%iv%".
                    args = new String[]{
                            "%" + queryEscaped + "%" + "'ESCAPE'/",
                            "%" + queryTr + "%",
                    };
                    break;
            }
            return args;
        }

        /**
         * Returns a new array on each call, so a caller can change it without affecting others.
         */
        public static SudggestionType[] getAllTypes() {
            return new SudggestionType[]{
                    SudggestionType.EMAIL_WORD_START_WITH,
                    SudggestionType.NAME_WORD_START_WITH,
                    SudggestionType.EMAIL_WORD_CONTAIN,
                    SudggestionType.NAME_WORD_CONTAIN,
                    SudggestionType.EMAIL_CONTAIN,
                    SudggestionType.NAME_CONTAIN};
        }


    }

    static {
        // The two start-with types form one group, so their matches are sorted together by
        // ContactComparator rather than all emails before all names.
        priorityGroups.add(new SudggestionType[]{SudggestionType.EMAIL_WORD_START_WITH, SudggestionType.NAME_WORD_START_WITH});
        priorityGroups.add(new SudggestionType[]{SudggestionType.EMAIL_WORD_CONTAIN});
        priorityGroups.add(new SudggestionType[]{SudggestionType.NAME_WORD_CONTAIN});
        priorityGroups.add(new SudggestionType[]{SudggestionType.EMAIL_CONTAIN});
        priorityGroups.add(new SudggestionType[]{SudggestionType.NAME_CONTAIN});
    }

    @Override
    public Filter getFilter() {
        return getSuggestionFilter();
    }

    @Override
    public Object getItem(int i) {
        return getSuggestion(i);
    }

    /**
     * Constructor
     *
     * @param context The current context.
     */
    public AddressbookAutoCompleteAdapter(Context context) {

        // init gets the passed context for the inflater, while the field below keeps the
        // application context for queries and avatars.
        init(context, R.layout.mailbox_addressbook_autocomplete_list_item, 0);

        this.context = context.getApplicationContext();
        // The cast requires the application object to be a MailApplication; otherwise it throws
        // ClassCastException.
        imageLoader = ((MailApplication) this.context).getImageLoader();
    }

    private void init(Context context, int resource, int textViewResourceId) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        suggestions = new ArrayList<>();
        textViewResId = textViewResourceId;
    }

    @Override
    public void addExcludedEmail(String email) {
        // Lowercased before storing, so the same address typed in another case is a single entry.
        email = email.toLowerCase();
        excludedEmails.add(email);
    }

    @Override
    public void removeExcludedEmail(String email) {
        email = email.toLowerCase();
        excludedEmails.remove(email);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public int getCount() {
        // suggestions becomes null when publishResults stores the values of an empty
        // FilterResults, so null counts as zero rows.
        return suggestions != null ? suggestions.size() : 0;
    }

    public AddressSuggestion getSuggestion(int position) {
        return suggestions.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when one is given. Only a newly inflated row calls applyLayoutAnimation,
     * which sets the parent's animation just once.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.suggest_person, parent, false);
            applyLayoutAnimation(parent);
        }

        AddressSuggestion addressSuggestion = suggestions.get(position);
        TextView textViewName = (TextView) rowView.findViewById(R.id.contact_name);
        textViewName.setText(addressSuggestion.displayName);

        TextView textViewEMail = (TextView) rowView.findViewById(R.id.contact_email);
        textViewEMail.setText(addressSuggestion.email);

        final ImageView avatarView = (ImageView) rowView.findViewById(R.id.contact_avatar);
        // The avatar view is optional in the row layout; when present, the loader fills it from
        // the email and display name.
        if (avatarView != null) {
            imageLoader.setAvatar(avatarView, addressSuggestion.email, addressSuggestion.displayName, context);
        }

        return rowView;
    }

    /**
     * Builds a drop-down row. With textViewResId 0 the whole inflated view must be a TextView;
     * otherwise the TextView is looked up by that id, and a wrong view type becomes an
     * IllegalStateException.
     */
    private View createItemView(final int position, View convertView, ViewGroup parent, int resource) {
        View view;
        TextView text;

        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
            if (textViewResId == 0) {
                //  If no custom field is assigned, assume the whole resource is a TextView
                text = (TextView) view;
            } else {
                //  Otherwise, find the TextView field within the layout
                text = (TextView) view.findViewById(textViewResId);
            }

        } catch (ClassCastException e) {
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        // Shows the suggestion's toString text without its last two characters.
        String displayString = this.getSuggestion(position).toString();
        displayString = displayString.substring(0, displayString.length() - 2);
        text.setText(displayString);

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // Passes the row's position as both position and id, matching getItemId. The
                    // parent and view arguments are null, so the listener must not rely on them.
                    itemClickListener.onItemClick(null, null, position, position);
                }
            }
        });
        return view;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent, dropDownLayoutId);
    }

    /**
     * Created lazily and reused, so getFilter always returns the same filter together with its
     * lastQuery.
     */
    public SuggestionFilter getSuggestionFilter() {

        if (suggestionFilter == null) {
            suggestionFilter = new SuggestionFilter();
        }

        return suggestionFilter;
    }

    /**
     * Collects candidates type by type until at least 20 are held. The cap is checked only between
     * batches, so a batch of up to 20 can push the set past 20 (15 plus 20 gives 35), and
     * performFiltering trims the surplus. Equality is by email and HashSet.add keeps the first
     * entry for an address, so a suggestion from an earlier type stays over a later one.
     */
    protected HashSet<AddressSuggestion> findSuggestions(String query) {
        HashSet<AddressSuggestion> res = new HashSet<AddressSuggestion>();
        Map<SudggestionType, List<AddressSuggestion>> grouped = null;
        SudggestionType[] allTypes = SudggestionType.getAllTypes();
        for (int i = 0; i < allTypes.length; i++) {
            if (res.size() < 20) {
                queryContactsByType(allTypes[i], query, 20, res);
            } else {
                break;
            }

            if (res.size() < 20) {
                // The system contacts are queried at most once per call and only when
                // READ_CONTACTS is granted. The grouped map is then reused for each later type.
                if (grouped == null && Permission.READ_CONTACTS.isGranted(context)) {
                    grouped = groupEmailSuggestions(query, 20);
                }
                if (grouped != null) {
                    // grouped holds only the three email types, so the name types find no entry
                    // here and add nothing.
                    List<AddressSuggestion> byType = grouped.get(allTypes[i]);
                    if (byType != null) {
                        for (AddressSuggestion addressSuggestion : byType) {
                            res.add(addressSuggestion);
                        }
                    }
                }
            } else {
                break;
            }
        }
        return res;
    }

    /**
     * Keeps only the email-word suggestions from querySuggestions and groups them by type. A
     * suggestion whose local part does not contain the query is moved to EMAIL_CONTAIN, which
     * changes the suggestion object itself. Suggestions of any other type are dropped.
     */
    final Map<SudggestionType, List<AddressSuggestion>> groupEmailSuggestions(String query, int limit) {
        List<AddressSuggestion> resultByEmail = querySuggestions(query, limit);
        Map<SudggestionType, List<AddressSuggestion>> grouped = new HashMap<>();
        for (AddressSuggestion suggestion : resultByEmail) {
            if (suggestion.type.equals(SudggestionType.EMAIL_WORD_CONTAIN) || suggestion.type.equals(SudggestionType.EMAIL_WORD_START_WITH)) {
                if (!emailMatches(suggestion.email, query)) {
                    suggestion.type = SudggestionType.EMAIL_CONTAIN;
                }
                List<AddressSuggestion> group = grouped.get(suggestion.type);
                if (group == null) {
                    group = new ArrayList<>();
                    grouped.put(suggestion.type, group);
                }
                group.add(suggestion);
            }
        }
        return grouped;
    }

    private boolean emailMatches(String email, String query) {
        int ind = email.indexOf("@");
        if (ind > 0) {
            String name = email.substring(0, ind);
            if(name.contains(query)) {
                return true;
            }
            String queryTr = transliterate(query);
            if (!TextUtils.isEmpty(queryTr) && name.contains(queryTr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gathers system-contact matches in up to three passes, each run only while fewer than 20 are
     * held. The first pass uses email-start patterns tagged EMAIL_WORD_START_WITH. The second uses
     * patterns after '.', after '@' or anywhere, tagged EMAIL_WORD_CONTAIN. The third fetches up
     * to 40 contacts for the query and 40 for its transliteration, and tags each with a matching
     * type, stopping at 20.
     */
    protected List<AddressSuggestion> querySuggestions(String query, int limit) {
        String queryTr = transliterate(query);
        List<AddressSuggestion> resultByEmail = new ArrayList<>();
        resultByEmail.addAll(SystemContactsProviderHelper.getEmailStartWithSudggestions(context, new String[]{query + "%", "%." + queryTr + "%"}, limit, SudggestionType.EMAIL_WORD_START_WITH));
        if (resultByEmail.size() < 20) {
            resultByEmail.addAll(SystemContactsProviderHelper.getEmailStartWithSudggestions(context, new String[]{"%." + query + "%", "%@" + query + "%", "%" + query + "%", "%." + queryTr + "%"}, limit, SudggestionType.EMAIL_WORD_CONTAIN));
            if (resultByEmail.size() < 20) {
                List<Contact> contacts = SystemContactsProviderHelper.getSudggestions(context, query, 40);
                List<Contact> tr = SystemContactsProviderHelper.getSudggestions(context, queryTr, 40);
                contacts.addAll(tr);
                SudggestionType[] allTypes = SudggestionType.getAllTypes();
                for (Contact contact : contacts) {
                    for (SudggestionType type : allTypes) {
                        if (matchesType(query, queryTr, contact, type)) {
                            resultByEmail.add(new AddressSuggestion(contact, type));
                            if (resultByEmail.size() >= 20) {
                                return resultByEmail;
                            }
                            // Stops at the first type in getAllTypes order that matches, so each
                            // contact gives at most one suggestion, carrying its earliest matching
                            // type.
                            break;
                        }
                    }
                }
            }
        }
        return resultByEmail;
    }

    /**
     * Prefers the QueryConverter result and falls back to the Transliterator output when that
     * result is empty.
     */
    private String transliterate(String query) {
        String queryTr = QueryConverter.getInstance().convert(query);
        String queryTranslit = Transliterator.getInstance().transliterate(query);
        return !TextUtils.isEmpty(queryTr) ? queryTr : queryTranslit;
    }

    /**
     * Queries the app's Contact provider with the type's selection and arguments, taking up to
     * limit rows by descending priority. Each row is added to res as a suggestion of that type.
     */
    protected void queryContactsByType(SudggestionType type, String query, int limit, Set<AddressSuggestion> res) {
        String selection = type.getWhere();
        // ContentResolver.query takes no limit argument, so the LIMIT clause is appended to the
        // sort-order string.
        String orderBy = "priority DESC LIMIT " + String.valueOf(limit);

        String[] args = type.getArgs(query);

        // Columns are read by position below, so the order of this projection must stay in step
        // with the getString and getInt indexes.
        Cursor cursor = context.getContentResolver().query(Contact.CONTENT_URI,
                new String[]{"_id", "email", "name", "lastname", "display_name", "priority", "account"},
                selection, args, orderBy);
        List<AddressSuggestion> foundOfThisType = new ArrayList<>();
        try {
            //Make sure to close the cursor
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String email = cursor.getString(1);
                // The display name is derived from the email, name, lastname and display_name
                // columns by Contact.getDisplayName.
                AddressSuggestion suggestion = new AddressSuggestion(email, Contact.getDisplayName(email, cursor.getString(2), cursor.getString(3), cursor.getString(4)), cursor.getInt(5), type);
                res.add(suggestion);
                foundOfThisType.add(suggestion);
                cursor.moveToNext();
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        for (AddressSuggestion suggestion : foundOfThisType) {
        }
    }

    /**
     * Checks in memory whether a system contact fits a type, trying both the raw query and its
     * transliteration. The start-with types look for "*" before the query in the word lists, like
     * the provider patterns from getArgs.
     */
    protected static boolean matchesType(String query, String queryTr, Contact contact, SudggestionType type) {
        boolean res = false;
        switch (type) {
            case NAME_CONTAIN:
                if (contact.getDisplayName().contains(query) || contact.getDisplayName().contains(queryTr)) {
                    res = true;
                }
                break;
            case EMAIL_CONTAIN:
                if (contact.getEmail().contains(query) || contact.getEmail().contains(queryTr)) {
                    res = true;
                }
                break;
            case EMAIL_WORD_START_WITH:
                if (contact.getEmailWords().contains("*" + query) || contact.getEmailWords().contains("*" + queryTr)) {
                    res = true;
                }
                break;
            case EMAIL_WORD_CONTAIN:
                if (contact.getEmailWords().contains(query) || contact.getEmailWords().contains(queryTr)) {
                    res = true;
                }
                break;
            case NAME_WORD_CONTAIN:
                if (contact.getNameWords().contains(query) || contact.getNameWords().contains(queryTr)) {
                    res = true;
                }
                break;
            case NAME_WORD_START_WITH:
                if (contact.getNameWords().contains("*" + query) || contact.getNameWords().contains("*" + queryTr)) {
                    res = true;
                }
                break;
        }
        return res;
    }

    /**
     * Sets the slide-in animation on the list only when it has none, so inflating more rows does
     * not reset it.
     */
    private void applyLayoutAnimation(ViewGroup parent) {
        if (hasNoLayoutAnimation(parent)) {
            parent.setLayoutAnimation(loadLayoutAnimation(parent.getContext()));
        }
    }

    private boolean hasNoLayoutAnimation(ViewGroup parent) {
        return parent.getLayoutAnimation() == null;
    }

    private LayoutAnimationController loadLayoutAnimation(Context context) {
        return AnimationUtils.loadLayoutAnimation(context, R.anim.vertical_slide_in_layout_anim);
    }

    /**
     * Android runs performFiltering on a worker thread and publishResults on the UI thread, so the
     * suggestions list is replaced only on the UI thread.
     */
    public class SuggestionFilter extends Filter {

        /**
         * Holds the latest normalized query; it stays empty until the first non-null constraint
         * arrives.
         */
        String lastQuery = "";

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults res;
            // A null constraint yields FilterResults with null values and count 0, which
            // publishResults turns into an invalidated, empty list.
            if (constraint == null) {
                res = new FilterResults();
            } else {

                // replace Char 8203 - zero-width space
                lastQuery = constraint.toString().toLowerCase().replace(String.valueOf('\u200B'), "").trim();

                // A query that is empty after trimming gets the same empty result, and no lookup
                // runs.
                if (lastQuery.length() != 0) {

                    List<AddressSuggestion> found = new ArrayList<AddressSuggestion>(findSuggestions(lastQuery));

                    Iterator<AddressSuggestion> iter = found.iterator();
                    while (iter.hasNext()) {
                        AddressSuggestion suggestion = iter.next();
                        // Exclusion runs before ranking, so excluded addresses do not use up any
                        // of the 20 slots.
                        if (excludedEmails.contains(suggestion.email)) {
                            iter.remove();
                        }
                    }
                    Collection<AddressSuggestion> common = new ArrayList<AddressSuggestion>();

                    // Each group's matches are sorted on their own and then appended, so all
                    // matches of an earlier group come before those of a later one. For example,
                    // every start-with match precedes any EMAIL_WORD_CONTAIN match.
                    for (SudggestionType[] types : priorityGroups) {
                        Collection<AddressSuggestion> filteredByTypes = filterByTypes(found, types, 20);
                        common.addAll(filteredByTypes);
                        if (common.size() >= 20) {
                            break;
                        }
                    }
                    List<AddressSuggestion> subList = ((List<AddressSuggestion>) common).subList(0, Math.min(found.size(), 20));
                    res = buildResults(subList);
                } else {
                    res = new FilterResults();
                }

            }
            return res;
        }

        private FilterResults buildResults(List<AddressSuggestion> found) {
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        /**
         * Returns the suggestions whose type is one of types, sorted by ContactComparator, so the
         * order of found does not affect the result.
         */
        private Collection<AddressSuggestion> filterByTypes(List<AddressSuggestion> found, SudggestionType[] types, int maxCount) {
            List<AddressSuggestion> res = new ArrayList<AddressSuggestion>();

            for (AddressSuggestion suggestion : found) {
                for (SudggestionType type : types) {
                    if (suggestion.type.equals(type)) {
                        res.add(suggestion);
                        if (res.size() >= maxCount) {
                            break;
                        }
                    }
                }
            }

            Collections.sort(res, sortComparator);
            return res;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Null results clear the list. A non-null result with count 0 invalidates the adapter
            // instead of just refreshing it.
            if (results == null) {
                suggestions = new ArrayList<AddressSuggestion>();
                notifyDataSetChanged();
            } else {
                suggestions = (List<AddressSuggestion>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }

    static class ContactComparator implements Serializable, Comparator<AddressSuggestion> {

        @Override
        public int compare(AddressSuggestion lhs, AddressSuggestion rhs) {
            Integer res = rhs.priority.compareTo(lhs.priority);
            if (res == 0) {
                res = rhs.email.compareTo(lhs.email);
            }
            return res;
        }
    }
}
