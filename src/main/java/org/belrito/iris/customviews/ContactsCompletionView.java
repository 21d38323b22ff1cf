package org.belrito.iris.customviews;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import app.xsi.contacts.ContactInfo;

/**
 * Recipient field of the new chat screen: contacts become tokens named by their display name.
 * The token text turns to the limit color once more than the limit are picked.
 */
public class ContactsCompletionView extends TokenCompleteTextView<ContactInfo> {

    private int messageType;
    private int defaultTextColor;
    private int limitColor;
    private boolean suggestionsEnabled = true;

    public ContactsCompletionView(Context context) {
        super(context);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setDefaultTextColor(int color) {
        this.defaultTextColor = color;
        setTokenColor(color);
    }

    public void setLimitColor(int color) {
        this.limitColor = color;
    }

    public void setSuggestionsEnabled(boolean enabled) {
        this.suggestionsEnabled = enabled;
    }

    @Override
    public boolean enoughToFilter() {
        return suggestionsEnabled && super.enoughToFilter();
    }

    /**
     * Suggestions off stops only the field's own filtering (enoughToFilter); the directory
     * results that DirectorySearchView shows still drop down, or no recipient could be picked.
     */
    @Override
    public void showDropDown() {
        super.showDropDown();
    }

    @Override
    public void addObject(ContactInfo object) {
        super.addObject(object);
        updateTokenColor();
    }

    @Override
    public void removeObject(ContactInfo object) {
        super.removeObject(object);
        updateTokenColor();
    }

    private void updateTokenColor() {
        int limit = getMaxTokenLimit();
        setTokenColor(limit > 0 && getObjects().size() >= limit ? limitColor : defaultTextColor);
    }

    @Override
    protected String getTokenText(ContactInfo contact) {
        String name = contact.getDisplayName();
        if (TextUtils.isEmpty(name)) {
            name = !TextUtils.isEmpty(contact.getJid()) ? contact.getJid() : contact.getNumber();
        }
        return name == null ? "" : name;
    }

    @Override
    protected ContactInfo defaultObject(String completionText) {
        String text = completionText == null ? "" : completionText.replace(",", "").trim();
        if (text.isEmpty()) {
            return null;
        }
        ContactInfo contact = new ContactInfo();
        contact.setDisplayName(text);
        if (text.contains("@")) {
            contact.setJid(text);
        } else {
            contact.setNumber(text);
        }
        return contact;
    }
}
