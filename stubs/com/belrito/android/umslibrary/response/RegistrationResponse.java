// Stand-in for the maker's messaging-server model library: RegistrationResponse bean, written from the app's calls.
package com.belrito.android.umslibrary.response;

public class RegistrationResponse extends UMSResponse {
}
