// Stand-in for the maker's messaging-server model library: SetVCardResponse bean, written from the app's calls.
package com.belrito.android.umslibrary.response;

public class SetVCardResponse extends UMSResponse {
}
