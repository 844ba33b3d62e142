/*
 * Sets the settings_synced column to one flag for every MailboxProfile whose _id is in the given
 * collection, and returns how many rows the single UPDATE changed. Params holds the id collection
 * and the flag, with equality, hashing and toString over both.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Collection;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

public class UpdateAccountSyncStatus extends AbstractDaoCommand<UpdateAccountSyncStatus.Params, MailboxProfile, String> {

    public UpdateAccountSyncStatus(Context context,@NonNull Params params) {
        super(context, MailboxProfile.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        UpdateBuilder<MailboxProfile, String> accountUpdateBuilder = dao.updateBuilder();
        // One UPDATE statement covers all ids through an IN clause, so rows are not loaded or
        // written one by one.
        accountUpdateBuilder.updateColumnValue("settings_synced", getParams().getSynced()).where().in("_id", getParams().getIds());
        int i = accountUpdateBuilder.update();
        return new AsyncDbHandler.CommonResponse<>(i);
    }

    public static class Params {
        @NonNull
        private final Collection<String> mIds;

        private final boolean mIsSynced;

        public Params(@NonNull Collection<String> ids, boolean isSynced) {
            mIds = ids;
            mIsSynced = isSynced;
        }

        @NonNull
        public Collection<String> getIds() {
            return mIds;
        }

        public boolean getSynced() {
            return mIsSynced;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Params params = (Params) o;

            // Nulls are still handled despite the annotation, so equals stays consistent with
            // hashCode, which maps a null collection to 0.
            return mIsSynced == params.mIsSynced && (mIds != null ? mIds.equals(params.mIds) : params.mIds == null);

        }

        @Override
        public int hashCode() {
            int result = mIds != null ? mIds.hashCode() : 0;
            result = 31 * result + (mIsSynced ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Params{" +
                    "mIds=" + mIds +
                    ", mIsSynced=" + mIsSynced +
                    '}';
        }
    }
}
