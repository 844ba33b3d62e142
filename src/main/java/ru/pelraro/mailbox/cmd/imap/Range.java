/*
 * Immutable integer interval described by an offset and a length, with one shared empty instance
 * and a non-empty kind. The factories validate their input and choose between the two. intersect
 * and subList2 clip a range to a list's bounds.
 */
package ru.pelraro.mailbox.cmd.imap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

abstract class Range
{
	private static final Range EMPTY = new EmptyRange();

	/**
	 * Multiplies the page index by the page size, e.g. ofPage(2, 10) covers items 20 to 29.
	 */
	public static Range ofPage(int offset, int pageSize)
	{
		return of(offset * pageSize, pageSize);
	}

	public static Range of(int offset, int length)
	{
		if (length < 0)
			throw new IllegalArgumentException("length should be non-negative");

		// Every zero-length range is the shared EMPTY, so the offset is discarded and getOffset
		// then reports 0.
		if (length == 0)
			return EMPTY;

		return new NotEmptyRange(offset, length);
	}

	public static Range between(int first, int last)
	{
		// Argument order does not matter: between(7, 3) gives offset 3 and length 5, covering 3 to
		// 7.
		int offset = Math.min(first, last);
		last = Math.max(first, last);
		return new NotEmptyRange(offset, last - offset + 1);
	}

	public abstract int getOffset();

	public abstract int getLength();

	public abstract int getLast();

	public abstract int getEndExclusive();

	public abstract Range shift(int value);

	public abstract Range intersect(Range range);

	public abstract <T> List<T> subList2(Collection<T> data);


	private static class EmptyRange extends Range
	{
		@Override
		public int getOffset()
		{
			return 0;
		}

		@Override
		public int getLength()
		{
			return 0;
		}

		@Override
		public int getLast()
		{
			return 0;
		}

		@Override
		public int getEndExclusive()
		{
			return 0;
		}

		@Override
		public Range shift(int value)
		{
			return this;
		}

		@Override
		public Range intersect(Range range)
		{
			return this;
		}

		@Override
		public <T> List<T> subList2(Collection<T> data)
		{
			return Collections.emptyList();
		}

		@Override
		public String toString()
		{
			return "NullRange";
		}
	}

	private static class NotEmptyRange extends Range
	{
		private final int mOffset;
		private final int mLength;

		private NotEmptyRange(int offset, int length)
		{
			mOffset = offset;
			mLength = length;
		}

		@Override
		public int getOffset()
		{
			return mOffset;
		}

		@Override
		public int getLength()
		{
			return mLength;
		}

		@Override
		public int getLast()
		{
			return mOffset + mLength - 1;
		}

		@Override
		public int getEndExclusive()
		{
			return mOffset + mLength;
		}

		@Override
		public Range intersect(Range range)
		{
			// Two ranges overlap when each starts no later than the other ends. For example, 5..9
			// with 0..6 gives between(5, 6), which is offset 5 and length 2. Disjoint ranges give
			// EMPTY.
			boolean intersect = getLast() >= range.getOffset()
					            && getOffset() <= range.getLast()
					            && range.getLength() != 0;
			return intersect
					? Range.between(Math.max(getOffset(), range.getOffset()), Math.min(getLast(), range.getLast()))
					: Range.of(mOffset, 0);
		}

		/**
		 * Возвращает подсписок списка data, фильтрованный пересечением с этим Range.
		 */
		@Override
		public <T> List<T> subList2(Collection<T> data)
		{
			// Clipping to 0..size-1 keeps subList in bounds, e.g. offset 8 and length 5 over 10
			// items keeps items 8 and 9. No overlap gives EMPTY, whose 0..0 bounds yield an empty
			// list. The sublist is a view of a new ArrayList copy, not of data itself.
			Range dataRange = Range.of(0, data.size());
			Range fixedRange = intersect(dataRange);
			return new ArrayList<T>(data).subList(fixedRange.getOffset(), fixedRange.getEndExclusive());
		}

		@Override
		public Range shift(int value)
		{
			// The length stays positive, so a shifted non-empty range stays non-empty.
			return Range.of(mOffset + value, mLength);
		}

		@Override
		public String toString()
		{
			return "NotEmptyRange{mOffset=" + mOffset + ", mLength=" + mLength + "}";
		}

		@Override
		public boolean equals(Object o)
		{
			// Equality and hash depend only on offset and length. EMPTY has no equals override and
			// compares by identity.
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			NotEmptyRange range = (NotEmptyRange) o;
			return mOffset == range.mOffset && mLength == range.mLength;
		}

		@Override
		public int hashCode()
		{
			int result = mOffset;
			result = 31 * result + mLength;
			return result;
		}
	}
}
