/*
 * Feeds message HTML through the formatter and checks the plain text and the spans it attaches,
 * then checks the relative time strings used in chat lists. The spanned helper maps a span back to
 * the text it covers, which is how each assertion states what a quote, mention, link or highlight
 * applies to.
 */
package org.belrito.iris.chat;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;

import java.util.Date;

import app.spark.text.GroupMentionSpan;
import app.spark.text.HtmlFormatter;
import app.spark.text.PersonMentionSpan;
import app.spark.text.QuoteBarSpan;
import app.sso.TimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules of chat message rendering: quotes, mentions and links of the service's message HTML, and
 * the relative times of the chat lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRenderingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String spanned(Spannable text, Object span) {
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }

    @Test
    public void rendersQuotesMentionsAndOnlySafeLinks() {
        // One message holding a quote, a person mention, a group mention, an https anchor, a
        // javascript: anchor and a bare web address.
        String html = "<blockquote>Can you call?</blockquote>Sure <spark-mention data-object-type=\"person\" "
                + "data-object-id=\"u-ben\">Ben</spark-mention>, <spark-mention data-object-type=\"groupMention\" "
                + "data-group-type=\"all\">all</spark-mention>: see <a href=\"https://standin.local/agenda\">the agenda</a>, "
                + "<a href=\"javascript:alert(1)\">this</a> or www.example.org";

        Spannable chat = HtmlFormatter.formatHighlighted(context, html, true, null);
        // The quote becomes its own paragraph, followed by a blank line, and every tag drops out
        // of the text.
        assertEquals("Can you call?\n\nSure Ben, all: see the agenda, this or www.example.org", chat.toString());
        QuoteBarSpan[] quotes = chat.getSpans(0, chat.length(), QuoteBarSpan.class);
        assertEquals(1, quotes.length);
        assertEquals("Can you call?", spanned(chat, quotes[0]));
        assertEquals("Ben", spanned(chat, chat.getSpans(0, chat.length(), PersonMentionSpan.class)[0]));
        assertEquals("all", spanned(chat, chat.getSpans(0, chat.length(), GroupMentionSpan.class)[0]));
        URLSpan[] links = chat.getSpans(0, chat.length(), URLSpan.class);
        // Only two URL spans result: the https anchor keeps its target, the javascript: anchor
        // gets none, and the bare address is linked on its own text.
        assertEquals(2, links.length);
        assertEquals("https://standin.local/agenda", links[0].getURL());
        assertEquals("the agenda", spanned(chat, links[0]));
        assertEquals("www.example.org", spanned(chat, links[1]));

        // Outside rooms (list previews) mentions are plain text.
        Spannable preview = HtmlFormatter.formatHighlighted(context, html, false, "AGENDA");
        assertEquals(chat.toString(), preview.toString());
        assertEquals(0, preview.getSpans(0, preview.length(), PersonMentionSpan.class).length);
        assertEquals("agenda", spanned(preview, preview.getSpans(0, preview.length(), BackgroundColorSpan.class)[0]));

        // Starts at 3 characters and grows by 10 per pass until over 10000, ending at 10003; the
        // formatter returns such input unchanged, opening tag included, so text this long is not
        // parsed.
        StringBuilder huge = new StringBuilder("<b>");
        while (huge.length() <= 10000) {
            huge.append("long text ");
        }
        assertEquals(huge.toString(), HtmlFormatter.formatHighlighted(context, huge, true, null).toString());
    }

    @Test
    public void numbersListItemsAndKeepsPreformattedLines() {
        // The non-numeric start still numbers from 1, each item is tab-indented, and the newline
        // between items adds no empty line.
        Spannable list = HtmlFormatter.formatHighlighted(context, "<ol start=\"x\"><li>one</li>\n<li>two</li></ol>", true, null);
        assertEquals("\t1. one \n\t2. two", list.toString());
        Spannable pre = HtmlFormatter.formatHighlighted(context, "<pre>a = 1\n  b = 2</pre>", true, null);
        assertEquals("a = 1\n  b = 2", pre.toString());
    }

    @Test
    public void tellsChatTimesRelativeToNow() {
        long now = System.currentTimeMillis();
        // 17 minutes back reads as 15, one minute ahead as 0, 90 minutes as about an hour, 340
        // minutes (5 h 40) as 5 hours, and 30 hours as yesterday.
        assertEquals("15 minutes ago", TimeFormatter.getRelativeTime(context, new Date(now - 17 * 60000L)));
        assertEquals("0 minutes ago", TimeFormatter.getRelativeTime(context, new Date(now + 60000L)));
        assertEquals("About an hour ago", TimeFormatter.getRelativeTime(context, new Date(now - 90 * 60000L)));
        assertEquals("5 hours ago", TimeFormatter.getRelativeTime(context, new Date(now - 340 * 60000L)));
        assertEquals("Yesterday", TimeFormatter.getRelativeTime(context, new Date(now - 30 * 3600000L)));
    }
}
