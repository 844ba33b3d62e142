/*
 * Picker dialog that lists DialogActionItem entries from the "actions" argument and reports the
 * chosen one. onCreateDialog sets the title from a literal string or a resource id and builds an
 * ActionAdapter over the items. A tap runs selectItem, which packs the item into a result Intent,
 * lets subclasses add extras through onItemPicked, delivers RESULT_OK and then closes the dialog.
 * Cancelling goes through finishWithDismiss instead.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.uikit.dialog.CustomDialog;

public class ScaleAttachDialog extends ResultReceiverDialog {

    /**
     * Created in onCreateDialog, so getAdapter returns null before the dialog is built.
     */
    private ArrayAdapter<DialogActionItem> adapter;

    /**
     * Items supply a context-dependent label and an optional view tag for each row, plus an icon
     * resource id.
     */
    public interface DialogActionItem {

        String toString(Context context);

        String getTag(Context context);

        int getIconResId();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(getActivity());
        // A literal "title_string" takes precedence; "title_res_id" is used only when it is
        // absent.
        if (getArguments().getString("title_string") != null) {
            builder.setTitle(getArguments().getString("title_string"));
        } else {
            builder.setTitle(getArguments().getInt("title_res_id"));
        }

        // Uses the builder's context rather than the activity.
        adapter = createAdapter(builder.getContext());

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onItemSelected(which);
            }
        });

        return builder.create().getDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        finishWithDismiss();
    }

    protected Adapter getAdapter() {
        return adapter;
    }

    private void onItemSelected(int pos) {
        selectItem(pos);
        // The result is delivered before the dialog closes.
        dismissAllowingStateLoss();
    }

    protected void onItemPicked(Intent intent, int position) {
        // Hook for subclasses to add extras to the result.
    }

    protected void selectItem(int position) {
        // Nothing is delivered when there is no receiver, or when the fragment is not shown as a
        // dialog.
        if ((getTargetFragment() != null || getListener() != null) && getShowsDialog()) {
            Intent data = new Intent();
            // The item itself is the result, so each DialogActionItem passed in must also be
            // Serializable or this cast throws ClassCastException.
            data.putExtra("extra_item_click_action", (Serializable) adapter.getItem(position));
            onItemPicked(data, position);
            deliverResult(Activity.RESULT_OK, data);
        }
    }

    protected ArrayAdapter<DialogActionItem> createAdapter(Context context) {
        ArrayAdapter<DialogActionItem> adapter;
        Serializable actionArray = getArguments().getSerializable("actions");
        // A typed DialogActionItem[] is used directly and a plain Object[] is copied element by
        // element; any other type fails with a RuntimeException naming its class.
        if (actionArray instanceof DialogActionItem[]) {
            adapter = new ActionAdapter(context, getItemLayout(), (DialogActionItem[]) actionArray);
        } else if (actionArray instanceof Object[]) {
            adapter = new ActionAdapter(context, getItemLayout(), toActionArray((Object[]) actionArray));
        } else {
            throw new RuntimeException("actions type are " + actionArray.getClass().getSimpleName());
        }
        return adapter;
    }

    private DialogActionItem[] toActionArray(Object[] array) {
        List<DialogActionItem> list = new ArrayList<DialogActionItem>();
        // A single element that is not a DialogActionItem aborts the whole conversion.
        for (Object action : array) {
            if (action instanceof DialogActionItem) {
                list.add((DialogActionItem) action);
            } else {
                throw new RuntimeException("actions are Object[], size = " + array.length
                        + action.getClass().getSimpleName());
            }
        }
        return list.toArray(new DialogActionItem[list.size()]);
    }

    /**
     * Shared by adapter construction and row inflation, so both use the same row layout.
     */
    protected static int getItemLayout() {
        return R.layout.select_dialog_item;
    }

    private static class ActionAdapter extends ArrayAdapter<DialogActionItem> {

        private final Context context;

        public ActionAdapter(Context context, int textViewResourceId, DialogActionItem[] actions) {
            super(context, textViewResourceId, actions);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses the recycled row when one is given and inflates a new one only otherwise.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(ScaleAttachDialog.getItemLayout(), null);
            }
            DialogActionItem action = getItem(position);
            if (action != null) {
                final TextView text = (TextView) view.findViewById(android.R.id.text1);
                if (text != null) {
                    // Uses the item's toString(Context), not plain toString, for the label.
                    text.setText(action.toString(context));
                }

                final String tag = action.getTag(context);
                // A null tag leaves any tag a recycled row already had in place.
                if (tag != null) {
                    view.setTag(tag);
                }
            }
            return view;
        }
    }
}
