/*
 * Removes every stored avatar tied to one email address. onExecute first reads the matching
 * AvatarRecord rows from the content provider. It hands them to the application's image loader to
 * evict from its cache, flushes that cache, and only then deletes the same rows from the provider.
 * The rows have to be read before the delete, because the eviction needs the records. The
 * context's application context must be a MailApplication, or the casts throw ClassCastException.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.util.bitmapfun.upgrade.AvatarRecord;

public class AvatarCacheCleanCmd extends BaseCommand<AvatarCacheCleanCmd.AvatarParams, Object> {

    private final Context context;

    public AvatarCacheCleanCmd(Context context, AvatarParams params) {
        super(params);
        this.context = context;
    }

    @Override
    protected Object onExecute() {
        List<AvatarRecord> avatars = loadAvatars(getParams().email, context);
        ((MailApplication) context.getApplicationContext()).getImageLoader().removeFromCache(avatars);
        ((MailApplication) context.getApplicationContext()).getImageLoader().flushCache();
        deleteAvatars(getParams().email);
        return null;
    }

    private void deleteAvatars(String email) {
        context.getContentResolver().delete(AvatarRecord.CONTENT_URI, "avatar_email = ?", new String[]{ email});
    }

    private List<AvatarRecord> loadAvatars(String email, Context context) {
        List<AvatarRecord> result = new ArrayList<AvatarRecord>();
        Cursor cursor = null;
        try {
            // The query uses the field context while fromCursor gets the parameter; at the only
            // call site both are the same object.
            cursor = this.context.getContentResolver().query(AvatarRecord.CONTENT_URI, null, "avatar_email = ?", new String[]{email}, null);
            // moveToFirst positions on the first row, which the do/while reads before advancing,
            // so an empty result yields an empty list.
            if (cursor.moveToFirst()) {
                do {
                    AvatarRecord record = AvatarRecord.fromCursor(cursor, context);
                    result.add(record);
                }
                while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even when fromCursor throws part-way through the rows.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public static class AvatarParams {
        private final String email;

        public AvatarParams(String email) {
            this.email = email;
        }

        /**
         * Equality and hash depend only on the email, so two params for the same address are
         * equal; a null email makes both methods throw NullPointerException.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            AvatarParams that = (AvatarParams) o;

            return email.equals(that.email);

        }

        @Override
        public int hashCode() {
            return email.hashCode();
        }
    }
}
