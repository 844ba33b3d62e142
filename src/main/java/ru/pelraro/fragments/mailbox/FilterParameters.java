package ru.pelraro.fragments.mailbox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What the filter screens send to the server for a new or edited mail filter: the senders whose
 * mail it catches, the folder it moves that mail to, whether it marks the mail read, and the
 * folders it is applied to at once. Built with {@link Builder}; travels in dialog arguments.
 */
public class FilterParameters implements Serializable {

    private static final long serialVersionUID = -3529411707322361578L;

    private final List<String> mFroms;
    private final long mMoveFolderId;
    private final boolean mMarkAsRead;
    private final Long[] mApplyToFolders;

    private FilterParameters(Builder builder) {
        mFroms = Collections.unmodifiableList(new ArrayList<String>(builder.mFroms));
        mMoveFolderId = builder.mFolderId;
        mMarkAsRead = builder.mMarkAsRead;
        mApplyToFolders = builder.mApplyToFolders.clone();
    }

    public List<String> getFroms() {
        return mFroms;
    }

    public long getMoveFolderId() {
        return mMoveFolderId;
    }

    public boolean isMarkAsRead() {
        return mMarkAsRead;
    }

    /**
     * @return the folders that the filter is run on at once; empty when it works only on new mail
     */
    public Long[] getApplyToFolders() {
        return mApplyToFolders.clone();
    }

    @Override
    public String toString() {
        return "FilterParameters{froms=" + mFroms + ", moveFolderId=" + mMoveFolderId
                + ", markAsRead=" + mMarkAsRead + ", applyToFolders=" + Arrays.toString(mApplyToFolders) + "}";
    }

    /**
     * Collects the values of a {@link FilterParameters}.
     */
    public static class Builder {
        private List<String> mFroms = new ArrayList<String>();
        private long mFolderId;
        private boolean mMarkAsRead;
        private Long[] mApplyToFolders = new Long[0];

        public Builder setFromEmails(List<String> froms) {
            mFroms = froms == null ? new ArrayList<String>() : froms;
            return this;
        }

        public Builder setFolderId(long folderId) {
            mFolderId = folderId;
            return this;
        }

        public Builder setMarkAsRead(boolean markAsRead) {
            mMarkAsRead = markAsRead;
            return this;
        }

        public Builder setApplyToFolders(Long[] folders) {
            mApplyToFolders = folders == null ? new Long[0] : folders;
            return this;
        }

        public FilterParameters build() {
            return new FilterParameters(this);
        }
    }
}
