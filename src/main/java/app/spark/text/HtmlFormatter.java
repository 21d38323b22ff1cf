/*
 * Turns message HTML into a styled Spannable. In formatHighlighted, input over 10000 characters
 * stays plain text. Shorter input goes to parseHtml, which cleans it with one of two jsoup
 * safelists and walks the body depth-first through appendNode. createSpan adds list markers and
 * breaks before a node's children, and applySpan sets the span and trailing breaks after them.
 * Text nodes are auto-linked unless they sit inside a, pre or code, clickable spans are copied to
 * the result, and the first case-insensitive match of the highlight text is marked.
 */
package app.spark.text;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.logging.Logger2;
import app.conversation.ConversationController;
import app.sso.ThemeColors2;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.safety.Safelist;

public class HtmlFormatter
{
    @NonNull
    private static final String logTag = HtmlFormatter.class.getName();

    /**
     * Used for room messages. It matches basicSafelist plus the spark-mention tag and the three
     * data attributes that createSpan reads.
     */
    @NonNull
    private final static Safelist mentionSafelist;

    @NonNull
    private final static Safelist basicSafelist;

    static
    {
        Safelist mention = Safelist.none();
        mention.addTags("spark-mention", "a", "b", "strong", "u", "i", "em", "cite", "dfn", "q", "strike",
                "ol", "ul", "li", "h1", "h2", "h3", "tt", "code", "pre", "sup", "sub",
                "br", "p", "blockquote");
        mention.addAttributes("a", "href");
        mention.addAttributes("blockquote", "class");
        mention.addAttributes("ol", "start");
        mention.addAttributes("spark-mention", "data-object-type", "data-object-id", "data-group-type");
        // Only these four protocols survive cleaning in href; isSafeLink tests the same prefixes
        // again when building spans.
        mention.addProtocols("a", "href", "http", "https", "mailto", "tel");
        mention.addEnforcedAttribute("a", "rel", "nofollow");
        mentionSafelist = mention;

        Safelist basic = Safelist.none();
        basic.addTags("a", "b", "strong", "u", "i", "em", "cite", "dfn", "q", "strike",
                "ol", "ul", "li", "h1", "h2", "h3", "tt", "code", "pre", "sup", "sub",
                "br", "p", "blockquote");
        basic.addAttributes("a", "href");
        basic.addAttributes("blockquote", "class");
        basic.addAttributes("ol", "start");
        basic.addProtocols("a", "href", "http", "https", "mailto", "tel");
        basic.addEnforcedAttribute("a", "rel", "nofollow");
        basicSafelist = basic;
    }

    /**
     * A Linkify failure is logged and swallowed, so the text node is appended without links and
     * formatting continues.
     */
    private static void addLinks(SpannableString sp, int mask)
    {
        try
        {
            Linkify.addLinks(sp, mask);
        }
        catch (Exception e)
        {
            Logger2.logException(logTag, "An error occurred trying to add links to Spannable text", e);
        }
    }

    /**
     * Builds attribute text in the form the mention safelist keeps; for example "all" gives
     * data-group-type="all".
     */
    public static String groupTypeAttribute(String groupType)
    {
        return "data-group-type=\"" + groupType + "\"";
    }

    public static String objectIdAttribute(String objectId)
    {
        return "data-object-id=\"" + objectId + "\"";
    }

    // position of the node among its parent's children
    private static int childIndex(Node node)
    {
        // Counts element children up to and including the first whose T() equals the node's. The count
        // starts at 0, so the third element child gives 2.
        int index = -1;
        for (int i = 0; i < node.parent().childNodeSize(); i++)
        {
            if (node.parent().childNode(i) instanceof Element) index++;
            // Stops at the node itself. From appendListItem the node is an li element and is
            // counted, so the first li gives 0, and text nodes between items are skipped.
            if (node.parent().childNode(i).siblingIndex() == node.siblingIndex()) break;
        }

        return index;
    }

