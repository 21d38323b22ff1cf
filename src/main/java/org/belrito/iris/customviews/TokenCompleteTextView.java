/*
 * Keeps a list of picked objects and mirrors them at the start of the field's text: each object's
 * token text is coloured and followed by ", ", and the typed query comes after them. addObject,
 * removeObject, clear and setTokenColor change the state and then rebuildText writes the whole
 * text anew, raising a flag so the text watcher ignores that write. For user edits the watcher
 * records where the change happened, then drops every object whose token no longer appears in the
 * text, or restores the tokens when deletion is off. A dropdown pick passes through
 * convertSelectionToString, which stores the item, and then replaceText, which turns it into a
 * token.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Text field that turns picked entries into tokens ("Alice, Bob, ") followed by the text being
 * typed. The tokens are kept as objects; removing a token's text removes the object unless
 * deletion is disallowed. At most maxTokens objects are kept (0 = no limit).
 */
public abstract class TokenCompleteTextView<T> extends MultiAutoCompleteTextView {

    public enum TokenClickStyle {
        None, Delete, Select
    }

    /**
     * Receives one onTokenAdded per accepted object, one onTokenRemoved per object dropped by
     * removeObject or by editing, and a single onTokensCleared from clear.
     */
    public interface TokenListener {
        void onTokenAdded(Object token);

        void onTokenRemoved(Object token);

        void onTokensCleared();
    }

    private static final String SEPARATOR = ", ";

    /**
     * Token objects in the order their tokens appear in the text; addObject keeps out duplicates
     * by equals.
     */
    private final List<T> objects = new ArrayList<>();
    private TokenListener listener;
    private boolean deletionAllowed = true;
    private boolean bestGuessEnabled = true;
    /**
     * Zero or below means no limit, since addObject checks the limit only when it is above 0.
     */
    private int maxTokens;
    private int tokenColor = Color.BLACK;
    /**
     * True only while rebuildText writes the text, so afterTextChanged skips the token check for
     * that write.
     */
    private boolean rebuilding;
    /**
     * Set by convertSelectionToString and taken, then cleared, by replaceText.
     */
    private Object pickedItem;
    /**
     * Position and sizes of the last change from onTextChanged; checkTokensStillPresent uses them
     * to find where the typed query starts when it restores tokens.
     */
    private int editStart;
    private int editBefore;
    private int editCount;

    public TokenCompleteTextView(Context context) {
        super(context);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                editStart = start;
                editBefore = before;
                editCount = count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!rebuilding) {
                    checkTokensStillPresent(s.toString());
                }
            }
        });
    }

    /**
     * Must return the same text for an object each time, because currentQuery and
     * checkTokensStillPresent rebuild this text and search for it.
     */
    protected abstract String getTokenText(T object);

    /**
     * Builds an object from typed text when "best guess" completion applies, or null.
     */
    protected abstract T defaultObject(String completionText);

    /**
     * Returns the live list, so changing it bypasses rebuildText and the listener.
     */
    public List<T> getObjects() {
        return objects;
    }

    public void setTokenListener(TokenListener listener) {
        this.listener = listener;
    }

    public void setTokenClickStyle(TokenClickStyle style) {
    }

    public void setDeletionAllowed(boolean allowed) {
        this.deletionAllowed = allowed;
    }

    public void setBestGuessEnabled(boolean enabled) {
        this.bestGuessEnabled = enabled;
    }

    public void setMaxTokenLimit(int maxTokens) {
        this.maxTokens = maxTokens;
    }

    public int getMaxTokenLimit() {
        return maxTokens;
    }

    protected void setTokenColor(int color) {
        this.tokenColor = color;
        // Passes the current query so only the colour changes and the typed text survives.
        rebuildText(currentQuery());
    }

    /**
     * Ignores null, an object already present, or any object once the limit is reached; with
     * maxTokens 2 and two objects, a third is dropped without a listener call. An accepted object
     * empties the query.
     */
    public void addObject(T object) {
        if (object == null || objects.contains(object) || (maxTokens > 0 && objects.size() >= maxTokens)) {
            return;
        }
        objects.add(object);
        rebuildText("");
        if (listener != null) {
            listener.onTokenAdded(object);
        }
    }

    public void removeObject(T object) {
        if (objects.remove(object)) {
            rebuildText(currentQuery());
            if (listener != null) {
                listener.onTokenRemoved(object);
            }
        }
    }

    /**
     * Empties the query as well, and fires one onTokensCleared instead of one removal per object.
     */
    public void clear() {
        objects.clear();
        rebuildText("");
        if (listener != null) {
            listener.onTokensCleared();
        }
    }

    /**
     * For two objects shown as "Alice" and "Bob" this gives "Alice, Bob, "; with no objects it
     * gives "".
     */
    private String tokenPrefix() {
        StringBuilder sb = new StringBuilder();
        for (T object : objects) {
            sb.append(getTokenText(object)).append(SEPARATOR);
        }
        return sb.toString();
    }

    /**
     * With text "Alice, Bob, ca" and those two tokens this returns "ca"; if the text does not
     * start with the prefix, the whole text is returned.
     */
    public String currentQuery() {
        String text = getText() == null ? "" : getText().toString();
        String prefix = tokenPrefix();
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    private void rebuildText(String query) {
        rebuilding = true;
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (T object : objects) {
            int start = sb.length();
            sb.append(getTokenText(object));
            // Exclusive spans do not grow over text inserted at their edges, so only the token's
            // own characters are coloured.
            sb.setSpan(new ForegroundColorSpan(tokenColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(SEPARATOR);
        }
        sb.append(query == null ? "" : query);
        setText(sb);
        setSelection(sb.length());
        rebuilding = false;
    }

    /**
     * A token counts as present when its text followed by "," appears anywhere in the text, so
     * deleting only the trailing space keeps the token.
     */
    private void checkTokensStillPresent(String text) {
        List<T> removed = new ArrayList<>();
        for (T object : objects) {
            if (!text.contains(getTokenText(object) + SEPARATOR.trim())) {
                removed.add(object);
            }
        }
        if (removed.isEmpty()) {
            return;
        }
        if (!deletionAllowed) {
            // Deleting tokens is not allowed: the tokens are put back, the typed text kept.
            int prefixLength = tokenPrefix().length();
            // With tokens "Al, Bo, " (length 8), deleting the "o" at 5 gives start 5, before 1,
            // count 0; 5 + 1 <= 8, so the query starts at 8 - 1 + 0 = 7 in "Al, B, x" and is "x".
            int queryStart = editStart + editBefore <= prefixLength
                    ? prefixLength - editBefore + editCount : editStart + editCount;
            String query = text.length() > queryStart ? text.substring(queryStart) : "";
            rebuildText(query);
            return;
        }
        // The text is left as the user edited it; only the list and the listener are updated.
        objects.removeAll(removed);
        if (listener != null) {
            for (T object : removed) {
                listener.onTokenRemoved(object);
            }
        }
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // AutoCompleteTextView passes this method's result to replaceText next, so the item is
        // stored here for that call.
        pickedItem = selectedItem;
        return super.convertSelectionToString(selectedItem);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void replaceText(CharSequence text) {
        T object = null;
        try {
            object = (T) pickedItem;
        } catch (ClassCastException ignored) {
        }
        // Cleared so that a later replaceText without a new pick falls back to the best guess.
        pickedItem = null;
        if (object == null && bestGuessEnabled) {
            object = defaultObject(text.toString());
        }
        if (object != null) {
            addObject(object);
        }
    }
}
