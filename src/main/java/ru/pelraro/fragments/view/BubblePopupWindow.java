package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmail.google.mail.app.R;
import ru.pelraro.util.email.EmailAddress;

/**
 * Popup under an address bubble in a mail: shows the address and offers to write to it, to copy
 * it, or to search the mail from it.
 */
public class BubblePopupWindow extends PopupWindow {

    /**
     * What the popup's actions do.
     */
    public interface Listener {
        void composeEmail(EmailAddress emailAddress);

        void copyEmail(String emailAddress);

        void searchFrom(String emailAddress);
    }

    public BubblePopupWindow(Context context, final EmailAddress address, final Listener listener) {
        super(LayoutInflater.from(context).inflate(R.layout.bubble_actions_popup, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        View content = getContentView();
        ((TextView) content.findViewById(R.id.bubble_popup_address)).setText(address.getEmail());
        content.findViewById(R.id.bubble_popup_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.composeEmail(address);
            }
        });
        content.findViewById(R.id.bubble_popup_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.copyEmail(address.getEmail());
            }
        });
        content.findViewById(R.id.bubble_popup_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.searchFrom(address.getEmail());
            }
        });
    }
}
