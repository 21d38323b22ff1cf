// Stand-in for the maker's messaging-server model library: FreeTextRequest bean, written from the app's calls.
package com.belrito.android.umslibrary.request;

public class FreeTextRequest {

    private String freeText;

    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }
}
