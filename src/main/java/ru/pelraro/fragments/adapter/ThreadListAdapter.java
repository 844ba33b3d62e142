/*
 * Turns mail thread representations into list rows, following the same observer-adapter pattern as
 * the message list. Each of the four display modes supplies its own thread row layout and adds a
 * message counter after the base binding. The open content is matched by thread id. Every item
 * counts as accessible unless a subclass overrides isRepresentationAllowed.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.mailbox.HeadersListener;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.CountsListener;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.folders.MailThreadIdMatcher;

public class ThreadListAdapter extends MailMessagesObserverAdapter<MailThreadRepresentation, ThreadListAdapter.ThreadCounterViewHolder> {

    public ThreadListAdapter(Context context, CountsListener countsListener, HeadersListener headersListener) {
        super(context, countsListener, headersListener);
    }

    @Override
    protected ThreadCounterViewHolder createItemHolder(ViewGroup parent) {
        // Delegates to a protected hook, so a subclass can supply its own ThreadCounterViewHolder
        // subtype.
        return createCounterViewHolder(parent);
    }

    protected ThreadCounterViewHolder createCounterViewHolder(ViewGroup parent) {
        return new ThreadCounterViewHolder(parent);
    }

    @Override
    protected boolean isAccessible(MailThreadRepresentation item) {
        // Sends the base access check through an overridable hook instead of deciding here.
        return isRepresentationAllowed(item);
    }

    protected boolean isRepresentationAllowed(MailThreadRepresentation item) {
        // Returns true for every thread; a subclass can override this to restrict access.
        return true;
    }

    @Override
    protected BaseMailMessagesAdapter.Matcher2 createMatcher(MailViewFragment.HeaderInfo contentInfo) {
        // Rows are matched by thread id rather than by message id.
        return new MailThreadIdMatcher(contentInfo.getThreadId());
    }

    @Override
    protected MailboxDataObserver createObserver(HeadersListener callBack) {
        // Content MIME types for the folder collection, the thread-representation collection and a
        // single thread representation.
        return new MailboxDataObserver(callBack,
                "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.folder",
                "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.mail_thread_representation",
                "vnd.android.cursor.item/vnd.gmail.google.mail.app.content.mail_thread_representation"
        );
    }



    @Override
    protected ViewMode<?> createAvatarMode() {
        return new AvatarMode() {

            @Override
            void bindItemDetails(View v, BaseMailMessagesAdapter.AvatarViewHolder<ThreadCounterViewHolder, MailThreadRepresentation> holder, MailThreadRepresentation item, int position) {
                // The counter is set after the base binding and again on every bind, so recycled
                // rows never show a stale count.
                super.bindItemDetails(v, holder, item, position);
                showMessageCount(holder, item);
            }

            @Override
            int getLayoutResId() {
                return R.layout.thread_list_item_avatars;
            }
        };
    }

    @Override
    protected ViewMode<?> createAvatarSnippetMode() {
        return new AvatarSnippetMode() {

            @Override
            void bindItemDetails(View v, BaseMailMessagesAdapter.AvatarSnippetViewHolder<ThreadCounterViewHolder, MailThreadRepresentation> holder, MailThreadRepresentation item, int position) {
                super.bindItemDetails(v, holder, item, position);
                showMessageCount(holder, item);
            }

            @Override
            int getLayoutResId() {
                return R.layout.thread_list_item_snippets_avatars;
            }
        };
    }

    @Override
    protected ViewMode<?> createPlainMode() {
        return new PlainMode() {

            @Override
            void bindItemDetails(View v, BaseMailMessagesAdapter.MailViewHolder<ThreadCounterViewHolder, MailThreadRepresentation> holder, MailThreadRepresentation item, int position) {
                super.bindItemDetails(v, holder, item, position);
                showMessageCount(holder, item);
            }

            @Override
            int getLayoutResId() {
                return R.layout.thread_list_item;
            }
        };
    }

    @Override
    protected ViewMode<?> createSnippetMode() {
        return new SnippetMode() {

            @Override
            void bindItemDetails(View v, BaseMailMessagesAdapter.SnippetViewHolder<ThreadCounterViewHolder, MailThreadRepresentation> holder, MailThreadRepresentation item, int position) {
                super.bindItemDetails(v, holder, item, position);
                showMessageCount(holder, item);
            }

            @Override
            int getLayoutResId() {
                return R.layout.thread_list_item_snippets;
            }
        };
    }

    private void showMessageCount(BaseMailMessagesAdapter.MailViewHolder<ThreadCounterViewHolder, MailThreadRepresentation> holder, MailThreadRepresentation item) {
        // The count shown is the thread's actual message count, read anew on each bind.
        int threadCount = item.getMailThread().getActualMessagesCount();
        // Threads with one message (or none) hide the counter, because a count of 1 adds nothing.
        if (threadCount > 1) {
            // The minimum width is cleared, so a visible counter sizes itself to its text.
            holder.views.counterView.setMinWidth(0);
            holder.views.counterView.setVisibility(View.VISIBLE);
            // Capped at three digits: 42 shows "42", while 1500 shows "999+".
            String realThreadCountText = threadCount > 999 ? "999+" : String.valueOf(threadCount);
            holder.views.counterView.setText(realThreadCountText);
        } else {
            // INVISIBLE keeps the view's layout space, and this dimension sets the minimum width
            // of that space while the counter is hidden.
            holder.views.counterView.setMinWidth(getContext().getResources().getDimensionPixelSize(R.dimen.thread_counter_invisible_min_width));
            holder.views.counterView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holder for thread rows: every thread layout must contain R.id.counter, because
     * showMessageCount calls setMinWidth, setVisibility and setText on it.
     */
    public static class ThreadCounterViewHolder extends MailItemViewHolder {

        final TextView counterView;

        public ThreadCounterViewHolder(View view) {
            super(view);
            counterView = (TextView) view.findViewById(R.id.counter);
        }
    }

}
