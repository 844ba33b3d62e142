package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import gmail.google.mail.app.R;

/**
 * The menu of a thread's header: one item per given action, each calling the listener's method
 * for that action.
 */
public class ThreadHeaderPopupWindow extends PopupWindow {

    /**
     * The thread actions, in menu order; each calls its listener method (the listener's methods
     * answer the actions by position: move to folder, spam, delete, archive).
     */
    public enum ThreadAction {
        MOVE_TO_FOLDER(R.string.action_move_to_folder) {
            @Override
            void perform(ThreadActionListener listener) {
                listener.detachDecoration();
            }
        },
        SPAM(R.string.action_spam) {
            @Override
            void perform(ThreadActionListener listener) {
                listener.onMoveToBin();
            }
        },
        DELETE(R.string.action_delete) {
            @Override
            void perform(ThreadActionListener listener) {
                listener.onDelete();
            }
        },
        ARCHIVE(R.string.action_archive) {
            @Override
            void perform(ThreadActionListener listener) {
                listener.onMarkSpam();
            }
        };

        private final int mTitleRes;

        ThreadAction(int titleRes) {
            mTitleRes = titleRes;
        }

        abstract void perform(ThreadActionListener listener);
    }

    /**
     * Receives the chosen action.
     */
    public interface ThreadActionListener {
        void detachDecoration();

        void onMoveToBin();

        void onDelete();

        void onMarkSpam();
    }

    public ThreadHeaderPopupWindow(Context context, List<ThreadAction> actions, final ThreadActionListener listener) {
        super(new LinearLayout(context), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        LinearLayout content = (LinearLayout) getContentView();
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundResource(R.drawable.popup_bg);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (final ThreadAction action : actions) {
            TextView item = (TextView) inflater.inflate(R.layout.popup_menu_item, content, false);
            item.setText(action.mTitleRes);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    action.perform(listener);
                }
            });
            content.addView(item);
        }
    }
}
