package ru.pelraro.mailbox.cmd.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Parameters of a mark request: for each mark operation the items it applies to (message ids or
 * thread objects). They go in the POST field "marks" as a JSON array of
 * {"name": "unread"|"flagged", "action": "set"|"unset", "ids": [...]}, one entry for each
 * operation with items.
 *
 * @param <T> the type of the marked items
 */
public class MarkCommandBaseParams<T> extends CommandParams {

    private static final String[] MARK_NAMES = {"unread", "flagged"};

    @Param(httpMethod = HttpMethod.POST, headerName = "marks", getterName = "getMarksJson")
    private final Map<MarkOperation, List<T>> mMarks;

    public MarkCommandBaseParams(MailboxContext mailboxContext, Map<MarkOperation, List<T>> marks) {
        super(mailboxContext);
        Map<MarkOperation, List<T>> copy = new EnumMap<MarkOperation, List<T>>(MarkOperation.class);
        copy.putAll(marks);
        mMarks = Collections.unmodifiableMap(copy);
    }

    public Map<MarkOperation, List<T>> getMarks() {
        return mMarks;
    }

    public String getMarksJson() {
        JSONArray marks = new JSONArray();
        try {
            for (Map.Entry<MarkOperation, List<T>> entry : mMarks.entrySet()) {
                if (entry.getValue() == null || entry.getValue().isEmpty()) {
                    continue;
                }
                JSONObject mark = new JSONObject();
                mark.put("name", MARK_NAMES[entry.getKey().getBitIndex()]);
                mark.put("action", entry.getKey().getMethod());
                JSONArray ids = new JSONArray();
                for (T item : entry.getValue()) {
                    ids.put(item);
                }
                mark.put("ids", ids);
                marks.put(mark);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Can't build marks", e);
        }
        return marks.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        return mMarks.equals(((MarkCommandBaseParams<?>) o).mMarks);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + mMarks.hashCode();
    }

    /**
     * Collects the items of each mark operation.
     */
    public static class BaseBuilder<T> {
        private final Map<MarkOperation, List<T>> mMarkMap = new EnumMap<MarkOperation, List<T>>(MarkOperation.class);

        public void addMark(MarkOperation operation, T item) {
            List<T> items = mMarkMap.get(operation);
            if (items == null) {
                items = new ArrayList<T>();
                mMarkMap.put(operation, items);
            }
            items.add(item);
        }

        protected Map<MarkOperation, List<T>> getMarkMap() {
            return mMarkMap;
        }

        /**
         * A copy of the operations collected so far.
         */
        public Map<MarkOperation, List<T>> build() {
            Map<MarkOperation, List<T>> copy = new EnumMap<MarkOperation, List<T>>(MarkOperation.class);
            for (Map.Entry<MarkOperation, List<T>> entry : mMarkMap.entrySet()) {
                copy.put(entry.getKey(), new ArrayList<T>(entry.getValue()));
            }
            return copy;
        }
    }
}
