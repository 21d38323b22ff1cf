/*
 * Empty interface with no members; GiphyClient implements it.
 */
package com.belrito.android.common.giphy;

public interface GiphyMarker {
}
