/*
 * Keeps three independent reference counters, for mails, folders and threads, and offers combined
 * views across them. Each counter keeps a running total per id and, when a tag is given, a
 * separate total per tag-and-id pair. The combined methods build a fresh array of the three
 * counters on each call. They then merge the counters' ids or keys into new sets, or report
 * whether any counter has seen an id.
 */
package ru.pelraro.mailbox.cmd;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CounterGroup {

	private final RefCounter mailCounter;
	private final RefCounter folderCounter;
	private final RefCounter threadCounter;
	
	public CounterGroup(){
		mailCounter = new RefCounter();
		folderCounter = new RefCounter();
		threadCounter = new RefCounter();
	}

	public RefCounter getMailCounter() {
		return mailCounter;
	}

	public RefCounter getFolderCounter() {
		return folderCounter;
	}

	public RefCounter getThreadCounter() {
		return threadCounter;
	}

	public Set<Long> getAllIds(){
		Set<Long> result = new HashSet<Long>();
		for (RefCounter rc : getCounters()){
			result.addAll(rc.getIds());
		}
		return result;
	}

	public boolean hasEntries() {
		boolean result = false;
		for (RefCounter rc : getCounters()){
			if (rc.hasIds()){
				result = true;
				break;
			}
		}
		return result;
	}

	public Set<CounterKey> getAllKeys() {
		Set<CounterKey> result = new HashSet<CounterKey>();
		for (RefCounter rc : getCounters()){
			result.addAll(rc.getKeys());
		}
		return result;
	}
	
	private RefCounter[] getCounters() {
		return new RefCounter[]{mailCounter, folderCounter, threadCounter};
	}

	public static class RefCounter {
		
		private final Map<CounterKey, Integer> keyCounts;
		private final Map<Long, Integer> idCounts;
		
		public RefCounter(){
			keyCounts = new HashMap<CounterKey, Integer>();
			idCounts = new HashMap<Long, Integer>();
		}
		
		/**
		 * Moves value from one id to the other under the same tag. When fromId equals toId the two
		 * adjustments cancel, but both map entries are still created.
		 */
		public void moveCount(String tag, long fromId, long toId, int value){
			adjust(tag, fromId, -value);
			adjust(tag, toId, value);
		}
		
		/**
		 * A null tag skips the per-key map and updates only the per-id total. Entries are never
		 * removed: a count that returns to zero stays in the map, so hasIds and getIds still see
		 * that id.
		 */
		public void adjust(String tag, long id, int value){
			if (tag != null) adjustKeyCount(tag, id, value);
			adjustIdCount(id, value);
		}

		public void increment(String tag, long id) {
			adjust(tag, id, 1);
		}

		public void decrement(String tag, long id) {
			adjust(tag, id, -1);
		}

		private void adjustKeyCount(String tag, long id, int value) {
			CounterKey key = new CounterKey(tag, id);
			// Adds to the existing count, taking a missing entry as zero; for example, a decrement
			// on an unseen key stores -1.
			keyCounts.put(key, getKeyCount(tag, id) + value);

		}
		
		private void adjustIdCount(long id, int value) {
			idCounts.put(id, getIdCount(id) + value);
		}
		
		public int getIdCount(long id){
			return valueOrZero(idCounts.get(id));
		}
		
		public int getKeyCount(String tag, long id){
			return valueOrZero(keyCounts.get(new CounterKey(tag, id)));
		}
		
		private int valueOrZero(Integer value){
			return value != null ? value : 0;
		}

		public Set<CounterKey> getKeys() {
			// A read-only view backed by the live map, so it reflects later adjustments.
			return Collections.unmodifiableSet(keyCounts.keySet());
		}
		
		public Set<Long> getIds(){
			return Collections.unmodifiableSet(idCounts.keySet());
		}

		public boolean hasIds() {
			return !idCounts.isEmpty();
		}
	}
	
	public static class CounterKey {
		private final String tag;
		private final long number;
		public CounterKey(String tag, long number){
			this.tag = tag;
			this.number = number;
		}
		public String getTag() {
			return this.tag;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			CounterKey that = (CounterKey) o;
			return number != that.number || !tag.equals(that.tag) ? false : true;
		}
		@Override
		public int hashCode() {
			int result = tag.hashCode();
			// Folds the long into an int by xoring its high and low halves, consistent with equals
			// comparing tag and number.
			result = 31 * result + (int) (number ^ (number >>> 32));
			return result;
		}
	}

}
