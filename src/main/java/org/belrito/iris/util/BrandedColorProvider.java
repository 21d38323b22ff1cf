package org.belrito.iris.util;

import android.content.Context;

import app.util.ColorProvider;

import com.swisscom.businesstelephony.android.R;

/**
 * Color provider that returns the branded call colors.
 */
public class BrandedColorProvider extends ColorProvider {
	/**
	 * Both colors are looked up through DynamicBrandingUtil by call color resource id.
	 */
	@Override
	public int getDefaultColor(Context context) {
		return DynamicBrandingUtil.getBrandedColor(context, R.color.CallPrimaryBackground);
	}

	@Override
	public int getFocusedStrokeColor(Context context) {
		return DynamicBrandingUtil.getBrandedColor(context, R.color.CallPrimaryButton);
	}
}
