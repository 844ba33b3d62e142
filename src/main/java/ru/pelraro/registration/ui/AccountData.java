package ru.pelraro.registration.ui;

import java.io.Serializable;
import java.util.Calendar;

/**
 * What the registration form collected for a new mailbox: names, birthday, sex, the login and
 * the domain of the address, and the password (the one chosen, or the one the service gave).
 */
public class AccountData implements Serializable {

    private static final long serialVersionUID = 4130937215893519046L;

    public enum Sex {
        MAN("male"),
        WOMAN("female");

        private final String mValue;

        Sex(String value) {
            mValue = value;
        }

        /**
         * The value the registration service takes.
         */
        public String getValue() {
            return mValue;
        }
    }

    private String mUserName;
    private String mSurName;
    private Calendar mBirthday;
    private Sex mSex;
    private String mLogin;
    private String mDomain;
    private String mPassword;

    public AccountData(String userName, String surName, Calendar birthday, Sex sex, String login, String domain, String password) {
        setAccountData(userName, surName, birthday, sex, login, domain, password);
    }

    public final void setAccountData(String userName, String surName, Calendar birthday, Sex sex, String login, String domain, String password) {
        mUserName = userName;
        mSurName = surName;
        mBirthday = birthday;
        mSex = sex;
        mLogin = login;
        mDomain = domain;
        mPassword = password;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getSurName() {
        return mSurName;
    }

    public Calendar getBirthday() {
        return mBirthday;
    }

    public Sex getSex() {
        return mSex;
    }

    public String getLogin() {
        return mLogin;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * The address of the new mailbox: the login with the chosen domain, or the login as it is when
     * it already holds a domain or none was chosen.
     */
    public String getEmail() {
        if (mLogin == null || mLogin.contains("@") || mDomain == null || mDomain.length() == 0) {
            return mLogin;
        }
        return mLogin + "@" + mDomain;
    }
}