    /**
     * Called before the node's children are appended, so it may write to the builder itself: br
     * adds a newline, lists, p, pre and blockquote add a paragraph break, and li adds its marker.
     * appendNode applies the returned span over the children's text. A tag that is not handled, a
     * mention of another type or an a tag whose href fails isSafeLink gives null.
     */
    private static Object createSpan(Context context, Node node, SpannableStringBuilder builder)
    {
        String name = node.nodeName();
        if ("spark-mention".equalsIgnoreCase(name))
        {
            String type = node.attr("data-object-type");
            if ("person".equals(type))
            {
                return new PersonMentionSpan(context);
            }
            else if ("groupMention".equals(type))
            {
                return new GroupMentionSpan(context);
            }
        }
        else if ("a".equalsIgnoreCase(name) && isSafeLink(node.attr("href")))
        {
            return new URLSpan(node.attr("href"));
        }
        else if ("b".equalsIgnoreCase(name) || "strong".equalsIgnoreCase(name))
        {
            return new StyleSpan(Typeface.BOLD);
        }
        else if ("i".equalsIgnoreCase(name) || "em".equalsIgnoreCase(name)
                || "cite".equalsIgnoreCase(name)
                || "dfn".equalsIgnoreCase(name) || "q".equalsIgnoreCase(name))
        {
            return new StyleSpan(Typeface.ITALIC);
        }
        else if ("strike".equalsIgnoreCase(name))
        {
            return new StrikethroughSpan();
        }
        else if ("big".equalsIgnoreCase(name))
        {
            return new RelativeSizeSpan(1.25f);
        }
        else if ("small".equalsIgnoreCase(name))
        {
            return new RelativeSizeSpan(.8f);
        }
        else if ("h1".equalsIgnoreCase(name))
        {
            return new RelativeSizeSpan(2f);
        }
        else if ("h2".equalsIgnoreCase(name))
        {
            return new RelativeSizeSpan(1.5f);
        }
        else if ("h3".equalsIgnoreCase(name))
        {
            return new RelativeSizeSpan(1.25f);
        }
        else if ("tt".equalsIgnoreCase(name) || "code".equalsIgnoreCase(name))
        {
            return new TypefaceSpan("monospace");
        }
        else if ("pre".equalsIgnoreCase(name))
        {
            // The break is added before appendNode records start, so the monospace span begins
            // after it.
            appendParagraphBreak(builder);
            return new TypefaceSpan("monospace");
        }
        else if ("u".equalsIgnoreCase(name))
        {
            return new UnderlineSpan();
        }
        else if ("sup".equalsIgnoreCase(name))
        {
            return new SuperscriptSpan();
        }
        else if ("sub".equalsIgnoreCase(name))
        {
            return new SubscriptSpan();
        }
        else if ("br".equalsIgnoreCase(name))
        {
            builder.append('\n');
        }
        else if ("ul".equalsIgnoreCase(name) || "ol".equalsIgnoreCase(name))
        {
            // lists
            appendParagraphBreak(builder);
        }
        else if ("p".equalsIgnoreCase(name))
        {
            // text paragraph
            appendParagraphBreak(builder);
        }
        else if ("blockquote".equalsIgnoreCase(name))
        {
            appendParagraphBreak(builder);
            return new QuoteBarSpan();
        }
        else if ("li".equalsIgnoreCase(name))
        {
            appendListItem(node, builder);
        }
        return null;
    }

    /**
     * Numbers ordered items from the parent's start attribute and falls back to 1 when it is empty
     * or not an integer. For example, start="5" and the third li give 5 + 2 = 7, written as a tab
     * and "7. ". Unordered items get a bullet instead.
     */
    private static void appendListItem(Node node, SpannableStringBuilder builder)
    {
        Node parent = node.parent();

        boolean isOrdered = "ol".equalsIgnoreCase(parent.nodeName());
        int listStart = 1;
        if (parent.attr("start").length() > 0)
        {
            try
            {
                listStart = Integer.parseInt(parent.attr("start"));
            }
            catch (NumberFormatException e)
            {
                listStart = 1;
            }
        }
        int currentIndex = (listStart + childIndex(node));

        // don't need new line for first one, since the parent does this for us
        if (currentIndex == listStart)
        {
            builder.append("\t");
        }
        else
        {
            builder.append("\n\t");
        }
        if (isOrdered)
        {
            builder.append(String.valueOf(currentIndex)).append(". ");
        }
        else
        {
            builder.append("\u2022 ");
        }
    }

