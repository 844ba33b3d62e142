/*
 * Sends local read/unread and flag changes of whole threads to the thread marks endpoint.
 * Params.Builder walks thread representations, records each thread id, and maps MarkOperation
 * values to per-thread JSON built by BaseThreadCommand. build then packs the mark map, the ids and
 * the mailbox context into Params. Params also sends the profile login as the POST "email" field
 * and exposes the thread ids through getIds.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@UrlPath(segments = {"api", "v1", "m", "threads", "marks"})
@CommandProtocol(type = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "MarkThread")
public class MarkThreadCommand extends BaseThreadCommand<MarkThreadCommand.Params> {

    public MarkThreadCommand(Context context, Params params) {
        super(context, params);
    }

    public static class Params extends MarkCommandBaseParams<JSONObject> {
        @Param(method = HttpMethod.POST, name = "email")
        private final String mEmail;
        /**
         * Filled by copying the constructor argument, so the builder's set can keep changing
         * without affecting params that were already built.
         */
        private final HashSet<Integer> mIds = new HashSet();

        /**
         * ids must be non-null because it is copied with addAll; duplicate ids collapse into one
         * entry in the set.
         */
        public Params(MailboxContext mailboxContext, Map<MarkOperation, List<JSONObject>> map, Set<Integer> ids) {
            super(mailboxContext, map);
            this.mEmail = mailboxContext.getProfile().getLogin();
            this.mIds.addAll(ids);
        }

        public static class Builder extends MarkCommandBaseParams.BaseBuilder<JSONObject> {
            private final HashSet<Integer> ids = new HashSet();

            /**
             * The thread id is recorded before the JSON is built, so a thread whose
             * createThreadJson result is null still appears in the ids but gets no marks.
             */
            public void addRepresentation(MailThreadRepresentation thread) {
                this.ids.add(thread.getId());
                ChangesBitmask bitmask = new ChangesBitmask.Builder(thread.getLocalChangesBitmask()).build();
                JSONObject object = BaseThreadCommand.createThreadJson(thread);
                if (object != null) {
                    if (bitmask.isReadUnreadChanged()) {
                        if (thread.isUnread()) {
                            addMark(MarkOperation.UNREAD_SET, object);
                        } else {
                            addMark(MarkOperation.UNREAD_UNSET, object);
                        }
                    }
                    if (bitmask.isFlagUnflagChanged()) {
                        // Any non-zero flagged count counts as flagged. For example, a thread with
                        // 2 flagged messages and a changed flag bit gets FLAG_SET with the thread
                        // JSON. Unflagging uses a separate JSON from createFlagUnsetJson.
                        if (thread.getFlaggedCount() != 0) {
                            addMark(MarkOperation.FLAG_SET, object);
                        } else {
                            addMark(MarkOperation.FLAG_UNSET, BaseThreadCommand.createFlagUnsetJson(thread));
                        }
                    }
                }
            }

            /**
             * Passes the builder's current mark map and ids; the constructor copies the ids.
             */
            public Params build(MailboxContext mailboxContext) {
                return new Params(mailboxContext, getMarkMap(), this.ids);
            }
        }

        public HashSet<Integer> getIds() {
            return this.mIds;
        }

        /**
         * Compares marks, mailbox context (null-safe), email and thread ids in that order,
         * returning false at the first mismatch.
         */
        @Override
        public boolean equals(Object o) {
            boolean z = false;
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            if (getMarks().equals(((Params) o).getMarks())) {
                if (getMailboxContext() == null ? ((Params) o).getMailboxContext() == null : getMailboxContext().equals(((Params) o).getMailboxContext())) {
                    if (!this.mEmail.equals(((Params) o).mEmail)) {
                        return false;
                    }
                    return this.mIds == null ? ((Params) o).mIds == null : this.mIds.equals(((Params) o).mIds);
                }
                return z;
            }
            return z;
        }

        /**
         * Starts from the base hash and folds in the email and then the ids, each step multiplying
         * by 31.
         */
        @Override
        public int hashCode() {
            int i = ((super.hashCode() * 31) + this.mEmail.hashCode()) * 31;
            return i + (this.mIds != null ? this.mIds.hashCode() : 0);
        }
    }
}
