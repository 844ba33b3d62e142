/*
 * Offers autocomplete entries that each join a fixed local part with a domain. The constructor
 * builds the full list once, in this order: domains the user enabled in default shared
 * preferences, then the service's stable domains, then its default domain, then domain tags from
 * an XML resource. A LinkedHashSet drops repeats along the way. A lazily created filter matches
 * typed text against that full list and publishes a trimmed copy, which the count, item and view
 * methods then read.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.resources.R;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DomainSuggestionsAdapter")
public class DomainSuggestionsAdapter extends ArrayAdapter {
	private static final Log LOG = Log.getLog(DomainSuggestionsAdapter.class);

	@NonNull
	private final Context context;
	@NonNull
	private final ContextThemeWrapper themedContext;
	/**
	 * Prefix put before every domain, joined as is with no separator added.
	 */
	@NonNull
	private final String localPart;
	@NonNull
	private final StringBuilder builder;
	private Filter filter;
	private String itemTag;
	/**
	 * Cap on how many suggestions a filter pass publishes: five plus the number of enabled mutable
	 * domains.
	 */
	private final int maxSize;
	/**
	 * Current visible list; it starts as the full list and is swapped for each filter result,
	 * never edited in place.
	 */
	private List<String> suggestions;
	/**
	 * Read-only view of the list built in the constructor, and every filter pass starts from it.
	 * It stays full because publishResults replaces the suggestions reference rather than changing
	 * this list.
	 */
	private final List<String> allSuggestions;
	private final EmailServiceResources.MailServiceResources serviceResources;

	public DomainSuggestionsAdapter(@NonNull Context context, @NonNull String localPart, EmailServiceResources.MailServiceResources serviceResources) {
		super(context, android.R.layout.simple_spinner_dropdown_item);
		this.context = context;
		this.localPart = localPart;
		this.serviceResources = serviceResources;
		themedContext = new ContextThemeWrapper(this.context, R.style.AutoCompleteTextView_Theme_Holo);
		builder = new StringBuilder();
		final Pair<Integer, List<String>> data = loadDomains();
		suggestions = data.second;
		maxSize = data.first;
		allSuggestions = Collections.unmodifiableList(suggestions);

		itemTag = this.context.getResources().getString(R.string.domain_suggestion_auto_generated_tag);
	}

	/**
	 * Adds the name attribute of each domain tag to the set from withDefaultDomain, walking events
	 * until the document ends or the set holds 100 suggestions. A parse or read error is logged,
	 * and the suggestions gathered so far are kept. The parser is closed either way.
	 */
	private Pair<Integer, List<String>> loadDomains() {
		final Pair<Integer, Set<String>> data = withDefaultDomain();
		final Set<String> result = data.second;
		final XmlResourceParser data1 = context.getResources().getXml(R.xml.domain_name);
		try {
			while (data1.getEventType() != XmlResourceParser.END_DOCUMENT && result.size() < 100) {
				if (data1.getEventType() == XmlResourceParser.START_TAG) {
					final String tag = data1.getName();
					LOG.d("tag value = " + tag);
					final String nameValue = data1.getAttributeValue(null, "name");
					if (tag.equals("domain")) {
						addDomain(nameValue, result);
					}
				}

				data1.next();
			}
		} catch (XmlPullParserException | IOException e) {
			LOG.d("error", e);
		} finally {
			if (data1 != null) {
				data1.close();
			}
		}
		final ArrayList<String> value = new ArrayList<>(result);
		return new Pair<Integer, List<String>>(data.first, value);
	}

	/**
	 * Adds the service's default domain after the preference and stable domains; if it is already
	 * present, it keeps its earlier place.
	 */
	private Pair<Integer, Set<String>> withDefaultDomain() {
		final Pair<Integer, Set<String>> result = collectDomains();
		addDomain(serviceResources.getDefaultDomain(), result.second);
		return result;
	}

	/**
	 * Enabled mutable domains come first, then stable ones, and the set keeps that order. The cap
	 * counts enabled mutable domains, so with 2 enabled the cap is 5 + 2 = 7.
	 */
	private Pair<Integer, Set<String>> collectDomains() {
		final List<String> additionalStableDomain =
				Arrays.asList(context.getResources().getStringArray(serviceResources.getAdditionalStableDomains()));

		final LinkedHashSet<String> result = new LinkedHashSet<>();
		final List<String> mutableDomains = getMutableDomains();
		for (String domain : mutableDomains) {
			addDomain(domain, result);
		}
		for (String stableDomain : additionalStableDomain) {
			addDomain(stableDomain, result);
		}
		return new Pair<Integer, Set<String>>(5 + mutableDomains.size(), result);
	}

	/**
	 * Keeps a mutable domain only if the default shared preference keyed by that domain string is
	 * true; a missing key counts as false.
	 */
	private List<String> getMutableDomains() {
		final String[] mutableDomains = context.getResources().getStringArray(serviceResources.getAdditionalMutableDomains());
		final List<String> result = new ArrayList<>(mutableDomains.length);
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		for (String domain : mutableDomains) {
			if (sharedPreferences.getBoolean(domain, false)) {
				result.add(domain);
			}
		}
		return result;
	}

	/**
	 * Stores localPart + domain, then empties the shared builder so the next call does not append
	 * to this result.
	 */
	private void addDomain(String domain, Set<String> collection) {
		final String suggestion = builder.append(localPart).append(domain).toString();
		collection.add(suggestion);
		builder.setLength(0);
	}

	public String getSuggestion(int i) {
		return suggestions.get(i);
	}

	@Override
	public Object getItem(int i) {
		return getSuggestion(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public int getCount() {
		return suggestions.size();
	}

	/**
	 * Reuses the passed view when there is one; otherwise it inflates the platform dropdown item
	 * with the themed context. Middle ellipsizing keeps both ends of a long entry visible.
	 */
	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		if (view == null) {
			view = LayoutInflater.from(themedContext).inflate(android.R.layout.simple_spinner_dropdown_item, null);
		}
		view.setTag(itemTag);
		((TextView) view).setText(getSuggestion(i));
		((TextView) view).setEllipsize(TextUtils.TruncateAt.MIDDLE);
		return view;
	}

	/**
	 * Creates one filter on first use and returns that same instance afterwards.
	 */
	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new DomainFilter();
		}
		return filter;
	}

	private class DomainFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence data) {
			final FilterResults result = new FilterResults();
			final ArrayList<String> filteredResult = new ArrayList<>(allSuggestions);
			if (data != null && data.length() != 0) {
				final String filterableValue = data.toString().toLowerCase();
				final ArrayList<String> resultCopy = new ArrayList<>(filteredResult);
				final int count = resultCopy.size();
				final List<String> suggestionResult = new ArrayList<>();
				for (int i = 0; i < count; i++) {
					final String suggestion = resultCopy.get(i);
					final String lowerStartsWith = suggestion.toLowerCase();
					if (lowerStartsWith.startsWith(filterableValue)) {
						suggestionResult.add(suggestion);
					} else {
						final String[] strings = lowerStartsWith.split(" ");
						for (String word : strings) {
							if (word.startsWith(filterableValue)) {
								suggestionResult.add(suggestion);
								break;
							}
						}
					}
				}
				trimToLimit(suggestionResult);
				result.values = suggestionResult;
				result.count = suggestionResult.size();
			} else {
				final List<String> suggestionResult = new ArrayList<>(filteredResult);
				trimToLimit(suggestionResult);
				result.values = suggestionResult;
				result.count = suggestionResult.size();
			}
			return result;
		}

		/**
		 * Cuts the list to its first maxSize entries in place. The sublist is taken from a copy
		 * because a subList is a view of its source, so clearing the source would empty it too.
		 */
		private void trimToLimit(List<String> suggestionResult) {
			if (suggestionResult.size() > maxSize) {
				final List<String> listInLimit = new ArrayList<>(suggestionResult).subList(0, maxSize);
				suggestionResult.clear();
				suggestionResult.addAll(listInLimit);
			}
		}

		@Override
		protected void publishResults(CharSequence charsequence, android.widget.Filter.FilterResults results) {
			suggestions = (List<String>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

		private DomainFilter() {

		}

	}


}
