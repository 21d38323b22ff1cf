// Stand-in for the chat service SDK: one search hit: the item (message or conversation) and its secondary id.
package com.cisco.uc;

public class SearchResult {

    private final String itemId;
    private final String secondaryId;

    public SearchResult(String itemId, String secondaryId) {
        this.itemId = itemId;
        this.secondaryId = secondaryId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getSecondaryId() {
        return secondaryId;
    }
}
