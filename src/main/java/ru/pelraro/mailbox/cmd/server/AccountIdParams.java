/*
 * Holds an immutable pair of a value of any type and a string tag, with value equality over both.
 * Two instances are equal only if they are the same class and both the value and the tag match,
 * with null treated as equal only to null.
 */
package ru.pelraro.mailbox.cmd.server;

public class AccountIdParams <T> {

    private final T value;
    private final String tag;

    public AccountIdParams(T attr, String tag) {

        value = attr;
        this.tag = tag;
    }

    public T getValue() {
        return value;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccountIdParams that = (AccountIdParams) o;

        if (value != null ? !value.equals(that.value) : that.value != null) return false;
        return !(tag != null ? !tag.equals(that.tag) : that.tag != null);
    }

    @Override
    public int hashCode() {
        // A null field adds 0 to the hash. For example, value hash 1 and tag hash 2 give 31 * 1 +
        // 2 = 33, which keeps the hash consistent with equals.
        int result = value != null ? value.hashCode() : 0;
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        return result;
    }
}
