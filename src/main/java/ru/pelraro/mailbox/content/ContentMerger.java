/*
 * Merges a freshly loaded page into a locally held, ordered dataset and reports each insertion,
 * update and deletion through a ContentMergerDelegate. merge calls onMergeStarted, then samples up
 * to six elements from each end of the page to see whether the delegate holds them. It fetches the
 * matching local range only when both ends are found, walks page and range side by side in
 * doMerge, and runs onMergeCompleted even if a step throws. Both lists are expected in the
 * delegate's comparator order. Elements the delegate marks as skipped are stepped over and kept.
 */
package ru.pelraro.mailbox.content;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "ContentMerger")
public class ContentMerger<T extends Identifier<?>> {

    private final boolean mMerged = false;

    //стираем верхний/нижний хвост
    private final boolean mDeleteTopTail;
    private final boolean mDeleteBottomTail;
    private final ContentMergerDelegate<T> mMergerDelegate;

    /**
     * The two flags decide whether removeTop and removeBottom are asked to drop local data beyond
     * the first and last page element.
     */
    public ContentMerger(boolean deleteTopTail,
                         boolean deleteBottomTail,
                         ContentMergerDelegate<T> mergerDelegate) {
        mDeleteTopTail = deleteTopTail;
        mDeleteBottomTail = deleteBottomTail;
        mMergerDelegate = mergerDelegate;
    }

    public boolean isMerged() {
        return mMerged;
    }

    public ContentMergerDelegate<T> getMergerDelegate() {
        return mMergerDelegate;
    }

    private List<T> removeTopTail(List<T> content, T container) {
        return removeUntilEq(content, container, 0);
    }

    /**
     * Removes elements from index from onward until one equals container, keeping skipped elements
     * and stepping past them. With a null container nothing matches, so every non-skipped element
     * to the end is removed. The removed elements are returned in their original order.
     */
    private List<T> removeUntilEq(List<T> content, T container, int from) {
        List<T> deletedMessages = new ArrayList<>();
        int i = from;
        while (content.size() > i && !content.get(i).equals(container)) {
            if (!mMergerDelegate.isSkipped(content.get(i))) {
                deletedMessages.add(content.remove(i));
            } else {
                i++;
            }
        }
        return deletedMessages;
    }

    private List<T> removeBottomTail(List<T> content, int from) {
        return removeUntilEq(content, null, from);
    }

    /**
     * from must be a valid index, because the first element is examined before any bounds check.
     * The element at from is removed unless it is skipped. The loop then continues while the
     * current element is skipped (kept, index advances) or sorts before edge (removed), so a whole
     * run of local elements absent from the page goes in one call.
     */
    private List<T> removeEarlyMails(List<T> content, T edge, int from) {
        List<T> deletedMessages = new ArrayList<>();
        int i = from;
        do {
            if (!mMergerDelegate.isSkipped(content.get(i))) {
                deletedMessages.add(content.remove(i));
            } else {
                i++;
            }
        } while (content.size() > i && (mMergerDelegate.isSkipped(content.get(i)) || isBeforeEdge(content.get(i), edge)));
        return deletedMessages;
    }

    protected boolean isAfter(T t1, T t2) {
        return mMergerDelegate.getComparator().compare(t1, t2) > 0;
    }

    private boolean isBeforeEdge(T t1, T t2) {
        return mMergerDelegate.getComparator().compare(t1, t2) < 0;
    }

    public boolean merge(List<T> messages) {

        // An empty page still clears the tails when the flags ask for it, passing null as the
        // reference element, and counts as a change. onMergeStarted and onMergeCompleted are not
        // called on this path.
        if (messages.size() == 0) {
            if (mDeleteTopTail) {
                mMergerDelegate.removeTop(null);
            }
            if (mDeleteBottomTail) {
                mMergerDelegate.removeBottom(null);
            }
            return true;
        }
        boolean changed;
        try {
            mMergerDelegate.onMergeStarted(messages);
            T fromMailLocal = hasEdgesLocally(messages, true);
            T toMailLocal = hasEdgesLocally(messages, false);
            List<T> dbMessages;
            // If either end of the page is unknown locally, doMerge runs against an empty list and
            // appends every page element in order. Otherwise the delegate supplies the local
            // range, which doMerge edits in place.
            if (fromMailLocal == null || toMailLocal == null) {
                dbMessages = new ArrayList<>();
            } else {
                dbMessages = mMergerDelegate.getCorrespondingRange(messages.get(0), messages.get(messages.size() - 1), messages);
            }
            // Finding either end locally counts as a change on its own, even when doMerge reports
            // none.
            changed = doMerge(messages, dbMessages) || fromMailLocal != null || toMailLocal != null;
        } finally {
            mMergerDelegate.onMergeCompleted();
        }
        return changed;
    }

