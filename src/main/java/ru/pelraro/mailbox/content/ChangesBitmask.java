package ru.pelraro.mailbox.content;

/**
 * The local changes of a message or thread that the server has not taken yet, one bit per kind
 * of change: bit 0 read/unread, bit 1 flag/unflag, the higher bits the kinds of move (bit 4 is a
 * move to another folder). Immutable; made by its {@link Builder}.
 */
public final class ChangesBitmask {

    public static final int BIT_READ_UNREAD = 0;
    public static final int BIT_FLAG_UNFLAG = 1;

    private final int mValue;

    private ChangesBitmask(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public boolean getBit(int index) {
        return (mValue & (1 << index)) != 0;
    }

    public boolean isReadUnreadChanged() {
        return getBit(BIT_READ_UNREAD);
    }

    public boolean isFlagUnflagChanged() {
        return getBit(BIT_FLAG_UNFLAG);
    }

    /**
     * Masks the given changes with this one: the bits not set here are cleared from them.
     */
    public int applyTo(int changes) {
        return changes & mValue;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof ChangesBitmask && ((ChangesBitmask) o).mValue == mValue);
    }

    @Override
    public int hashCode() {
        return mValue;
    }

    @Override
    public String toString() {
        return "ChangesBitmask{" + Integer.toBinaryString(mValue) + "}";
    }

    public static class Builder {
        private int mValue;

        public Builder() {
            this(0);
        }

        public Builder(int value) {
            mValue = value;
        }

        public Builder setBit(int index, boolean set) {
            if (set) {
                mValue |= 1 << index;
            } else {
                mValue &= ~(1 << index);
            }
            return this;
        }

        public Builder setBits(int[] indexes, boolean set) {
            for (int index : indexes) {
                setBit(index, set);
            }
            return this;
        }

        public Builder invert() {
            mValue = ~mValue;
            return this;
        }

        public ChangesBitmask build() {
            return new ChangesBitmask(mValue);
        }
    }
}
