package com.belrito.android.common.giphy;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;

import c.b.c.e.q;
import lib.common.core.log.Logger2;
import lib.common.core.res.Drawables;
import lib.common.core.res.ViewTags;

import com.facebook.drawee.view.SimpleDraweeView;

public abstract class GiphyViewHelper {


	private static final String TAG = "e";

	public static void showGif(final ViewGroup view, final Context context, final Uri uri, final int width, final int height,
							   final boolean thumbnail) {
		try {
			// Thumbnail and full-size views are checked separately, so a container can hold one of
			// each. A new view is added only when the matching one is absent.
			boolean needsInflating = (thumbnail == true && view
					.findViewById(ViewTags.THUMBNAIL_IMAGE) == null)
					|| (thumbnail == false && view
					.findViewById(ViewTags.FULL_IMAGE) == null);

			if (needsInflating) {
				// Posted to the main looper so the view is added on the UI thread, even when
				// showGif runs on another thread.
				new Handler(context.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						addGifView(context, thumbnail, uri, view, width, height);
					}
				});
			}
		}catch (Exception e){
			// Exceptions from the lookup or the post are logged and not rethrown to the caller.
			Logger2.e(TAG,"",e);
		}

	}

	static void addGifView(Context context, boolean thumbnail, Uri uri, ViewGroup view, int width, int height) {
		SimpleDraweeView imageView = new SimpleDraweeView(context);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		c.b.c.f.a hierarchy = imageView.getHierarchy();
		hierarchy.j(q.c_4);
		hierarchy.l(context.getResources().getDrawable(Drawables.GIF_PLACEHOLDER), q.f);
		if (thumbnail) {
			c.b.c.b.a.a.a();
			throw new NullPointerException();
		}
		fetchGif(uri, imageView);
		throw new NullPointerException();
	}

	static void fetchGif(Uri uriToDownload, SimpleDraweeView imageView){
		c.b.f.c.c_2 decodeOptionsBuilder = new c.b.f.c.c_2<>();
		decodeOptionsBuilder.m(true);
		c.b.f.c.b decodeOptions = new c.b.f.c.b(decodeOptionsBuilder);
		c.b.f.g.b requestBuilder = c.b.f.g.b.q(uriToDownload);
		requestBuilder.r(decodeOptions);
		requestBuilder.s(true);
		requestBuilder.a();
		c.b.c.b.a.a.a();
		throw new NullPointerException();
	}

	public static String getGifExtension(){
		// Includes the leading dot, so it can be appended straight to a name.
		return ".gif";
	}
}
