package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.ResourceObservable;

/**
 * A cache whose items are also filed in indexes, so that lists (a folder, a thread, a search) are
 * answered by queries on the indexed fields instead of walking every item.
 */
public abstract class BaseIndexedCache<T extends Comparable<T>, ID> extends BufferedCacheImpl<T, ID> {

    private IndexHolder<ID, T> mIndexHolder;

    public BaseIndexedCache(MailboxContext context, ResourceObservable resourceObservable, IndexHolder<ID, T> indexHolder) {
        super(context, resourceObservable);
        mIndexHolder = indexHolder;
    }

    public synchronized IndexHolder<ID, T> getIndexHolder() {
        return mIndexHolder;
    }

    /**
     * Swaps in indexes built elsewhere, for example copied and rebuilt off the main thread.
     */
    public synchronized void setIndexHolder(IndexHolder<ID, T> indexHolder) {
        mIndexHolder = indexHolder;
    }

    @Override
    protected synchronized void putInternal(ID id, T item) {
        if (get(id) != null) {
            mIndexHolder.removeById(Collections.singleton(id));
        }
        super.putInternal(id, item);
        mIndexHolder.put(item);
    }

    @Override
    protected synchronized void removeInternal(ID id) {
        if (get(id) != null) {
            mIndexHolder.removeById(Collections.singleton(id));
        }
        super.removeInternal(id);
    }

    @Override
    protected synchronized void updateInternal(T item) {
        ID id = mIndexHolder.evaluate(item);
        if (id != null) {
            mIndexHolder.update(Collections.singletonList(new CacheObjectHolder<ID, T>(id, item)));
        }
        super.updateInternal(item);
    }

    @Override
    public synchronized void clear() {
        super.clear();
        mIndexHolder.clear();
    }

    /**
     * The items that meet the query, in their natural order, cut by its offset and limit. The
     * values given for one field are each a condition of their own: in the AND group every one
     * must hold (and(FROM, "ivan").and(FROM, "petrov"): both words), in AND NOT none, in OR one
     * of all the OR and OR NOT conditions.
     */
    public synchronized List<T> query(Query<IndexField<?, ?>> query) {
        Set<ID> ids = null;
        for (Map.Entry<IndexField<?, ?>, IndexSelector<?>> param : query.getAndParams().entrySet()) {
            for (IndexSelector<?> selector : conditions(param.getKey(), param.getValue())) {
                Set<ID> selected = mIndexHolder.select(param.getKey(), selector);
                if (selected == null) {
                    continue;
                }
                if (ids == null) {
                    ids = new LinkedHashSet<ID>(selected);
                } else {
                    ids.retainAll(selected);
                }
            }
        }
        if (ids == null) {
            ids = new LinkedHashSet<ID>(getItems().keySet());
        }
        if (!query.getOrParams().isEmpty() || !query.getOrNotParams().isEmpty()) {
            Set<ID> any = new LinkedHashSet<ID>();
            for (Map.Entry<IndexField<?, ?>, IndexSelector<?>> param : query.getOrParams().entrySet()) {
                Set<ID> selected = mIndexHolder.select(param.getKey(), param.getValue());
                if (selected != null) {
                    any.addAll(selected);
                }
            }
            for (Map.Entry<IndexField<?, ?>, IndexSelector<?>> param : query.getOrNotParams().entrySet()) {
                for (IndexSelector<?> selector : conditions(param.getKey(), param.getValue())) {
                    Set<ID> selected = mIndexHolder.select(param.getKey(), selector);
                    Set<ID> others = new LinkedHashSet<ID>(getItems().keySet());
                    if (selected != null) {
                        others.removeAll(selected);
                    }
                    any.addAll(others);
                }
            }
            ids.retainAll(any);
        }
        for (Map.Entry<IndexField<?, ?>, IndexSelector<?>> param : query.getAndNotParams().entrySet()) {
            Set<ID> selected = mIndexHolder.select(param.getKey(), param.getValue());
            if (selected != null) {
                ids.removeAll(selected);
            }
        }
        List<T> items = new ArrayList<T>(ids.size());
        for (ID id : ids) {
            T item = get(id);
            if (item != null) {
                items.add(item);
            }
        }
        Collections.sort(items);
        int from = Math.min(Math.max(query.getOffset(), 0), items.size());
        int to = query.getLimit() > 0 ? Math.min(from + query.getLimit(), items.size()) : items.size();
        return new ArrayList<T>(items.subList(from, to));
    }

    /**
     * The conditions a selector stands for: one per value of an equality, else itself.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<IndexSelector<?>> conditions(IndexField<?, ?> field, IndexSelector<?> selector) {
        List<IndexSelector<?>> conditions = new ArrayList<IndexSelector<?>>();
        if (selector instanceof Equals && ((Equals<?>) selector).getValues().size() > 1) {
            for (Object value : ((Equals<?>) selector).getValues()) {
                Equals single = (Equals) field.createIndexSelector();
                single.add(value);
                conditions.add(single);
            }
        } else {
            conditions.add(selector);
        }
        return conditions;
    }
}