    /**
     * Проверка на то, содержатся ли локально куски данных, полученных с сервера.
     *
     * @param content входящий контект - загруженный с сервера
     * @param fromTop флаг - с какой стороны нужно проверять данные
     * @return первый найденный локально элемент или null
     */
    private T hasEdgesLocally(List<T> content, boolean fromTop) {
        final int startProposed = 5;
        // Scans indices 0 through checkNum, at most six. For example, a page of 3 gives checkNum 2
        // and scans 0,1,2 from the top or 2,1,0 from the bottom.
        int checkNum = Math.min(content.size() - 1, startProposed);
        for (int i = 0; i <= checkNum; ++i) {
            final int index = fromTop ? i : content.size() - i - 1;
            T container = content.get(index);
            if (mMergerDelegate.hasElement(container)) {
                return container;
            }
        }
        return null;
    }

    /**
     * Walks the page with i and the local list with j. A shared id is reported as changed or
     * unchanged according to equals. A page element sorting at or before the local one is inserted
     * at j. One sorting after it means the local element is missing from the page, so that run is
     * deleted and both indices step back to retry the same page element at the same j.
     */
    private boolean doMerge(List<T> pageList, List<T> datasetList) {
        boolean changed = false;
        if (mDeleteTopTail) {
            mMergerDelegate.removeTop(pageList.size() > 0 ? pageList.get(0) : null);
        }
        int j = 0;
        for (int i = 0; i < pageList.size(); ++i, ++j) {
            T messageContainer = pageList.get(i);
            // Once the local list is used up, the remaining page elements are appended. Math.min
            // keeps the insertion index in bounds when j has run one past the end.
            if (i >= datasetList.size() || j >= datasetList.size()) {
                addElement(datasetList, Math.min(j, datasetList.size()), messageContainer);
                continue;
            }
            T element;
            // Advances j past skipped local elements before comparing.
            do {
                element = datasetList.get(j);
            } while (mMergerDelegate.isSkipped(element) && datasetList.size() > ++j);
            // Only skipped elements remained, so i is stepped back. On the next pass j is past the
            // end and the page element is appended.
            if (j >= datasetList.size()) {
                --i;
                continue;
            }
            if (messageContainer.getId().equals(element.getId())) {
                if (!messageContainer.equals(element)) {
                    mMergerDelegate.onElementChanged(messageContainer, element, j);
                    changed = true;
                } else {
                    mMergerDelegate.onElementNotChanged(messageContainer, element, j);
                    // An unchanged match is also flagged, so any id match makes the merge report
                    // true.
                    changed = true;
                }
            } else {
                if (!isAfter(messageContainer, element)) {
                    // Inserting at j and letting the loop advance both indices leaves j on the
                    // same local element for the next page element.
                    addElement(datasetList, j, messageContainer);
                    continue;
                }
                List<T> diff = removeEarlyMails(datasetList, messageContainer, j);
                mMergerDelegate.onElementsDeleted(diff, j);
                changed = true;
                --i;
                --j;
            }
        }
        if (mDeleteBottomTail) {
            mMergerDelegate.removeBottom(pageList.size() > 0 ? pageList.get(pageList.size() - 1) : null);
        }

        changed = changed(changed, pageList.size());

        return changed;
    }

    private boolean changed(boolean changed, int pageSize) {
        if (!changed) {
            //изменений не было: результат true, только если размер всего набора совпадает с размером страницы
            long maxSize = mMergerDelegate.getWholeDatasetSize();
            // For example, a dataset of 20 with a page of 20 gives true, while 25 with 20 gives
            // false.
            changed = maxSize - pageSize == 0;
        }
        return changed;
    }

    /**
     * Keeps the local list and the delegate in step; the index passed to onElementAdded is the
     * element's position after insertion.
     */
    private void addElement(List<T> content, int i, T element) {
        content.add(i, element);
        mMergerDelegate.onElementAdded(element, i);
    }

    /**
     * Only the five abstract methods must be implemented; the hooks default to doing nothing and
     * isSkipped to false. The int returned by removeTop and removeBottom is ignored by the merger.
     */
    public abstract static class ContentMergerDelegate<T extends Identifier<?>> {

        private final Comparator<T> mComparator;

        public ContentMergerDelegate() {
            // The default comparator casts to raw Comparable, so T must implement Comparable or
            // compare throws a ClassCastException.
            mComparator = new Comparator<T>() {
                @Override
                public int compare(T lhs, T rhs) {
                    return ((Comparable) lhs).compareTo(rhs);
                }
            };
        }

        public ContentMergerDelegate(Comparator<T> comparator) {
            mComparator = comparator;
        }

        public boolean isSkipped(T container) {
            return false;
        }

        public void onElementsDeleted(List<T> diff, int i) {
        }

        public void onElementChanged(T container, T containerInDb, int j) {
        }

        public void onElementAdded(T element, int i) {
        }

        public void onElementNotChanged(T container, T containerInDb, int j) {
        }

        public Comparator<T> getComparator() {
            return mComparator;
        }

        public void onMergeStarted(List<T> content) {
        }

        public void onMergeCompleted() {
        }

        public abstract long getWholeDatasetSize();

        /**
         * Receives the first and last page elements plus the whole page. doMerge adds to and
         * removes from the returned list, so it must be mutable.
         */
        public abstract List<T> getCorrespondingRange(T first, T last, List<T> messages);

        public abstract boolean hasElement(T container);

        public abstract int removeTop(T lastMessageFromPage);

        public abstract int removeBottom(T lastMessageFromPage);
    }

}
