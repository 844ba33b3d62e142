package ru.pelraro.fragments.mailbox;

import java.io.Serializable;

/**
 * A person offered while typing a search: name and email, and the lower-case key (name, email and
 * their transliterations) that typed text is matched against.
 */
public class PeopleSuggestion implements Serializable {

    private static final long serialVersionUID = 4203164934853620331L;

    private final String mName;
    private final String mEmail;
    private String mPath = "";

    public PeopleSuggestion(String name, String email) {
        mName = name == null ? "" : name;
        mEmail = email == null ? "" : email;
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path == null ? "" : path;
    }

    @Override
    public String toString() {
        return mName.length() > 0 ? mName : mEmail;
    }
}
