/*
 * Toolbar that shows its title and subtitle in its own title_view and subtitle_view children when
 * they exist, and otherwise falls back to the standard Toolbar title. Every title and subtitle
 * setter first retries the lookup of its child, so it works even when the constructor found
 * nothing. Null or blank subtitles hide the subtitle view.
 */
package com.belrito.android.common.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import com.swisscom.businesstelephony.android.R;


public class SquaredToolbar extends Toolbar {
	private TextView titleView;
	private TextView subtitleView;

	public SquaredToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Children declared inside this toolbar in XML are added only after the constructor
		// returns, so these lookups may give null; the ensure methods repeat them later.
		initViews();
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.title_view);
		subtitleView = (TextView) findViewById(R.id.subtitle_view);

	}

	@Override
	public CharSequence getTitle(){
		if(ensureTitleView())
			return titleView.getText();
		return super.getTitle();
	}

	private boolean ensureSubtitleView() {
		if (subtitleView == null) {
			subtitleView = (TextView) findViewById(R.id.subtitle_view);
		}
		return subtitleView != null;
	}

	private boolean ensureTitleView() {
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.title_view);
		}
		return titleView != null;
	}

	/**
	 * True for null, for empty, or for only space, tab, newline, form feed and carriage return: "
	 * \t" is blank and " a" is not. Other Unicode whitespace counts as text.
	 */
	private boolean isBlank(String string) {
		if (string == null || string.length() == 0) {
			return true;
		}
		int l = string.length();
		for (int i = 0; i < l; i++) {
			if (!isWhitespace(string.codePointAt(i))) {
				return false;
			}
		}
		return true;
	}

	private boolean isWhitespace(int c) {
		return c == ' ' || c == '\t' || c == '\n' || c == '\f' || c == '\r';
	}

	@Override
	public void setSubtitle(int resId) {
		if (ensureSubtitleView()) {
			subtitleView.setVisibility(View.VISIBLE);
			subtitleView.setText(resId);
		} else {
			super.setSubtitle(resId);
		}
	}

	@Override
	public void setSubtitleTextAppearance(Context context, int resId) {
		if (ensureSubtitleView()) {
			subtitleView.setTextAppearance(context, resId);
		} else {
			super.setSubtitleTextAppearance(context, resId);
		}
	}

	@Override
	public void setSubtitleTextColor(int color) {
		if (ensureSubtitleView()) {
			subtitleView.setTextColor(color);
		} else {
			super.setSubtitleTextColor(color);
		}
	}

	@Override
	public void setTitle(int resId) {
		if (ensureTitleView()) {
			titleView.setText(resId);
		} else {
			super.setTitle(resId);
		}
	}

	@Override
	public void setTitleTextAppearance(Context context, int resId) {
		if (ensureTitleView()) {
			titleView.setTextAppearance(context, resId);
		} else {
			super.setTitleTextAppearance(context, resId);
		}
	}

	@Override
	public void setTitleTextColor(int color) {
		if (ensureTitleView()) {
			titleView.setTextColor(color);
		} else {
			super.setTitleTextColor(color);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// A null title goes to the standard toolbar title and leaves the custom view's text as it
		// was.
		if (!ensureTitleView() || title == null) {
			super.setTitle(title);
		} else {
			titleView.setText(title);
		}
	}

	@Override
	public void setSubtitle(CharSequence subtitle) {
		// With a null subtitle or no custom view, the view is hidden if present and the standard
		// subtitle is used; otherwise a blank subtitle also keeps the view gone.
		if (!ensureSubtitleView() || subtitle == null) {
			if (subtitleView != null)
				subtitleView.setVisibility(View.GONE);
			super.setSubtitle(subtitle);
		} else {
			subtitleView.setText(subtitle);
			subtitleView.setVisibility(isBlank(subtitle.toString()) ? View.GONE : View.VISIBLE);
		}
	}

}
