/*
 * Compose screen for a loaded message. Its arguments request HTML content and then plain-text
 * content, sending builds a draft factory from the message's id, and the body is sent as edited.
 * onPrimaryAction and attachment visibility both depend on the inherited message being loaded.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import ru.pelraro.connectivity.DeviceUtils;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.sendmessage.DraftSendParamsFactory;
import ru.pelraro.mailbox.cmd.sendmessage.SendParamsFactory;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.share.NewMailParameters;

public class NewMailBodyFragment extends BaseMailFragment {

    public static NewMailBodyFragment newInstance(NewMailParameters parameter) {
        NewMailBodyFragment fragment = new NewMailBodyFragment();
        Bundle args = createArguments(parameter, SelectMailContent.ContentType.HTML,
                SelectMailContent.ContentType.PLAIN_TEXT);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onPrimaryAction() {
        // Without a network, or before message is loaded, the base action is skipped and true is
        // returned.
        if (DeviceUtils.isNetworkAvailable(getActivity()) && message != null) {
            return super.onPrimaryAction();
        }
        return true;
    }

    @Override
    protected boolean updateAttachmentsVisibility() {
        return message != null;
    }

    @Override
    protected void setBodyContent(String content) {
        // Leave empty lines above a body that starts with a signature delimiter
        if (body != null && body.startsWith("--\n")) {
            body = "\n\n" + body;
        }
        // The SPANNABLE buffer type lets spans be attached to the text after it is set.
        bodyEdit.setText(new SpannableStringBuilder(body), TextView.BufferType.SPANNABLE);
    }

    @Override
    protected void prepareContent() {
        super.prepareContent();
        setupHeader();
    }

    @Override
    protected boolean hasAttachments() {
        return attachmentsEditor.getAttachments().size() != 0;
    }

    @Override
    protected SendParamsFactory createSendParamsFactory(ProgressDetachable detachable) {
        // Requires message to be non-null, because its id ties the send parameters to that
        // message.
        return new DraftSendParamsFactory<>(detachable, message.getId());
    }

    @Override
    protected String transformBody(String body) {
        // Identity: the body is sent exactly as edited, with no conversion.
        return body;
    }

    @Override
    protected void updateAttachmentsUi() {
        super.updateAttachmentsUi();
        // Besides the base attachment refresh, the emoji button's visibility is updated each time.
        updateEmojiButtonVisibility();
    }
}
