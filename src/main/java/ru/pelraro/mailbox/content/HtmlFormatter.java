package ru.pelraro.mailbox.content;

import android.text.TextUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.List;

/**
 * Prepares the HTML of a message for the message view and for sending: the view gets a whole
 * document scaled to the screen, and a message sent with inline images refers to them by their
 * content ids.
 */
public class HtmlFormatter {

    /**
     * The formatted document.
     */
    public static class FormatResult {
        private final String mFormattedHtml;
        private final boolean mHasRemoteImages;

        FormatResult(String formattedHtml, boolean hasRemoteImages) {
            mFormattedHtml = formattedHtml;
            mHasRemoteImages = hasRemoteImages;
        }

        /**
         * A whole HTML document, with a head.
         */
        public String getFormattedHtml() {
            return mFormattedHtml;
        }

        /**
         * True when the body loads images from the network.
         */
        public boolean hasRemoteImages() {
            return mHasRemoteImages;
        }
    }

    /**
     * Makes a whole document of the body, in UTF-8 and scaled to the width of the screen.
     */
    public FormatResult format(String html) {
        Document document = Jsoup.parse(html != null ? html : "");
        document.outputSettings().prettyPrint(false);
        Element head = document.head();
        if (head.select("meta[charset]").isEmpty()) {
            head.prependElement("meta").attr("charset", "utf-8");
        }
        if (head.select("meta[name=viewport]").isEmpty()) {
            head.appendElement("meta").attr("name", "viewport")
                    .attr("content", "width=device-width, initial-scale=1");
        }
        return new FormatResult(document.outerHtml(), hasRemoteImages(document));
    }

    private static boolean hasRemoteImages(Document document) {
        for (Element image : document.select("img[src]")) {
            String src = image.attr("src").toLowerCase();
            if (src.startsWith("http:") || src.startsWith("https:") || src.startsWith("//")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Points the images that show inline attachments at the attachments' content ids
     * (cid:...), as a sent message must.
     */
    public String replaceAttachesWithCidLinks(String html, List<Attach> attaches) {
        if (html == null || attaches == null || attaches.isEmpty()) {
            return html;
        }
        Document document = Jsoup.parseBodyFragment(html);
        document.outputSettings().prettyPrint(false);
        boolean changed = false;
        for (Element image : document.select("img[src]")) {
            String src = image.attr("src");
            for (Attach attach : attaches) {
                if (!TextUtils.isEmpty(attach.getCid()) && refersTo(src, attach)) {
                    image.attr("src", "cid:" + attach.getCid());
                    changed = true;
                    break;
                }
            }
        }
        return changed ? document.body().html() : html;
    }

    private static boolean refersTo(String src, Attach attach) {
        return src.equals("cid:" + attach.getCid())
                || (!TextUtils.isEmpty(attach.getDownloadLink()) && src.equals(attach.getDownloadLink()))
                || (!TextUtils.isEmpty(attach.getFullName()) && src.endsWith("/" + attach.getFullName()));
    }
}
