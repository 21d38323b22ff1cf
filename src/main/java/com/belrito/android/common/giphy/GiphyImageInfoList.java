/*
 * The renditions listed for one GIF, each a GiphyImage that may be null when the response lacks
 * it. Fields map to JSON keys through GiphyClient's snake-case naming policy, with explicit names
 * where they are given.
 */
package com.belrito.android.common.giphy;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class GiphyImageInfoList implements Parcelable {

	@SerializedName("original_still")
	private GiphyImage			originalStill;
	/**
	 * No annotation here: the naming policy maps fixedWidth to fixed_width.
	 */
	private GiphyImage			fixedWidth;
	@SerializedName("fixed_width_downsampled")
	private GiphyImage			fixedWidthDownsampled;
	/**
	 * A Java name cannot start with a digit, so the key 480w_still needs an explicit name.
	 */
	@SerializedName("480w_still")
	private GiphyImage			still480w;

	public GiphyImage getFixedWidth() {
		return fixedWidth;
	}

	public GiphyImage getOriginalStill() {
		return originalStill;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The read order in the private constructor must match these four writes.
		dest.writeParcelable(originalStill, flags);
		dest.writeParcelable(fixedWidth, flags);
		dest.writeParcelable(fixedWidthDownsampled, flags);
		dest.writeParcelable(still480w, flags);

	}

	public static final Parcelable.Creator<GiphyImageInfoList> CREATOR =
			new Parcelable.Creator<GiphyImageInfoList>() {
				@Override
				public GiphyImageInfoList createFromParcel(Parcel source) {
					return new GiphyImageInfoList(source);
				}

				@Override
				public GiphyImageInfoList[] newArray(int size) {
					return new GiphyImageInfoList[size];
				}
			};

	private GiphyImageInfoList(Parcel source) {
		originalStill = source.readParcelable(GiphyImage.class.getClassLoader());
		fixedWidth = source.readParcelable(GiphyImage.class.getClassLoader());
		fixedWidthDownsampled = source.readParcelable(GiphyImage.class.getClassLoader());
		still480w = source.readParcelable(GiphyImage.class.getClassLoader());
	}
}
