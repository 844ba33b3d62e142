package ru.pelraro.mailbox.content.contact;

import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A contact of the local address book of an account (table contact of the contacts store), or a
 * contact of the phone's address book chosen to share the app with.
 */
public class Contact implements Serializable {

    private static final long serialVersionUID = 6130842205118845211L;

    public static final String AUTHORITY = "gmail.google.mail.app.contacts";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contact");
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.gmail.google.mail.app.contacts.contact";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.gmail.google.mail.app.contacts.contact";

    public static final String TABLE_NAME = "contact";
    public static final String COL_ID = "_id";
    public static final String COL_ACCOUNT = "account";
    public static final String COL_EMAIL = "email";
    public static final String COL_NAME = "name";

    /**
     * Marks the start of each word in the word columns, so "LIKE '%*jo%'" finds words starting
     * with "jo".
     */
    private static final String WORD_START = "*";

    private long mId;
    private String mEmail;
    private String mName;
    private String mLastName;
    private String mNick;
    private int mPriority;
    private String mAccount;
    private String mConnectData;
    private boolean mSelected;
    private final List<Phone> mPhones = new ArrayList<Phone>();

    public Contact() {
    }

    public Contact(String email, String name, String lastName, String nick, int priority, String account) {
        mEmail = email;
        mName = name;
        mLastName = lastName;
        mNick = nick;
        mPriority = priority;
        mAccount = account;
    }

    /**
     * The name to show: the display name, else the first and last names, else the address.
     */
    public static String getDisplayName(String email, String name, String lastName, String displayName) {
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        String fullName = ((name != null ? name : "") + " " + (lastName != null ? lastName : "")).trim();
        return !TextUtils.isEmpty(fullName) ? fullName : (email != null ? email : "");
    }

    private static String toWords(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        Set<String> words = new LinkedHashSet<String>();
        for (String word : text.toLowerCase(Locale.getDefault()).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(WORD_START + word);
            }
        }
        return TextUtils.join(" ", words);
    }

    /**
     * The words of an address, each marked at its start: "ann.lee@x.com" gives
     * "*ann *lee *x *com".
     */
    public static String getEmailWords(String email) {
        return toWords(email);
    }

    public static String getNameWords(String name) {
        return toWords(name);
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getName() {
        return mName;
    }

    public String getLastName() {
        return mLastName;
    }

    /**
     * The display name as stored.
     */
    public String getNick() {
        return mNick;
    }

    public String getDisplayName() {
        return getDisplayName(mEmail, mName, mLastName, mNick);
    }

    public void setDisplayName(String displayName) {
        mNick = displayName;
    }

    public int getPriority() {
        return mPriority;
    }

    public String getAccount() {
        return mAccount;
    }

    public String getEmailWords() {
        return getEmailWords(mEmail);
    }

    public String getNameWords() {
        return getNameWords(getDisplayName(null, mName, mLastName, mNick));
    }

    /**
     * The address or number the app is shared to.
     */
    public String getConnectData() {
        return mConnectData;
    }

    public void setConnectData(String connectData) {
        mConnectData = connectData;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public List<Phone> getPhones() {
        return mPhones;
    }

    public void addPhone(int type, String number) {
        mPhones.add(new Phone(this, type, number));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Contact that = (Contact) o;
        return equal(mEmail, that.mEmail) && equal(mAccount, that.mAccount) && equal(mConnectData, that.mConnectData);
    }

    private static boolean equal(Object a, Object b) {
        return a != null ? a.equals(b) : b == null;
    }

    @Override
    public int hashCode() {
        int result = mEmail != null ? mEmail.hashCode() : 0;
        result = 31 * result + (mAccount != null ? mAccount.hashCode() : 0);
        return 31 * result + (mConnectData != null ? mConnectData.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Contact{" + mEmail + ", " + getDisplayName() + ", account=" + mAccount + "}";
    }
}
