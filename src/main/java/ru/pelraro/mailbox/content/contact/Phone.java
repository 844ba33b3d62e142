package ru.pelraro.mailbox.content.contact;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A phone number of a contact (table contact_phone of the contacts store); the type is one of
 * ContactsContract.CommonDataKinds.Phone's TYPE_* values.
 */
@DatabaseTable(tableName = Phone.TABLE_NAME)
public class Phone implements Serializable {

    private static final long serialVersionUID = -3542710231868403129L;

    public static final String TABLE_NAME = "contact_phone";
    public static final String COL_ID = "_id";
    public static final String COL_CONTACT = "contact";
    public static final String COL_TYPE = "type";
    public static final String COL_PHONE_NUMBER = "phone_number";

    @DatabaseField(columnName = COL_ID, generatedId = true)
    private long mId;
    @DatabaseField(columnName = COL_TYPE)
    private int mType;
    @DatabaseField(columnName = COL_PHONE_NUMBER)
    private String mPhoneNumber;
    private transient Contact mContact;

    public Phone() {
    }

    public Phone(Contact contact, int type, String phoneNumber) {
        mContact = contact;
        mType = type;
        mPhoneNumber = phoneNumber;
    }

    public Contact getContact() {
        return mContact;
    }

    public int getType() {
        return mType;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }
}