    // Appends the current node and its children to the builder
    private static void appendNode(Context context, Node node, SpannableStringBuilder builder, boolean shouldLinkify)
    {
        Object span = createSpan(context, node, builder);
        // start is read after createSpan, so any break or marker it appended lies outside the
        // span's range.
        int start = builder.length();

        boolean isPreOrCode = "pre".equalsIgnoreCase(node.nodeName())
                || "code".equalsIgnoreCase(node.nodeName());
        boolean isHyperlink = "a".equalsIgnoreCase(node.nodeName());

        // If the node is a '<pre>' or '<code>' tag, or if the current set of spannables is going to create a hyperlink
        // DO NOT apply autolinking
        if (isPreOrCode || isHyperlink)
        {
            shouldLinkify = false;
        }

        // shouldLinkify is a parameter, so turning it off affects only this node's descendants;
        // its siblings keep the caller's value.
        for (Node childNode : node.childNodes())
        {
            appendNode(context, childNode, builder, shouldLinkify);
        }

        if (node instanceof TextNode)
        {
            // Inside pre the whole text keeps its whitespace and newlines; elsewhere jsoup's
            // normalised text collapses whitespace runs.
            SpannableString nodeSp = new SpannableString(isInsidePre(node)
                    ? ((TextNode) node).getWholeText() : ((TextNode) node).text());

            // Add URLSpan to the text if it matches web, e-mail or phone patterns
            if (shouldLinkify)
            {
                addLinks(nodeSp, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            }

            builder.append(nodeSp);
        }

        // The range covers only what the children and text added, so an element that adds no text
        // gets no span.
        applySpan(node, span, builder, start, builder.length());
    }

    /**
     * Adds a blank line only after non-empty text that does not already end in a newline. So
     * nothing is added at the very start, after a br, or after an earlier break.
     */
    private static void appendParagraphBreak(SpannableStringBuilder builder)
    {
        int length = builder.length();
        if (length >= 1 && builder.charAt(length - 1) != '\n')
        {
            builder.append("\n\n");
        }
    }

    /**
     * Walks every ancestor, so text in code nested inside pre also keeps its whitespace.
     */
    private static boolean isInsidePre(Node node)
    {
        for (Node p = node.parent(); p != null; p = p.parent())
        {
            if ("pre".equalsIgnoreCase(p.nodeName())) return true;
        }
        return false;
    }

    private static boolean isSafeLink(String link)
    {
        return link.toLowerCase().startsWith("http:") ||
                link.toLowerCase().startsWith("https:") ||
                link.toLowerCase().startsWith("tel:") ||
                link.toLowerCase().startsWith("mailto:");
    }

    /**
     * Above 10000 characters the input is neither cleaned nor parsed, so markup shows as literal
     * text. Only the first match is marked, compared in lower case against the rendered text; for
     * example "Bob" in "hi bob, bob" marks indices 3 to 6.
     */
    public static Spannable formatHighlighted(Context context, CharSequence html, boolean isRoomMessage, String highlightText)
    {
        Spannable text;
        if (html.length() > 10000)
        {
            text = new SpannableString(html);
        }
        else
        {
            text = parseHtml(context, html, isRoomMessage);
        }

        if (!TextUtils.isEmpty(highlightText))
        {
            int idx = text.toString().toLowerCase().indexOf(highlightText.toLowerCase());
            if (idx >= 0)
            {
                ThemeColors2 themeColors2 = ConversationController.getInstance().getSettings();

                text.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context, android.R.color.holo_blue_dark)), idx, idx + highlightText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new ForegroundColorSpan(themeColors2.getHintColor(context)), idx, idx + highlightText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new StyleSpan(Typeface.BOLD), idx, idx + highlightText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    private static Spannable parseHtml(Context context, CharSequence html, boolean isRoomMessage)
    {
        // Room messages keep spark-mention tags; for other messages cleaning drops the tags and
        // keeps only their text.
        Safelist safelist = isRoomMessage ? mentionSafelist : basicSafelist;
        String htmlString = html.toString();

        // remove any non-whitelisted tags from the html.
        Document.OutputSettings settings = new Document.OutputSettings();
        settings.prettyPrint(false);
        // Pretty printing is off so cleaning adds no whitespace or newlines; the cleaned string is
        // then parsed again for the walk.
        String safeHtml = Jsoup.clean(htmlString, "", safelist, settings);
        SpannableStringBuilder builder = new SpannableStringBuilder();

        Document doc = Jsoup.parse(safeHtml);
        Document.OutputSettings docSettings = new Document.OutputSettings();
        docSettings.prettyPrint(false);
        doc.outputSettings(docSettings);

        // append all nodes recursively
        appendNode(context, doc.body(), builder, true);
        // Removes the breaks left after the last block; for example, a final p would otherwise
        // leave two trailing newlines.
        trimTrailingNewlines(builder);

        // Gathers the URLSpan and PersonMentionSpan instances, which are set again on the copy at
        // the same offsets with flags 0.
        ClickableSpan[] spans = builder.getSpans(0, builder.length(), ClickableSpan.class);
        SpannableString sp = new SpannableString(builder);

        for (ClickableSpan span : spans)
        {
            int end = builder.getSpanEnd(span);
            sp.setSpan(span, builder.getSpanStart(span), end, 0);
        }

        return sp;
    }

    /**
     * An empty range gets no span. Block tags get a paragraph break after their content, so text
     * that follows them starts after a blank line.
     */
    private static void applySpan(Node node, Object span, SpannableStringBuilder builder, int start, int end)
    {
        if (span != null && start != end)
        {
            builder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        String name = node.nodeName();
        if ("p".equalsIgnoreCase(name) || "blockquote".equalsIgnoreCase(name)
                || "h1".equalsIgnoreCase(name) || "h2".equalsIgnoreCase(name) || "h3".equalsIgnoreCase(name)
                || "ol".equalsIgnoreCase(name) || "ul".equalsIgnoreCase(name))
        {
            appendParagraphBreak(builder);
        }
    }

    /**
     * Scans back past trailing newlines and deletes them in one call. An empty builder or one with
     * no trailing newline is left as it is, and a builder of only newlines becomes empty.
     */
    private static void trimTrailingNewlines(SpannableStringBuilder builder)
    {
        int len = builder.length() - 1;
        int i = len;
        while (i >= 0 && builder.charAt(i) == '\n')
        {
            i--;
        }
        if (i != len)
        {
            builder.delete(i + 1, len + 1);
        }
    }
}
