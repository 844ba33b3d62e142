package ru.pelraro.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One address-book contact as it is written to the system contacts: its names, e-mail, nickname
 * and phones, under the id that ties the system's raw contact to it (source id).
 */
public final class ContactEntry {
    private final String mDisplayName;
    private final String mFirstName;
    private final String mLastName;
    private final String mNickname;
    private final String mEmail;
    private final long mId;
    private final List<ContactField> mPhones;

    private ContactEntry(String displayName, String firstName, String lastName, String nickname, String email,
                         long id, List<ContactField> phones) {
        mDisplayName = displayName;
        mFirstName = firstName;
        mLastName = lastName;
        mNickname = nickname;
        mEmail = email;
        mId = id;
        mPhones = phones == null ? Collections.<ContactField>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(phones));
    }

    /**
     * @param displayName the name to show, or null to let the system build it from the others
     * @param avatarUrl not written to the system contacts
     */
    public static ContactEntry create(String displayName, String firstName, String lastName, String nickname,
                                      String email, String avatarUrl, Long id, List<ContactField> phones) {
        return new ContactEntry(displayName, firstName, lastName, nickname, email,
                id == null ? 0 : id, phones);
    }

    public long getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getNickname() {
        return mNickname;
    }

    public String getEmail() {
        return mEmail;
    }

    public List<ContactField> getPhones() {
        return mPhones;
    }

    /**
     * A phone number with its type (ContactsContract.CommonDataKinds.Phone.TYPE_*).
     */
    public static final class ContactField {
        private final String mNumber;
        private final int mType;

        public ContactField(String number, int type) {
            mNumber = number;
            mType = type;
        }

        public String getNumber() {
            return mNumber;
        }

        public int getType() {
            return mType;
        }
    }
}
