/*
 * WebView client for a shown mail message that routes every link click and answers inline-image
 * requests from the message's own attachments. Clicked mailto links on the matched mail hosts open
 * the compose screen. Other links, after unwrapping the base host's redirect link, open through
 * CustomTabsHelper. A "cid:" request is resolved to the inline attachment with that content id,
 * loaded through the transport's load-attach command and streamed from the resulting file. The
 * activity is held weakly, and release() clears it, so both link handling and cid interception are
 * skipped from then on.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gmail.google.mail.app.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.MailApplication;
import ru.pelraro.mailapp.chrometabs.CustomTabsHelper;
import ru.pelraro.mailbox.cmd.AttachCommandResult.AttachLoadResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.Transport;
import ru.pelraro.ui.writemail.SharingActivity;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MailWebViewClient")
public class MailWebViewClient extends WebViewClient {


    /**
     * Group 4 captures everything after "mailto=" up to the end of the URL, still percent-encoded.
     */
    private static final Pattern MAILTO_PATTERN = Pattern.compile("(http|https)://(.*mail\\.ru|.*my\\.com)/(cgi-bin/sentmsg|compose/)\\?mailto=(.*?)$");
    /**
     * matches() requires the whole URL to start with "cid:", and group 1 is the raw content id
     * after it.
     */
    private static final Pattern CID_PATTERN = Pattern.compile("cid:(.*)");

    private WeakReference<Activity> activityRef;
    private final MailMessageContent message;
    private MailboxContext mailboxContext;
    private Transport transport;

    /**
     * The application context must be a MailApplication, otherwise the cast throws; the transport
     * is taken from its mailbox context once, here.
     */
    public MailWebViewClient(Activity activity, MailMessageContent message) {
        this.message = message;
        this.activityRef = new WeakReference<>(activity);
        MailApplication app = (MailApplication) activity.getApplicationContext();
        this.mailboxContext = app.getMailboxContext();
        transport = mailboxContext.getTransport();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Activity activity = getActivity();
        if (activity != null) {
            String hostName = activity.getString(R.string.webview_base_host);
            try {
                Matcher matcher = getMailtoPattern().matcher(url);
                if (matcher.matches()) {
                    String email = matcher.group(4);
                    // Decoding turns escapes such as %40 into '@' and '+' into a space before the
                    // value becomes the SENDTO intent's data.
                    email = URLDecoder.decode(email, "UTF-8");
                    Intent intent = WriteActivity.createIntent(activity, SharingActivity.class);
                    intent.setData(Uri.parse(email));
                    intent.setAction(Intent.ACTION_SENDTO);
                    activity.startActivity(intent);
                } else {
                    // A redirect link on the base host is replaced by its decoded "url" query
                    // parameter, if it has one, so the target opens directly.
                    if (url.startsWith("http://" + hostName + "/cgi-bin/link?check=1") || url.startsWith("https://" + hostName + "/cgi-bin/link?check=1")) {
                        String targetUrl = Uri.parse(url).getQueryParameter("url");
                        if (targetUrl != null) {
                            url = targetUrl;
                        }
                    }
                    CustomTabsHelper.openLink(activity, url);
                }
            } catch (Exception ignored) {
                //do nothing
            }
        }
        return true;
    }

    protected Activity getActivity() {
        return activityRef.get();
    }

    /**
     * Exposed so other code can test URLs against the same mailto rule.
     */
    public static Pattern getMailtoPattern() {
        return MAILTO_PATTERN;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Activity activity = getActivity();
        if (activity != null) {
            Matcher cidMatcher = CID_PATTERN.matcher(url);
            if (cidMatcher.matches()) {
                return loadInlineResponse(activity, cidMatcher.group(1));
            }
        }
        return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Activity activity = getActivity();
        if (activity != null) {
            String url = request.getUrl().toString();
            Matcher cidMatcher = CID_PATTERN.matcher(url);
            if (cidMatcher.matches()) {
                return loadInlineResponse(activity, cidMatcher.group(1));
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Returns null when no inline attachment has this content id or the load status is not OK.
     */
    private WebResourceResponse loadInlineResponse(Activity activity, String cid) {
        Attach attach = findInlineAttach(cid);
        if (attach != null) {
            CommandStatus<AttachLoadResult> status = loadAttachment(activity, attach);
            if (status instanceof CommandStatus.OK) {
                return buildResponse(attach, status.getData());
            }
        }
        return null;
    }

    @Nullable
    private WebResourceResponse buildResponse(Attach attach, AttachLoadResult result) {
        WebResourceResponse response;
        try {
            response = new WebResourceResponse(attach.getContentType(), "binary", new FileInputStream(result.getFile()));
            setOkStatus(response);
        } catch (FileNotFoundException e) {
            response = null;
        }
        return response;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setOkStatus(WebResourceResponse response) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            response.setStatusCodeAndReasonPhrase(200, "OK");
        }
    }

    private CommandStatus<AttachLoadResult> loadAttachment(Activity activity, Attach attach) {
        // The command runs synchronously on the calling thread; the message's sender and id tell
        // the transport which message the attachment belongs to.
        return (CommandStatus) transport.createLoadAttachCmd(
                activity, mailboxContext, message.getFrom(), message.getId(), attach, null).execute();
    }

    private Attach findInlineAttach(String cid) {
        // Only INLINE attachments are searched, the first exact, case-sensitive cid match wins,
        // and the cid from the URL is compared without decoding.
        for (Attach attach : message.getAttachList(Attach.Disposition.INLINE)) {
            if (cid.equals(attach.getCid())) {
                return attach;
            }
        }
        return null;
    }

    public void release() {
        activityRef.clear();
        transport = null;
        mailboxContext = null;
    }
}
