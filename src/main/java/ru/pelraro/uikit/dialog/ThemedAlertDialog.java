/*
 * A Dialog that implements CustomDialog by routing titles, messages, buttons and key events to a
 * DialogController built over this dialog and its window. The controller is created together with
 * the dialog but installs its content only in onCreate. Key presses reach the controller before
 * the default Dialog handling.
 */
package ru.pelraro.uikit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import ru.pelraro.uikit.R;

public class ThemedAlertDialog extends Dialog implements CustomDialog {
    /**
     * Field initializers run after the Dialog constructor, so getContext() and getWindow() are
     * already set here.
     */
    DialogController controller = new DialogController(getContext(), this, getWindow());

    ThemedAlertDialog(Context context, int themeResId, boolean traditionalTheme) {
        super(context, resolveThemeId(context, themeResId));
    }

    /**
     * Example: 0 becomes the resourceId of the current theme's alertDialogTheme attribute, while
     * an application style id, from 0x7f000000 up, passes through unchanged.
     */
    static int resolveThemeId(Context context, int themeResId) {
        // Values below 0x01000000 are not resource ids; use the theme's alertDialogTheme instead
        if (themeResId < 0x01000000) {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, outValue, true);
            themeResId = outValue.resourceId;
        }
        return themeResId;

    }

    @Override
    public Dialog getDialog() {
        return this;
    }

    @Override
    public Button getButton(int whichButton) {
        return controller.getButton(whichButton);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Updates both the window title and the controller's own title.
        super.setTitle(title);
        controller.setTitle(title);
    }

    public void setMessage(CharSequence message) {
        controller.setMessage(message);
    }

    public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
        controller.setButton(whichButton, text, listener, null);
    }

    @Deprecated
    public void setLegacyButton(CharSequence text, OnClickListener listener) {
        // Kept for the deprecated one-button call; it targets the positive button.
        setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
    }

    public void setMessageResId(int messageId) {
        controller.setMessageResId(messageId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller.installContent();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A true result from the controller consumes the key; otherwise the Dialog handling runs.
        if (controller.onKeyDown(keyCode, event)) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (controller.onKeyUp(keyCode, event)) return true;
        return super.onKeyUp(keyCode, event);
    }

    public TextView getMessageView() {
        return (TextView) findViewById(R.id.message);
    }
}
