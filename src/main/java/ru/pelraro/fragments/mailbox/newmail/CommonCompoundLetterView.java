/*
 * A recipient field variant whose bubbles come from simple_bubble_item without avatar loading or
 * validity marking. Each bubble shows the name and keeps the address in its text view's tag.
 * Clicking a bubble after it is deselected sends focus back to the input field.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import gmail.google.mail.app.R;

public class CommonCompoundLetterView extends CompoundLetterView {

    /**
     * Attached in deselectBubble, so a click on a bubble that is no longer selected moves focus to
     * the text input.
     */
    View.OnClickListener focusListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            notifyEditFinished().requestFocus();
        }
    };

    public CommonCompoundLetterView(Context context) {
        super(context);
    }

    public CommonCompoundLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public CommonCompoundLetterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View createBubbleView() {
        // Inflated without a parent, so layout_ attributes on the layout's root are not turned
        // into layout params here.
        return getInflater().inflate(R.layout.simple_bubble_item, null);
    }

    @Override
    protected void bindItem(RecipientChip item, View bubbleView) {
        final TextView textView = ((TextView) bubbleView.findViewById(R.id.text));
        textView.setText(item.name);
        // The tag is what the parent's reading methods treat as the address.
        textView.setTag(item.email);
    }

    @Override
    protected void deselectBubble(View view) {
        super.deselectBubble(view);
        view.setOnClickListener(focusListener2);
    }
}
