package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.ParsedAddress;
import ru.pelraro.mailbox.content.contact.Contact;

/**
 * Finds which senders of the chosen messages are already in the account's address book.
 * The response's getObj() is the Set&lt;String&gt; of those sender emails (lower case); an
 * empty set when none is.
 * <p>
 * Subclasses choose the messages ({@link #applyFilter}); every value goes to SQL as a
 * parameter.
 */
@ExecutionPool(pool = "DATABASE")
public abstract class GetEmailsInAddressbookBase<P extends GetEmailsInAddressbookBase.Params>
        extends AbstractDaoCommand<P, MailMessage, String> {

    /** SQLite allows 999 host parameters; one is the account. */
    private static final int MAX_EMAILS_PER_QUERY = 500;

    protected GetEmailsInAddressbookBase(Context context, P params) {
        super(context, MailMessage.class, params);
    }

    /**
     * Narrows the messages of the account whose senders are looked up.
     */
    protected abstract void applyFilter(Where<MailMessage, String> where) throws SQLException;

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, String> request(Dao<MailMessage, String> dao)
            throws SQLException {
        QueryBuilder<MailMessage, String> builder = dao.queryBuilder();
        builder.selectColumns(MailMessage.COL_NAME_FROM_FULL);
        Where<MailMessage, String> where = builder.where();
        where.eq(MailMessage.COL_NAME_ACCOUNT, getParams().getLogin()).and();
        applyFilter(where);
        Set<String> senders = new HashSet<String>();
        for (MailMessage message : builder.query()) {
            senders.addAll(extractEmails(message.getFrom()));
        }
        return new AsyncDbHandler.CommonResponse<MailMessage, String>((Object) findInAddressbook(senders));
    }

    /**
     * The lower-cased emails of a From value; none for an empty one.
     */
    static Set<String> extractEmails(String from) {
        Set<String> result = new HashSet<String>();
        if (TextUtils.isEmpty(from)) {
            return result;
        }
        List<String> emails = new ParsedAddress(from).getEmails();
        if (emails != null) {
            for (String email : emails) {
                if (!TextUtils.isEmpty(email)) {
                    result.add(email.trim().toLowerCase(Locale.ENGLISH));
                }
            }
        }
        return result;
    }

    private Set<String> findInAddressbook(Set<String> senders) {
        Set<String> found = new HashSet<String>();
        List<String> all = new ArrayList<String>(senders);
        for (int start = 0; start < all.size(); start += MAX_EMAILS_PER_QUERY) {
            List<String> chunk = all.subList(start, Math.min(all.size(), start + MAX_EMAILS_PER_QUERY));
            String[] args = new String[chunk.size() + 1];
            args[0] = getParams().getLogin();
            StringBuilder where = new StringBuilder("account = ? AND lower(email) IN (");
            for (int i = 0; i < chunk.size(); i++) {
                where.append(i == 0 ? "?" : ", ?");
                args[i + 1] = chunk.get(i);
            }
            where.append(')');
            Cursor cursor = getContext().getContentResolver().query(Contact.CONTENT_URI,
                    new String[]{"email"}, where.toString(), args, null);
            if (cursor == null) {
                continue;
            }
            try {
                while (cursor.moveToNext()) {
                    String email = cursor.getString(0);
                    if (email != null) {
                        found.add(email.trim().toLowerCase(Locale.ENGLISH));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return found;
    }

    /**
     * The account and the server ids of the messages whose senders are looked up.
     */
    public static class Params {
        private final String login;
        private final String[] ids;

        public Params(String login, String[] ids) {
            this.login = login;
            this.ids = ids;
        }

        public String getLogin() {
            return login;
        }

        public String[] getIds() {
            return ids;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Params params = (Params) o;
            return TextUtils.equals(login, params.login) && java.util.Arrays.equals(ids, params.ids);
        }

        @Override
        public int hashCode() {
            return 31 * (login != null ? login.hashCode() : 0) + java.util.Arrays.hashCode(ids);
        }
    }
}
