package ru.pelraro.mailbox.content.cache;

import org.apache.commons.collections4.trie.PatriciaTrie;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A full-text index of a text field: each text is filed under its words in lower case, and a
 * search term selects the items that have a word starting with the term, so "ann" finds
 * "Anna Smith".
 */
public class PatriciaTrieIndex<ID, T, V> extends HashMapIndex<ID, T, V> {

    @Override
    @SuppressWarnings("unchecked")
    protected Map<V, Map<ID, T>> createValueMap() {
        return (Map<V, Map<ID, T>>) (Map<?, ?>) new PatriciaTrie<Map<ID, T>>();
    }

    @Override
    protected HashMapIndex<ID, T, V> createEmpty() {
        return new PatriciaTrieIndex<ID, T, V>();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Collection<V> keysOf(V value) {
        Set<V> words = new LinkedHashSet<V>();
        for (String word : String.valueOf(value).toLowerCase(Locale.getDefault()).split("[^\\p{L}\\p{N}@._+-]+")) {
            if (!word.isEmpty()) {
                words.add((V) word);
            }
        }
        return words;
    }

    /**
     * A term of several words must find each of them at the start of a word of the same text.
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized Set<ID> select(IndexSelector<V> selector) {
        Set<ID> result = new LinkedHashSet<ID>();
        if (!(selector instanceof Equals)) {
            return super.select(selector);
        }
        PatriciaTrie<Map<ID, T>> trie = (PatriciaTrie<Map<ID, T>>) (Map<?, ?>) getItemsByValue();
        for (V term : ((Equals<V>) selector).getValues()) {
            Set<ID> termIds = null;
            for (V word : keysOf(term)) {
                Set<ID> wordIds = new LinkedHashSet<ID>();
                for (Map<ID, T> items : trie.prefixMap((String) word).values()) {
                    wordIds.addAll(items.keySet());
                }
                if (termIds == null) {
                    termIds = wordIds;
                } else {
                    termIds.retainAll(wordIds);
                }
            }
            if (termIds != null) {
                result.addAll(termIds);
            }
        }
        return result;
    }
}
