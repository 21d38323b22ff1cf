/*
 * Puts an animated GIF into a container view with Fresco, either as an autoplaying thumbnail or as
 * a full image rendered progressively. showGif checks whether the container already holds the view
 * for that mode and, if not, posts addGifView to the main thread. addGifView builds the view and,
 * for full images, loads through fetchGif.
 */
package com.belrito.android.common.giphy;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils.ScaleType;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import app.logging.Logger2;
import com.swisscom.businesstelephony.android.R;

import com.facebook.drawee.view.SimpleDraweeView;

public abstract class GiphyViewHelper {


	private static final String TAG = "e";

	public static void showGif(final ViewGroup view, final Context context, final Uri uri, final int width, final int height,
							   final boolean thumbnail) {
		try {
			// A container that already holds a view with the mode's id gets nothing new.
			boolean needsInflating = (thumbnail == true && view
					.findViewById(R.id.THUMBNAIL_IMAGE) == null)
					|| (thumbnail == false && view
					.findViewById(R.id.FULL_IMAGE) == null);

			if (needsInflating) {
				// Views must be added on the main thread; only the check and this post are inside
				// the try, and the posted work runs later outside it.
				new Handler(context.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						addGifView(context, thumbnail, uri, view, width, height);
					}
				});
			}
		}catch (Exception e){
			Logger2.e(TAG,"",e);
		}

	}

	static void addGifView(Context context, boolean thumbnail, Uri uri, ViewGroup view, int width, int height) {
		SimpleDraweeView imageView = new SimpleDraweeView(context);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setId(thumbnail ? R.id.THUMBNAIL_IMAGE : R.id.FULL_IMAGE);
		GenericDraweeHierarchy hierarchy = imageView.getHierarchy();
		hierarchy.setActualImageScaleType(ScaleType.FIT_CENTER);
		// The placeholder shows, centred without enlarging, until the GIF arrives; the GIF itself
		// is fitted whole inside the view.
		hierarchy.setPlaceholderImage(context.getResources().getDrawable(R.drawable.GIF_PLACEHOLDER), ScaleType.CENTER_INSIDE);
		if (thumbnail) {
			imageView.setController(Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).build());
		} else {
			fetchGif(uri, imageView);
		}
		view.addView(imageView);
	}

	static void fetchGif(Uri uriToDownload, SimpleDraweeView imageView){
		ImageDecodeOptionsBuilder decodeOptionsBuilder = new ImageDecodeOptionsBuilder<>();
		// Asks Fresco to decode a preview frame and to render progressively, so something shows
		// before the whole file has loaded.
		decodeOptionsBuilder.setDecodePreviewFrame(true);
		ImageDecodeOptions decodeOptions = new ImageDecodeOptions(decodeOptionsBuilder);
		ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(uriToDownload);
		requestBuilder.setImageDecodeOptions(decodeOptions);
		requestBuilder.setProgressiveRenderingEnabled(true);
		// Passing the old controller lets Fresco reuse it instead of making another when possible.
		DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(requestBuilder.build())
				.setAutoPlayAnimations(true).setOldController(imageView.getController()).build();
		imageView.setController(controller);
	}

	public static String getGifExtension(){
		return ".gif";
	}
}
