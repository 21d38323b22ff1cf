package com.belrito.android.common.giphy;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.swisscom.businesstelephony.android.R;

import app.logging.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Client of the GIF search service offered in chats: searches GIFs page by page and fetches the one
 * the user picks. The service's base address is the global setting GIF_SEARCH_URL, else the
 * resource gif_search_url; without one GIFs are not offered. Calls block: run them off the main
 * thread.
 */
public class GiphyClient implements GiphyMarker {

	private static final String TAG = "GiphyClient";
	/** Global setting holding the base address of the GIF search service (ending in "/"). */
	public static final String KEY_SEARCH_URL = "GIF_SEARCH_URL";
	private static final int PAGE_SIZE = 25;

	interface SearchService {
		@GET("v1/gifs/search")
		Call<GiphyResponse> search(@Query("api_key") String apiKey, @Query("q") String query,
								   @Query("offset") int offset, @Query("limit") int limit);
	}

	private final SearchService service;
	private final OkHttpClient httpClient;
	private final String apiKey;
	/** The GIFs found by the current search, all pages so far. */
	private final List<GiphyImageInfo> found = new ArrayList<>();

	GiphyClient(String baseUrl, String apiKey) {
		this.apiKey = apiKey;
		httpClient = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS).build();
		// The service's keys are in snake case: fixed_width for fixedWidth.
		Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
		service = new Retrofit.Builder().baseUrl(baseUrl).client(httpClient)
				.addConverterFactory(GsonConverterFactory.create(gson)).build().create(SearchService.class);
	}

	/**
	 * The client for the configured service, or null when no service address is set.
	 */
	public static GiphyClient fromSettings(Context context) {
		String url = PreferenceUtil.getGlobalString(KEY_SEARCH_URL, context.getString(R.string.gif_search_url));
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		return new GiphyClient(url.endsWith("/") ? url : url + "/", context.getString(R.string.gif_search_key));
	}

	/**
	 * The fixed-width images of the GIFs the current search found, in the order found.
	 */
	public List<GiphyImage> getImages() {
		List<GiphyImage> images = new ArrayList<>();
		synchronized (found) {
			for (GiphyImageInfo info : found) {
				if (info.getImages() != null && info.getImages().getFixedWidth() != null) {
					images.add(info.getImages().getFixedWidth());
				}
			}
		}
		return images;
	}

	/**
	 * One page of GIFs matching query, starting at offset (0 starts a new search); null when the
	 * service can't be reached or refuses.
	 */
	public GiphyResponse search(String query, int offset) {
		try {
			retrofit2.Response<GiphyResponse> response = service.search(apiKey, query, offset, PAGE_SIZE).execute();
			if (!response.isSuccessful() || response.body() == null) {
				Logger2.debug(TAG, "search answered " + response.code());
				return null;
			}
			synchronized (found) {
				if (offset == 0) {
					found.clear();
				}
				found.addAll(response.body().getData());
			}
			return response.body();
		} catch (IOException | RuntimeException e) {
			Logger2.e(TAG, "search failed", e);
			return null;
		}
	}

	/**
	 * Saves the image into target, for sending it as an attachment; false when it can't be fetched.
	 */
	public boolean download(GiphyImage image, File target) {
		Request request = new Request.Builder().url(image.getUrl()).build();
		try (Response response = httpClient.newCall(request).execute()) {
			if (!response.isSuccessful() || response.body() == null) {
				return false;
			}
			File dir = target.getParentFile();
			if (dir != null && !dir.exists() && !dir.mkdirs()) {
				return false;
			}
			try (OutputStream out = new FileOutputStream(target)) {
				out.write(response.body().bytes());
			}
			return true;
		} catch (IOException | RuntimeException e) {
			Logger2.e(TAG, "download failed", e);
			return false;
		}
	}
}
