/*
 * One GIF found by a search: id, type, title, page address, its renditions and a featured flag,
 * parcelled field by field. GiphyClient reads the fixed-width rendition through getImages, which
 * may return null.
 */
package com.belrito.android.common.giphy;

import android.os.Parcel;
import android.os.Parcelable;

public class GiphyImageInfo implements Parcelable {

	private String 				id;
	private String 				type;
	private String 				title;
	private String 				url;
	private GiphyImageInfoList	images;
	private boolean				featured;

	public GiphyImageInfoList getImages() {
		return images;
	}

	public String getUrl() {
		return url;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(type);
		dest.writeString(title);
		dest.writeString(url);
		// Nested renditions go through writeParcelable, so a null list is kept as null and read
		// back with that class's loader.
		dest.writeParcelable(images, flags);
		// The flag is stored as a byte, 1 for true; any nonzero byte reads back as true.
		dest.writeByte((byte) (featured ? 1 : 0));
	}

	public static final Parcelable.Creator<GiphyImageInfo> CREATOR =
			new Parcelable.Creator<GiphyImageInfo>() {
				@Override
				public GiphyImageInfo createFromParcel(Parcel source) {
					return new GiphyImageInfo(source);
				}

				@Override
				public GiphyImageInfo[] newArray(int size) {
					return new GiphyImageInfo[size];
				}
			};

	private GiphyImageInfo(Parcel source) {
		id = source.readString();
		type = source.readString();
		title = source.readString();
		url = source.readString();
		images = source.readParcelable(GiphyImageInfoList.class.getClassLoader());
		featured = source.readByte() != 0;
	}
}
