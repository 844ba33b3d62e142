/*
 * Turns an HTML document body into plain text by walking its nodes depth first with a visitor that
 * writes into one StringBuilder. The visitor's head step emits text and opening markers: list
 * bullets, term indents, and breaks before paragraphs and non-empty table rows. Its tail step
 * emits breaks after block tags and tabs after cells. A blockquote counter shared by both steps
 * decides how many '>' start each new line.
 */
package ru.pelraro.util;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Converts HTML to Plain Text
 *
 */
public class PlainTextConverter {
	private static final String[] PARAGRAPH_TAGS = {"p", "h1"};
	private static final String[] BLOCK_TAGS = {"br", "dd", "dt", "p", "h1", "div"};

	/**
	 * Sorts the shared static tag arrays in place on every construction; later sorts find them
	 * already in order.
	 */
	public PlainTextConverter() {
		Arrays.sort(PARAGRAPH_TAGS);
		Arrays.sort(BLOCK_TAGS);
	}

	/**
	 * Extract text from body of HTML document
	 * Processes lists, lines and paragraphs.
	 * Prefixes quoted text with '>' per quote level.
	 * Tags other than the ones handled here are ignored.
	 * @return plain text
	 */
	public String extractText(Document document, int initialBufferSize){
		// Changes the output settings of the caller's document, and they stay changed after this
		// returns.
		document.outputSettings().prettyPrint(false);
		return extractElementText(document.body(), initialBufferSize);
	}

	private String extractElementText(Element element, int initialBufferSize){
		TextVisitor visitor = new TextVisitor(initialBufferSize);
		// head runs on entering a node and tail on leaving it, after all its children.
		new NodeTraversor(visitor).traverse(element);
		return visitor.toString();
	}

	private static class TextVisitor implements NodeVisitor {

		private StringBuilder builder;
		final AtomicInteger quoteDepth = new AtomicInteger(0);

		public TextVisitor(int initialBufferSize) {
			builder = new StringBuilder(initialBufferSize);
		}

		@Override
		public void head(Node node, int depth) {

			final String name = node.nodeName();
			if (node instanceof TextNode) {
				String text = ((TextNode) node).getWholeText();
				if (!isBlank(text)) {
					append(stripLeadingNewlines(text), quoteDepth.get());
				}
			}
			if (name.equals("blockquote")) {
				quoteDepth.incrementAndGet();
			} else if (name.equals("li")) {
				append("\n*  ", quoteDepth.get());
			} else if (name.equals("dt")) {
				append("  ", quoteDepth.get());
			} else if (StringUtil.in(name, PARAGRAPH_TAGS)) {
				append("\n", quoteDepth.get());
			} else if (name.equals("tr") && ((Element) node).hasText()) {
				append("\n", quoteDepth.get());
			}
		}

		@Override
		public void tail(Node node, int depth) {
			final String name = node.nodeName();
			if (name.equals("blockquote")) {
				quoteDepth.getAndDecrement();
			}
			// blockquote is not a block tag here, so closing one adds no line break; only the
			// quote depth drops.
			if (StringUtil.in(name, BLOCK_TAGS)) {
				append("\n", quoteDepth.get());
			} else if (name.equals("td")) {
				append("\t", quoteDepth.get());
			}
		}

		/**
		 * At the start of a line (builder ends in '\n'), a bare "\n" or "\t" is dropped, which
		 * collapses repeated breaks, and any other text is preceded by quoteDepth '>' marks. An
		 * empty builder counts as not at line start. Example: <blockquote><p>Hi</p></blockquote>
		 * appends "\n" from p, then ">Hi", then "\n", giving "\n>Hi\n".
		 */
		private void append(String text, int quoteDepth) {
			if (!TextUtils.isEmpty(text)) {
				if (builder.length() > 0 && builder.charAt(builder.length() - 1) == '\n') {
					if (quoteDepth == 0 && text.equals("\n   ") || text.equals("\n") || text.equals("\t")) {
						return;
					}
					// A run of n NUL chars with each replaced by '>' yields n '>' marks; depth
					// zero yields an empty prefix.
					String quoteStart = new String(new char[quoteDepth]).replace("\0", ">");
					builder.append(quoteStart);
				}

				builder.append(text);
			}
		}

		@Override
		public String toString() {
			return builder.toString();
		}

		/**
		 * Only space, newline, tab, CR and no-break space count as blank; an empty string is
		 * blank.
		 */
		private boolean isBlank(String string) {
			for (int i = 0; i < string.length(); i++) {
				if (string.charAt(i) != ' ' &&
						string.charAt(i) != '\n' &&
						string.charAt(i) != '\t' &&
						string.charAt(i) != '\u00A0' &&
						string.charAt(i) != '\r') {
					return false;
				}
			}
			return true;
		}

		/**
		 * Drops the leading run of newlines and tabs, so "\n\tHi" becomes "Hi". Only non-blank
		 * text reaches this method, so some character always remains.
		 */
		private String stripLeadingNewlines(String text) {
			if (text.equals("\n*  ")) {
				return text;
			} else {
				int numberOfLeadingNewlines = 0;
				while (numberOfLeadingNewlines < text.length() && (text.charAt(numberOfLeadingNewlines) == '\n' || text
						.charAt(numberOfLeadingNewlines) == '\t')) {
					numberOfLeadingNewlines++;
				}

				if (numberOfLeadingNewlines != 0) {
					return text.substring(numberOfLeadingNewlines, text.length());
				} else {
					return text;
				}
			}
		}

	}
}
