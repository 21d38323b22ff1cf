package com.belrito.android.common.giphy;

public class GiphyResponse {
}
