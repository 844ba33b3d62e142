package ru.pelraro.mailbox.cmd.server;

import org.apache.http.NameValuePair;

/**
 * A request parameter made from a {@link Param} field. Elements of a collection share the name;
 * their position is not part of the pair.
 */
public class ParamNameValuePair implements NameValuePair {

    private final String mName;
    private final String mValue;

    public ParamNameValuePair(String name, String value) {
        mName = name;
        mValue = value;
    }

    public ParamNameValuePair(String name, String value, int index) {
        this(name, value);
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    /**
     * Pairs are equal by name and value, whatever their class, so a body parameter
     * equals the same pair parsed back from a URI.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NameValuePair)) return false;
        NameValuePair that = (NameValuePair) o;
        return (mName != null ? mName.equals(that.getName()) : that.getName() == null)
                && (mValue != null ? mValue.equals(that.getValue()) : that.getValue() == null);
    }

    @Override
    public int hashCode() {
        int result = mName != null ? mName.hashCode() : 0;
        return 31 * result + (mValue != null ? mValue.hashCode() : 0);
    }

    @Override
    public String toString() {
        return mName + "=" + mValue;
    }
}
