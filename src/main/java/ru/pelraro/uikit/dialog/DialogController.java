package ru.pelraro.uikit.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.pelraro.uikit.R;

/**
 * Builds and drives the content of a {@link ThemedAlertDialog}: icon and title, a scrolling
 * message, a list or a custom view, and up to three buttons. A button click is passed to its
 * listener and then dismisses the dialog.
 */
public class DialogController {

    private final Context mContext;
    private final DialogInterface mDialogInterface;
    private final Window mWindow;

    private CharSequence mTitle;
    private CharSequence mMessage;
    private Drawable mIcon;
    private int mIconId;
    private View mView;
    private ListAdapter mAdapter;
    private int mCheckedItem = -1;
    private boolean mSingleChoice;
    private DialogInterface.OnClickListener mItemClickListener;

    private final CharSequence[] mButtonTexts = new CharSequence[3];
    private final DialogInterface.OnClickListener[] mButtonListeners = new DialogInterface.OnClickListener[3];
    private final Button[] mButtons = new Button[3];

    private TextView mTitleView;
    private TextView mMessageView;
    private ScrollView mScrollView;

    public DialogController(Context context, DialogInterface dialogInterface, Window window) {
        mContext = context;
        mDialogInterface = dialogInterface;
        mWindow = window;
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        if (mTitleView != null) {
            mTitleView.setText(title);
            mTitleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
        if (mMessageView != null) {
            mMessageView.setText(message);
            mScrollView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
    }

    public void setMessageResId(int messageId) {
        setMessage(mContext.getText(messageId));
    }

    public void setIcon(int iconId) {
        mIconId = iconId;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public void setView(View view) {
        mView = view;
    }

    /**
     * Sets the text and the listener of the positive, negative or neutral button. The message is
     * not used: the dialog passes none.
     */
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener, Message msg) {
        int index = indexOf(whichButton);
        mButtonTexts[index] = text;
        mButtonListeners[index] = listener;
        if (mButtons[index] != null) {
            bindButton(index);
        }
    }

    public void setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        mAdapter = adapter;
        mItemClickListener = listener;
    }

    public void setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        mAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_single_choice, items);
        mCheckedItem = checkedItem;
        mSingleChoice = true;
        mItemClickListener = listener;
    }

    public Button getButton(int whichButton) {
        return mButtons[indexOf(whichButton)];
    }

    /**
     * Puts the content into the window; called once the dialog is created.
     */
    public void installContent() {
        int padding = dp(16);
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);

        mTitleView = new TextView(mContext);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mTitleView.setPadding(padding, padding, padding, 0);
        mTitleView.setGravity(Gravity.CENTER_VERTICAL);
        Drawable icon = mIcon != null ? mIcon : mIconId != 0 ? mContext.getResources().getDrawable(mIconId) : null;
        mTitleView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        root.addView(mTitleView, matchWidth());
        setTitle(mTitle);

        mScrollView = new ScrollView(mContext);
        mMessageView = new TextView(mContext);
        mMessageView.setId(R.id.message);
        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mMessageView.setPadding(padding, padding, padding, padding);
        mScrollView.addView(mMessageView, matchWidth());
        root.addView(mScrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setMessage(mMessage);

        if (mAdapter != null) {
            root.addView(createList(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        if (mView != null) {
            FrameLayout custom = new FrameLayout(mContext);
            custom.addView(mView);
            root.addView(custom, matchWidth());
        }

        LinearLayout buttonBar = new LinearLayout(mContext);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setGravity(Gravity.END);
        buttonBar.setPadding(padding / 2, 0, padding / 2, padding / 2);
        // neutral first, then negative and positive, as platform dialogs order them
        int[] order = {2, 1, 0};
        int[] ids = {android.R.id.button1, android.R.id.button2, android.R.id.button3};
        for (int index : order) {
            Button button = new Button(mContext);
            button.setId(ids[index]);
            mButtons[index] = button;
            bindButton(index);
            buttonBar.addView(button);
        }
        root.addView(buttonBar, matchWidth());

        mWindow.setContentView(root);
    }

    private ListView createList() {
        ListView list = new ListView(mContext);
        list.setAdapter(mAdapter);
        if (mSingleChoice) {
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (mCheckedItem >= 0) {
                list.setItemChecked(mCheckedItem, true);
                list.setSelection(mCheckedItem);
            }
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mItemClickListener != null) {
                    mItemClickListener.onClick(mDialogInterface, position);
                }
                if (!mSingleChoice) {
                    mDialogInterface.dismiss();
                }
            }
        });
        return list;
    }

    private void bindButton(final int index) {
        Button button = mButtons[index];
        button.setText(mButtonTexts[index]);
        button.setVisibility(mButtonTexts[index] == null ? View.GONE : View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener listener = mButtonListeners[index];
                if (listener != null) {
                    listener.onClick(mDialogInterface, whichOf(index));
                }
                mDialogInterface.dismiss();
            }
        });
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mScrollView != null && mScrollView.getVisibility() == View.VISIBLE && mScrollView.executeKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mScrollView != null && mScrollView.getVisibility() == View.VISIBLE && mScrollView.executeKeyEvent(event);
    }

    private static int indexOf(int whichButton) {
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                return 0;
            case DialogInterface.BUTTON_NEGATIVE:
                return 1;
            case DialogInterface.BUTTON_NEUTRAL:
                return 2;
            default:
                throw new IllegalArgumentException("Button does not exist: " + whichButton);
        }
    }

    private static int whichOf(int index) {
        return index == 0 ? DialogInterface.BUTTON_POSITIVE
                : index == 1 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
    }

    private int dp(int value) {
        return Math.round(value * mContext.getResources().getDisplayMetrics().density);
    }

    private static LinearLayout.LayoutParams matchWidth() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * What a {@link CustomDialog.DialogBuilder} collects, handed to a {@link DialogFactory}.
     */
    public static class AlertParams {
        public final Context context;
        public CharSequence title;
        public CharSequence message;
        public int iconId;
        public Drawable icon;
        public CharSequence positiveButtonText;
        public DialogInterface.OnClickListener positiveButtonListener;
        public CharSequence negativeButtonText;
        public DialogInterface.OnClickListener negativeButtonListener;
        public CharSequence neutralButtonText;
        public DialogInterface.OnClickListener neutralButtonListener;
        public boolean cancelable = true;
        public DialogInterface.OnCancelListener onCancelListener;
        public ListAdapter adapter;
        public CharSequence[] items;
        public int checkedItem = -1;
        public boolean checked;
        public DialogInterface.OnClickListener onClickListener;
        public View view;
        public boolean viewSpacingSpecified;
        public boolean fullScreen;

        public AlertParams(Context context) {
            this.context = context;
        }

        /**
         * Gives the collected content to a controller.
         */
        public void apply(DialogController controller) {
            controller.setTitle(title);
            controller.setMessage(message);
            if (icon != null) {
                controller.setIcon(icon);
            } else {
                controller.setIcon(iconId);
            }
            if (positiveButtonText != null) {
                controller.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText, positiveButtonListener, null);
            }
            if (negativeButtonText != null) {
                controller.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText, negativeButtonListener, null);
            }
            if (neutralButtonText != null) {
                controller.setButton(DialogInterface.BUTTON_NEUTRAL, neutralButtonText, neutralButtonListener, null);
            }
            if (items != null && checked) {
                controller.setSingleChoiceItems(items, checkedItem, onClickListener);
            } else if (adapter != null) {
                controller.setAdapter(adapter, onClickListener);
            }
            if (view != null) {
                controller.setView(view);
            }
        }
    }
}
