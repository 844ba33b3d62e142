package ru.pelraro.mailbox.cmd.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Parameters of a request about threads: the threads go in the POST field "threads" as a JSON
 * array of thread objects (see {@link BaseThreadCommand#createThreadJson}), and the account email
 * in the query.
 */
public class ThreadPostBaseParams extends ServerCommandEmailParams {

    @Param(httpMethod = HttpMethod.POST, headerName = "threads", getterName = "getThreadsJson")
    private final List<MailThreadRepresentation> mRepresentations;

    public ThreadPostBaseParams(MailboxContext context, Collection<MailThreadRepresentation> representations) {
        super(context);
        mRepresentations = Collections.unmodifiableList(new ArrayList<MailThreadRepresentation>(representations));
    }

    /**
     * The local row ids of the threads, by which the caller clears their change flags.
     */
    public Collection<Integer> getRepresentationIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (MailThreadRepresentation representation : mRepresentations) {
            ids.add(representation.getId());
        }
        return ids;
    }

    public String getThreadsJson() {
        JSONArray threads = new JSONArray();
        for (MailThreadRepresentation representation : mRepresentations) {
            JSONObject thread = BaseThreadCommand.createThreadJson(representation);
            if (thread != null) {
                threads.put(thread);
            }
        }
        return threads.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        return getRepresentationIds().equals(((ThreadPostBaseParams) o).getRepresentationIds());
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + getRepresentationIds().hashCode();
    }

    @Override
    public String toString() {
        return "threads:" + getRepresentationIds();
    }

    /**
     * Collects representations of threads, each one placed in a given folder.
     */
    public static class RepresentationsBuilder {
        private final List<MailThreadRepresentation> mRepresentations = new ArrayList<MailThreadRepresentation>();

        /**
         * Adds a copy of the representation that stands in the given folder.
         */
        public RepresentationsBuilder add(MailThreadRepresentation representation, long folderId) {
            MailThreadRepresentation copy = new MailThreadRepresentation();
            copy.setId(representation.getId());
            copy.setMailThread(representation.getMailThread());
            copy.setLastMessageId(representation.getLastMessageId());
            copy.setFolderId(folderId);
            mRepresentations.add(copy);
            return this;
        }

        public Collection<MailThreadRepresentation> build() {
            return new ArrayList<MailThreadRepresentation>(mRepresentations);
        }
    }
}
