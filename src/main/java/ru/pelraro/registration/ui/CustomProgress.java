/*
 * Shows a themed dialog with one text label and lets progress reports change that label on the
 * thread that built the dialog. A serializable listener holds the dialog only weakly, looks it up
 * on each step, and passes the step's string resource to postUpdateText, which posts the change
 * through the dialog's handler.
 */
package ru.pelraro.registration.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import ru.pelraro.resources.R;
import ru.pelraro.auth.request.ProgressStep;
import ru.pelraro.mailbox.cmd.ProgressObserver;

public class CustomProgress extends Dialog {

    private View mView;

    private TextView mText;

    private final Handler mHandler;

    public static class Listener implements Serializable, ProgressObserver<ProgressStep> {

        private static final long serialVersionUID = -4256539216522042884L;

        /**
         * Weak so a listener that outlives the dialog does not keep it in memory; transient so
         * serialization skips the dialog.
         */
        private transient WeakReference<CustomProgress> mDialogRef;

        public Listener(CustomProgress dialog) {
            mDialogRef = new WeakReference<CustomProgress>(dialog);
        }

        @Override
        public void updateProgress(ProgressStep progress) {
            // the reference is transient and is missing after deserialization
            if (mDialogRef == null) {
                return;
            }
            CustomProgress dialog = mDialogRef.get();
            if (dialog != null) {
                dialog.postUpdateText(progress.getStrRes());
            }
        }
    }

    public CustomProgress(Context context) {
        super(context, R.style.CustomProgressDialog);
        mView = ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.custom_progress, null);
        setContentView(mView);
        mText = (TextView) mView.findViewById(R.id.progress_text);
        // The no-argument Handler binds to the constructing thread's looper, so the dialog must be
        // created on a thread that has one.
        mHandler = new Handler();
    }

    public TextView getTextView() {
        return mText;
    }

    void postUpdateText(final int textId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Updates that arrive after the dialog is dismissed are dropped.
                if (isShowing()) {
                    getTextView().setText(textId);
                }
            }
        });
    }
}
