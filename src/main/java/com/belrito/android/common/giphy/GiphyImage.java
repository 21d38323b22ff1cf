/*
 * One rendition of a GIF as filled from the search service's JSON: address, pixel width and
 * height, and size. It travels between components as a Parcelable, and the private constructor
 * must read the fields in the same order that writeToParcel writes them.
 */
package com.belrito.android.common.giphy;

import android.os.Parcel;
import android.os.Parcelable;

public class GiphyImage implements Parcelable {

	private String	url;
	private int		width;
	private int		height;
	private int		size;
	
	public int getHeight() {
		return height;
	}
	
	public int getSize() {
		return size;
	}

	public String getUrl() {
		return url;
	}
	
	public int getWidth() {
		return width;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(size);
	}

	/**
	 * Rebuilds instances, and arrays of them, from parcels.
	 */
	public static final Parcelable.Creator<GiphyImage> CREATOR =
			new Parcelable.Creator<GiphyImage>() {
				@Override
				public GiphyImage createFromParcel(Parcel source) {
					return new GiphyImage(source);
				}

				@Override
				public GiphyImage[] newArray(int size) {
					return new GiphyImage[size];
				}
			};

	private GiphyImage(Parcel source) {
		url = source.readString();
		width = source.readInt();
		height = source.readInt();
		size = source.readInt();
	}
}
