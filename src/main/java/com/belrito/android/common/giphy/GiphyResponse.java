package com.belrito.android.common.giphy;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a GIF search: the GIFs found ("data").
 */
public class GiphyResponse {

	private List<GiphyImageInfo> data;

	public List<GiphyImageInfo> getData() {
		return data != null ? data : new ArrayList<GiphyImageInfo>();
	}
}
