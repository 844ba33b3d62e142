package ru.pelraro.mailbox.cmd.imap;

import java.util.Set;
import java.util.TreeSet;

class UniqueIdGenerator {
    private Set<Long> usedIds = new TreeSet<>();

    public long nextUniqueId(Object o) {
        // Starts at the absolute value of the hash. Math.abs(Integer.MIN_VALUE) stays negative, so
        // that id will be negative.
        final long i = Math.abs(o.hashCode());
        long result = i;
        // find free id
        while (usedIds.contains(result)) {
            result++;
        }
        usedIds.add(result);
        return result;
    }

    /**
     * Adds id to set of reserved identifiers to avoid crossing of generated identifiers
     *
     * @param ids added to set of identifiers
     */
    public void addIds(long... ids) {
        for (long id : ids) {
            usedIds.add(id);
        }
    }
}
