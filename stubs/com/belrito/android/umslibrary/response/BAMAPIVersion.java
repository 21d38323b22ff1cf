// Stand-in for the maker's messaging-server model library: BAMAPIVersion bean, written from the app's calls.
package com.belrito.android.umslibrary.response;

public class BAMAPIVersion {

    private String version;

}
