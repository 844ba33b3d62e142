package ru.pelraro.util.print;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gmail.google.mail.app.R;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.DateFormatter;

public class MailPrinter {

	private MailMessageContent message;
	private Context context;

	public MailPrinter(Application context, MailMessageContent message) {
		this.context = context;
		this.message = message;
	}

	public void print(final Activity activity) {
		createWebView(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				doPrint(view, activity);
			}
		});
	}

	private String buildHtml() {
		String[][] replace = new String[][] {{"##Date##", DateFormatter.getInstance().format(message.getFullDate(), getContext())},
				{"##From##", TextUtils.htmlEncode(message.getFrom())},
				{"##SingleProductName##", getContext().getString(R.string.app_name) + " " + getContext().getString(R.string.mailbox_fwd_mail_message_utils_mail_from)},
				{"##Subject##", TextUtils.isEmpty(message.getSubject()) ? getContext().getString(R.string.mailbox_mailmessage_empty_subject) : TextUtils.htmlEncode(message.getSubject())},
				{"##FromFull##", getContext().getString(R.string.mailbox_from) + " " + TextUtils.htmlEncode(message.getFromFull())},
				{"##To##", getContext().getString(R.string.mailbox_to) + " " + TextUtils.htmlEncode(message.getTo())},
				{"##let_body##", message.getBodyHTML()},};

		String html = PRINT_HTML;
		for (String[] search : replace) {
			html = html.replace(search[0], search[1]);
		}
		if (message.getAttachCount() > 0) {
			html = html.replace("##ATTACH_INFO##", buildAttachmentsHtml());
		} else {
			html = html.replace("##ATTACH_INFO##", "");
		}
		return html;
	}

	private String buildAttachmentsHtml() {
		StringBuilder attachInfo = new StringBuilder();
		for (Attach attach : message.getAttachList(Attach.Disposition.ATTACHMENT)) {
			attachInfo.append("<li>" + TextUtils.htmlEncode(attach.getFullName()) + "</li>\n");
		}
		String attachInfoHead = "    <style>\n"
				+ "      li{margin:5px 0;}\n"
				+ "    </style>\n"
				+ "    <hr size=\"3\" noshade=\"\" color=\"#333333\" />\n"
				+ "    \n"
				+ "    <ul>\n"
				+ "      ##ATTACHES##"
				+ "    </ul>\n"
				+ "  <!-- /IF -->\n";
		return attachInfoHead.replace("##ATTACHES##", attachInfo.toString());
	}

	public static boolean isPrintSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Creates WebView and initializes HTML content
	 * 
	 * @param client
	 *            WebViewClient to use
	 * @return instance of created WebView
	 */
	protected WebView createWebView(WebViewClient client) {
		WebView view = new WebView(getContext());
		view.setWebViewClient(client);
		String html = buildHtml();
		view.loadDataWithBaseURL(getBaseUrl(), html, "text/html", "UTF-8", null);
		return view;
	}

	protected String getBaseUrl() {
		return "file:///android_asset/";
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void doPrint(WebView view, Activity activity) {
		PrintDocumentAdapter printAdapter = createPrintAdapter(view);
		PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
		String jobName = getContext().getString(R.string.app_name) + " - " + message.getSubject();
		printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
	}

	/**
	 * Creates {@link PrintDocumentAdapter} by the given WebView
	 * 
	 * @param view
	 *            the {@link WebView} to create a print adapter
	 * @return {@link PrintDocumentAdapter}
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected PrintDocumentAdapter createPrintAdapter(WebView view) {
		return view.createPrintDocumentAdapter();
	}

	protected Context getContext() {
		return context;
	}

	private static final String PRINT_HTML = "<!DOCTYPE html>\n"
			+ "<html>\n"
			+ "<head>\n"
			+ "  <meta charset=\"utf-8\" />\n"
			+ "\t<title>##SingleProductName## <!--{ Письмо от }--> ##From##</title>\n"
			+ "  <style type=\"text/css\">\n"
			+ "    html, body{\n"
			+ "      font: 12px Arial, sans-serif;\n"
			+ "      background: #ffffff;\n"
			+ "      color: #000000;\n"
			+ "      margin: 0px;\n" + "      padding: 0px;\n" + "    }\n"
			+ "    a{\n" + "       color: #2C5D92;\n" + "    }\n" + "    a:visited{\n"
			+ "      color: #2C5D92;\n" + "    }\n" + "    a:active{\n"
			+ "      color: #2C5D92;\n" + "    }\n" + "    pre {\n"
			+ "      font-family: Tahoma, Verdana, sans-serif; \n"
			+ "      font-size: 10pt;\n" + "    }\n" + "    td{\n"
			+ "      font-size: 12px; \n"
			+ "      font-family: Arial, sans-serif;\n" + "    }\n"
			+ "    .print-body{\n" + "      margin: 55px 60px 65px;\n"
			+ "    }\n" + "    .print-header{\n"
			+ "      color: #a1a1a1;\n"
			+ "      margin-bottom: 28px; \n"
			+ "      border-bottom: 2px solid #a1a1a1;\n"
			+ "      padding-bottom: 24px;\n" + "    }\n"
			+ "    .print-header__titles{\n" + "      text-align: right;   \n"
			+ "      text-align: left;\n" + "      font-size: 19px;\n"
			+ "    }\n" + "    .print-header__row{\n"
			+ "      font-size: 19px;\n" + "      margin-top: 8px;\n" + "    }\n"
			+ "    .print-header__row_first{\n" + "      margin-top: 15px;\n"
			+ "    }\n" + "    .print-header__logo{\n" + "      float: right;\n"
			+ "      width: 190px;\n" + "      margin-top: 3px;\n" + "    }\n"
			+ "    .subject{\n" + "      color:#333333; \n"
			+ "      font-size: 32px;\n" + "      margin-top: 4px;\n" + "    } \n"
			+ "  </style>\n" + "  <style type=\"text/css\" media=\"print\">\n"
			+ "    html, body{\n"
			+ "      font: 12px Arial, sans-serif;\n" + "    }\n"
			+ "    .print-body{\n" + "      margin: 0;\n" + "    }\n"
			+ "    .subject{\n" + "      font-size: 15pt;\n" + "    }\n"
			+ "    .print-header__row{\n" + "      font-size: 9pt;\n"
			+ "    }\n" + "    .print-header__titles{\n"
			+ "      font-size: 9pt;\n" + "    }\n" + "    .print-header{\n"
			+ "      margin-bottom: 22.5px;\n"
			+ "      padding-bottom: 22.5px;\n" + "    }\n"
			+ "    .print-header__logo_mycom{\n" + "      width: 87pt;\n"
			+ "    }\n" + "    .print-header__logo_mail{\n"
			+ "      width: 100.5pt;\n" + "    }\n" + "  </style>\n" + "\n"
			+ "</head>\n" + "\n" + "<div class=\"print-body\">\n"
			+ "  <div class=\"print-header\">\n"
			+ "    <img src=\"print_logo.png\" class=\"print-header__logo\"/>\n"
			+ "    <div class=\"print-header__titles\">\n"
			+ "      <div>##Date##</div>\n"
			+ "      <div class=\"subject\"><!-- IF Subject -->##Subject##<!-- ELSE --><!--{ &lt;Без темы&gt; }--><!-- /IF --></div>\n"
			+ "    </div>\n"
			+ "    <!-- IF FromFull -->\n"
			+ "      <div class=\"print-header__row print-header__row_first\"><!--{ От: }--> ##FromFull##</div>  \n"
			+ "    <!-- /IF FromFull -->\n"
			+ "    <!-- IF To -->\n"
			+ "      <div class=\"print-header__row\"><!--{ Кому: }--> ##To##</div> \n"
			+ "  </div>\n" + "\n"
			+ "  <table border=\"0\" cellspacing=\"0\" cellpadding=\"2\" width=\"100%\">\n"
			+ "    <tr>\n" + "      <td>\n"
			+ "        <style type=\"text/css\">##style_for_message##</style>\n"
			+ "        <div id=\"viewmessagebody\">\n"
			+ "          <div id=\"viewmessagebody_BODY\">##let_body##</div>\n"
			+ "        </div>\n" + "      </td>\n" + "    </tr>\n"
			+ "  </table>\n" + "  ##ATTACH_INFO##\n" + "</div>\n" + "</body>\n"
			+ "</html>";

}
