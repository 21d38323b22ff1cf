package com.belrito.android.common.giphy;

import java.util.List;

public class GiphyClient {

	public List<GiphyImage> getImages() {
		throw new NullPointerException();
	}

	public GiphyResponse search(String STRES_INTEGRATION_FEATURE_GIPHY, int i) {
		throw new NullPointerException();
	}

}
