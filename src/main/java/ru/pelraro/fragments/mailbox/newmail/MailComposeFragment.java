/*
 * Extends the loaded-message compose screen with a WebView that shows the original message as a
 * quoted block, plus a mode machine for that block. ComposeMode pairs each mode with a visibility
 * action and a rule for the outgoing HTML body. The quote is appended while closed, opened or
 * empty, replaced by edited editor text in EDIT, and dropped in DELETED. Clicks and dialog results
 * change the mode. A failed load sets EMPTY_CONTENT, and a later success turns it back to CLOSED.
 * The mode survives recreation through the saved bundle, and prepareContent formats the quote on a
 * background task before loading it into the WebView.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import gmail.google.mail.app.R;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.ctrl.dialogs.BaseActionDialog;
import ru.pelraro.mailbox.cmd.GetMailMessageCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.HtmlFormatter;
import ru.pelraro.mailbox.content.MailAttacheEntryVirtual;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.attachmentsgallery.AsyncTaskDetachable;
import ru.pelraro.util.email.AddressParser;
import ru.pelraro.util.email.EmailAddress;

public abstract class MailComposeFragment extends BaseMailFragment {

    /**
     * Current mode. createContentView sets it from the saved bundle, and the button listeners,
     * dialog results and load results change it.
     */
    private ComposeMode viewState;
    private WebView webView;
    private View replyButtons;
    private View openButton;
    private View deleteButton;
    private View editButton;

    /**
     * Expands the quote: switches to OPENED, shows the WebView and reply buttons, hides the open
     * button itself, then logs the action.
     */
    private View.OnClickListener openListener = new View.OnClickListener() {
        @Override
        @Analytics
        public void onClick(View v) {
            viewState = ComposeMode.OPENED;
            showSuccessAndFinish(View.VISIBLE);
            openButton.setVisibility(View.GONE);
            // Analytics fire only while the fragment is attached; a detached fragment gets a
            // NullContextWrapper, which the check below skips.
            ContextWrapper context;
            if (isAdded()) {
                context = getActivity();
            } else {
                context = new NullContextWrapper();
            }
            Map<String, String> parametersEditMessage = new LinkedHashMap<>();
            parametersEditMessage.put("Action", String.valueOf("ExpandQuote"));
            if (!(context instanceof NullContextWrapper)) {
                AnalyticsHolder.getLogger(context)
                        .logEvent("EditMessage_Action",
                                parametersEditMessage);
            }
        }
    };

    private View.OnClickListener editListener = new View.OnClickListener() {
        // Asks for confirmation first. The dialog reports back through onActivityResult with
        // EDIT_WEB_VIEW, and the mode changes there.
        @Override
        @Analytics
        public void onClick(View v) {
            BaseActionDialog dialog = BaseActionDialog.newInstance(R.string.mailbox_edit_web_view_dialog_title, R.string.mailbox_edit_web_view_dialog_message);
            dialog.bindTarget(MailComposeFragment.this, RequestCode.EDIT_WEB_VIEW);
            dialog.show(getFragmentManager(), "edit_web_view_dialog");
            ContextWrapper context;
            if (isAdded()) {
                context = getActivity();
            } else {
                context = new NullContextWrapper();
            }
            Map<String, String> parametersEditMessage = new LinkedHashMap<>();
            parametersEditMessage.put("Action", String.valueOf("EditQuote"));
            if (!(context instanceof NullContextWrapper)) {
                AnalyticsHolder.getLogger(context)
                        .logEvent("EditMessage_Action",
                                parametersEditMessage);
            }
        }
    };

    private View.OnClickListener deleteListener = new View.OnClickListener() {
        // Same confirmation flow as edit, reported with DELETE_WEB_VIEW.
        @Override
        @Analytics
        public void onClick(View v) {
            BaseActionDialog dialog = BaseActionDialog.newInstance(R.string.mailbox_delete_web_view_dialog_title, R.string.mailbox_delete_web_view_dialog_message);
            dialog.bindTarget(MailComposeFragment.this, RequestCode.DELETE_WEB_VIEW);
            dialog.show(getFragmentManager(), "delete_web_view_dialog");
            ContextWrapper context;
            if (isAdded()) {
                context = getActivity();
            } else {
                context = new NullContextWrapper();
            }
            Map<String, String> parametersEditMessage = new LinkedHashMap<>();
            parametersEditMessage.put("Action", String.valueOf("RemoveQuote"));
            if (!(context instanceof NullContextWrapper)) {
                AnalyticsHolder.getLogger(context)
                        .logEvent("EditMessage_Action",
                                parametersEditMessage);
            }
        }
    };


    @Override
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        // Super runs first and may finish the activity after a cancelled load. Only RESULT_OK
        // changes the mode, and other request codes pass through the switch untouched.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case EDIT_WEB_VIEW:
                    // Edit: hides the quote, drops its inline attachments, then calls the
                    // subclass's fillPlainBody.
                    viewState = ComposeMode.EDIT;
                    showSuccessAndFinish(View.GONE);
                    clearInlineAttachments();
                    fillPlainBody();
                    break;
                case DELETE_WEB_VIEW:
                    // Delete: hides the quote, scrolls the container back to the top and drops the
                    // inline attachments; the body text is left as it is.
                    viewState = ComposeMode.DELETED;
                    showSuccessAndFinish(View.GONE);
                    getMailMessageContainer().scrollTo(0, 0);
                    clearInlineAttachments();
                    break;
            }
        }
    }

    abstract protected void fillPlainBody();

    private void clearInlineAttachments() {
        attachmentsEditor.replaceInlineAttachments(new ArrayList<MailAttacheEntryVirtual>());
    }

    /**
     * The send action is enabled only once a message has loaded.
     */
    @Override
    protected boolean updateAttachmentsVisibility() {
        return message != null;
    }

    @Override
    void onMessageLoaded(GetMailMessageCmd cmd){
        if (cmd.statusOK()) {
            if (viewState == ComposeMode.EMPTY_CONTENT) {
                viewState = ComposeMode.CLOSED;
            }
        } else {
            viewState = ComposeMode.EMPTY_CONTENT;
        }
        viewState.apply(this);
        super.onMessageLoaded(cmd);
    }

    /**
     * Gives the WebView and reply buttons the same visibility; callers handle the open button
     * themselves.
     */
    private void showSuccessAndFinish(int viewVisibility) {
        webView.setVisibility(viewVisibility);
        replyButtons.setVisibility(viewVisibility);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Super inflates the layout and starts the load, so the views below are looked up after it
        // returns.
        final View view = super.createContentView(inflater, container, savedState);
        webView = getMailMessageContainer().getWebView();
        replyButtons = view.findViewById(R.id.reply_buttons);
        openButton = view.findViewById(R.id.webview_open_button);
        openButton.setOnClickListener(openListener);
        deleteButton = view.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(deleteListener);
        editButton = view.findViewById(R.id.edit_button);
        editButton.setOnClickListener(editListener);
        // Restores the mode saved by onSaveInstanceState, or CLOSED on a fresh start, and applies
        // its visibility at once.
        viewState = resolveComposeMode(savedState);
        viewState.apply(this);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    ComposeMode resolveComposeMode(Bundle savedState) {
        return savedState == null || savedState.getSerializable("webview_state_argument") == null
                ? ComposeMode.CLOSED : (ComposeMode) savedState.getSerializable("webview_state_argument");
    }

    protected View setupAttachments() {
        return editButton;
    }

    protected View getDeleteButton() {
        return deleteButton;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The enum is serializable, so the mode round-trips through resolveComposeMode.
        outState.putSerializable("webview_state_argument", viewState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.reply_header;
    }

    private void configureWebView() {
        // Turns on JavaScript and pinch zoom with the zoom buttons hidden. The wide viewport,
        // overview mode and minimal initial scale start the page zoomed out to fit the width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setInitialScale(1);
        attachWebViewClient(webView, message);
    }

    @Override
    protected void prepareContent() {
        super.prepareContent();
        body = "";
        new FormatQuoteTask(this).execute(buildQuotedBody());
        attachmentsEditor.replaceInlineAttachments(wrapAttachments(Attach.Disposition.INLINE));
    }

    /**
     * Configures the WebView on every call, then loads the HTML with an https base built from a
     * string resource, so relative references resolve against that host.
     */
    private void showFormattedHtml(HtmlFormatter.FormatResult formatResult) {
        configureWebView();
        webView.loadDataWithBaseURL("https://" + getString(R.string.webview_base_host), formatResult.getFormattedHtml(),
                "text/html", "utf-8", null);
    }

    @Override
    protected void fillSendParameters(SendMailParameters.Builder builder) {
        super.fillSendParameters(builder);
        // Tells the sender whether the original message had inline attachments.
        builder.setHasInlineAttaches(message.hasInlineAttaches());
    }

    /**
     * Used by DELETED: the current HTML body is sent alone, without the quote.
     */
    private static class PlainBody implements HtmlBodyProvider {

        @Override
        public String getHtmlBody(MailComposeFragment fragment, String currentHtmlBody) {
            return currentHtmlBody;
        }
    }

    /**
     * Converts the editor text to HTML, then removes the indent of its first line according to the
     * locale; EDIT mode sends this.
     */
    protected String getEditedQuoteHtml() {
        return MailTextHelper.deleteIndentInFirstLine(MailTextHelper.toHtml(getBodyText()), getLocale());
    }

    private static class QuotedHtmlBody implements HtmlBodyProvider {

        @Override
        public String getHtmlBody(MailComposeFragment fragment, String currentHtmlBody) {
            return fragment.getEditedQuoteHtml();
        }
    }

    /**
     * Used by CLOSED, OPENED and EMPTY_CONTENT: the quoted original is appended after the current
     * HTML body, whether or not it was expanded.
     */
    private static class AppendQuoteBody implements HtmlBodyProvider {

        @Override
        public String getHtmlBody(MailComposeFragment fragment, String currentHtmlBody) {
            return currentHtmlBody + fragment.buildQuotedBody();
        }
    }

    @Override
    protected String getHtmlBody() {
        return viewState.mHtmlBodyForState.getHtmlBody(this, super.getHtmlBody());
    }

    /**
     * Turns an address into HTML: the email becomes a mailto link, prefixed by the HTML-encoded
     * name when the name differs from the email. Example: name N and email E give N <a
     * href="mailto:E">E</a>, and a name equal to the email gives only the link. Text that parses
     * to no address is HTML-encoded as a whole.
     */
    public static String toMailtoLink(String emailAddress) {
        String s = emailAddress;
        EmailAddress address = parseFirstAddress(s);
        if (address != null) {
            s = "";
            if (!TextUtils.isEmpty(address.getEmail())) {
                String email = TextUtils.htmlEncode(address.getEmail());
                s = "<a href=\"mailto:" + email + "\">" + email + "</a>";
            }
            // TextUtils comparisons handle null; an empty name adds no prefix.
            if (!TextUtils.equals(address.getName(), address.getEmail())) {
                String realName = TextUtils.isEmpty(address.getName()) ? "" : TextUtils.htmlEncode(address.getName()) + " ";
                s = realName + s;
            }
        } else if (s != null) {
            s = TextUtils.htmlEncode(s);
        }
        return s;
    }

    /**
     * Returns the first parsed address, or null when the parser returns none.
     */
    private static EmailAddress parseFirstAddress(String value) {
        EmailAddress[] addresses = AddressParser.parse(value);
        return addresses.length > 0 ? addresses[0] : null;
    }

    /**
     * Formats the quoted HTML on a background thread and hands the result over only while a
     * fragment is still attached.
     */
    private static class FormatQuoteTask extends AsyncTaskDetachable<String, Void, HtmlFormatter.FormatResult, MailComposeFragment> {

        public FormatQuoteTask(MailComposeFragment f) {
            super(f);
        }

        @Override
        protected HtmlFormatter.FormatResult doInBackground(String... params) {
            return new HtmlFormatter().format(params[0]);
        }

        @Override
        protected void onPostExecute(HtmlFormatter.FormatResult formatResult) {
            super.onPostExecute(formatResult);
            if (getFragment() != null) {
                getFragment().showFormattedHtml(formatResult);
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            cancel(false);
        }
    }

    private interface HtmlBodyProvider extends Serializable {
        String getHtmlBody(MailComposeFragment fragment, String currentHtmlBody);

    }

    /**
     * Tags the blockquote with the message id and a left border in the theme colour. Masking to
     * the low 24 bits drops alpha, so a colour 0xFF336699 becomes #336699. The subclass header
     * comes first, followed by two line breaks. Both the WebView preview and the appended send
     * body use this.
     */
    protected String buildQuotedBody() {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("cite", message.getId());
        attributes.put("style", "border-left:1px solid " + String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.blockquote_line)))
                + "; margin:0px 0px 0px 10px; padding:0px 0px 0px 10px;");
        String body = MailTextHelper.wrapBlockquote(message.getBodyHTML(), attributes);
        return buildMessageHeader(true) + "<br><br>" + body;
    }

    protected abstract String buildMessageHeader(boolean addWroteWord);

    private interface ViewStateAction extends Serializable {
        void switchToState(MailComposeFragment fragment);
    }

    /**
     * EMPTY_CONTENT: the WebView is visible and the buttons are hidden.
     */
    private static class ShowEmptyState implements ViewStateAction {

        @Override
        public void switchToState(MailComposeFragment fragment) {
            fragment.openButton.setVisibility(View.GONE);
            fragment.webView.setVisibility(View.VISIBLE);
            fragment.replyButtons.setVisibility(View.GONE);
        }
    }

    /**
     * DELETED and EDIT: the open button, WebView and reply buttons are all hidden.
     */
    private static class HideAllState implements ViewStateAction {

        @Override
        public void switchToState(MailComposeFragment fragment) {
            fragment.openButton.setVisibility(View.GONE);
            fragment.webView.setVisibility(View.GONE);
            fragment.replyButtons.setVisibility(View.GONE);
        }
    }

    private static class ShowWebViewWithButtonsState implements ViewStateAction {

        @Override
        public void switchToState(MailComposeFragment fragment) {
            fragment.openButton.setVisibility(View.GONE);
            fragment.webView.setVisibility(View.VISIBLE);
            fragment.replyButtons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * CLOSED: only the open button is shown.
     */
    private static class ShowOpenButtonState implements ViewStateAction {

        @Override
        public void switchToState(MailComposeFragment fragment) {
            fragment.openButton.setVisibility(View.VISIBLE);
            fragment.webView.setVisibility(View.GONE);
            fragment.replyButtons.setVisibility(View.GONE);
        }
    }

    /**
     * apply runs each constant's visibility action, and getHtmlBody reads its HTML provider
     * directly.
     */
    enum ComposeMode {
        CLOSED(new ShowOpenButtonState(), new AppendQuoteBody()),
        OPENED(new ShowWebViewWithButtonsState(), new AppendQuoteBody()),
        DELETED(new HideAllState(), new PlainBody()),
        EDIT(new HideAllState(), new QuotedHtmlBody()),
        EMPTY_CONTENT(new ShowEmptyState(), new AppendQuoteBody());
        private final ViewStateAction mSwitchToStateAction;
        private final HtmlBodyProvider mHtmlBodyForState;

        private ComposeMode(ViewStateAction action, HtmlBodyProvider htmlBodyProvider) {
            mSwitchToStateAction = action;
            mHtmlBodyForState = htmlBodyProvider;
        }

        void apply(MailComposeFragment fragment) {
            mSwitchToStateAction.switchToState(fragment);
        }
    }

}
