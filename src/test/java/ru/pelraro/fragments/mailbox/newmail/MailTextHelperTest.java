package ru.pelraro.fragments.mailbox.newmail;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The HTML body a reply or forward is sent with is built from the typed text and the quoted
 * original: typed markup must not become HTML, lines must stay lines, and the quote's attributes
 * must not break out of the blockquote tag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MailTextHelperTest {

    @Test
    public void typedTextBecomesEscapedHtmlLines() {
        assertEquals("a &lt;b&gt; &amp; c<br>d<br>e", MailTextHelper.toHtml("a <b> & c\r\nd\ne"));
        assertEquals("", MailTextHelper.toHtml(null));
    }

    @Test
    public void editedQuoteLosesOnlyItsLeadingEmptySpace() {
        assertEquals("text<br>more", MailTextHelper.deleteIndentInFirstLine("<BR><br/> &nbsp;text<br>more", Locale.US));
        assertEquals("text", MailTextHelper.deleteIndentInFirstLine("text", new Locale("tr")));
    }

    @Test
    public void quoteAttributesAreEscaped() {
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("cite", "id\"><script>");
        attributes.put("style", null);
        assertEquals("<blockquote cite=\"id&quot;&gt;&lt;script&gt;\">body</blockquote>",
                MailTextHelper.wrapBlockquote("body", attributes));
    }
}
