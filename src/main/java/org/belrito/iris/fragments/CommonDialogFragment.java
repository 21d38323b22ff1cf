/*
 * Shows a no-title dialog with a branded toolbar and hands the rendering of its content to
 * HomeScreenActivity, which draws into this dialog's child fragment manager. After the view is
 * created, subclass hooks run in a fixed order, then a posted task reads the arguments and picks
 * the content by their "fragmentId" value, or shows the Arc content when there are no arguments. A
 * handler and a shared fragmentId field make a repeat of the same id within 500 ms do nothing.
 */
package org.belrito.iris.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import app.logging.Logger2;

import com.swisscom.businesstelephony.android.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.IrisUtils;

public class CommonDialogFragment extends ToolbarDialogFragment {
	private RelativeLayout toolbarRoot;
	private Toolbar toolbar;
	private View view;
	private Handler handler = new Handler();
	public int fragmentId = 0;
	/**
	 * Clears fragmentId so that a later dispatch carrying the same id is handled again instead of
	 * being dropped as a repeat.
	 */
	private Runnable resetFragmentIdTask = new Runnable() {
		@Override
		public void run() {
			Logger2.debug("CommonDialogFragment", "Processed fragmentId " + fragmentId);
			fragmentId = 0;
		}
	};

	public Toolbar getToolbarWithoutCancel() {
		// Hides the cancel view only if the current toolbar has one, and returns that same
		// toolbar.
		TextView cancelButton = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
		if (cancelButton != null) {
			cancelButton.setVisibility(View.GONE);
		}

		return toolbar;
	}

	public void setToolbar(Toolbar newToolbar) {
		// Needs onCreateContentView to have run first, because toolbarRoot is only assigned there.
		// All of the root's children are dropped, so only the new toolbar stays.
		toolbarRoot.removeAllViews();
		toolbarRoot.addView(newToolbar);
		toolbar = newToolbar;
		toolbar.setBackgroundColor(DynamicBrandingUtil.getBrandedColor(getContext(), R.color.PrimaryBackground));
		applyToolbar(toolbar);
	}

	/**
	 * dispatchFragmentId method is used for delegating the rendering of
	 * fragment to Home screen activity class
	 */
	public void dispatchFragmentId(Bundle args) {
		// A bundle without "fragmentId" gives 0, and with the field still at 0 this returns at
		// once and nothing is shown.
		int id = args.getInt("fragmentId");
		// Drops repeats: with fragmentId 2003, a second call for 2003 returns here until the reset
		// task sets the field back to 0. Returning here does not push the reset further out.
		if (fragmentId == id) {
			Logger2.debug("CommonDialogFragment", "Processing fragmentId " + fragmentId);
			return;
		}

		fragmentId = id;
		Logger2.debug("CommonDialogFragment", "Process fragmentId " + fragmentId);
		// Moves the pending reset to 500 ms from now, so the repeat window is measured from the
		// last accepted id.
		handler.removeCallbacks(resetFragmentIdTask);
		handler.postDelayed(resetFragmentIdTask, 500);

		switch (id) {
			case 2001:
				ArrayList participants = (ArrayList) args.getSerializable("participantList");
				((HomeScreenActivity) getActivity()).showArcParticipants(participants, this.getChildFragmentManager());
				break;
			case 2002:
				((HomeScreenActivity) getActivity()).showParticipants(args, this.getChildFragmentManager());
				break;
			case 2003:
				((HomeScreenActivity) getActivity()).showJoin(args, this.getChildFragmentManager());
				break;
			case 2004:
				((HomeScreenActivity) getActivity()).showSetCallReturn(args, this.getChildFragmentManager());
				break;
			case 2005:
				((HomeScreenActivity) getActivity()).showCallConference(args, this.getChildFragmentManager());
				break;
			case 2006:
				((HomeScreenActivity) getActivity()).showIGoogleConference(args, this.getChildFragmentManager());
				break;
			case 2007:
				((HomeScreenActivity) getActivity()).showIGoogleContacts(this.getChildFragmentManager());
				break;
			case 2010:
				((HomeScreenActivity) getActivity()).showModifyConference(args, this.getChildFragmentManager());
				break;
			case 2011:
				((HomeScreenActivity) getActivity()).showCallTransfer(args, this.getChildFragmentManager());
				break;
			case 2012:
				((HomeScreenActivity) getActivity()).showBlindTransfer(args, this.getChildFragmentManager());
				break;
			case 2013:
				((HomeScreenActivity) getActivity()).showIGoogleBlindTransfer(this.getChildFragmentManager());
				break;
			default:
				// For ids without a case, "position" defaults to -1 when missing, and the id
				// itself goes on to showFragment.
				int pos = args.getInt("position", -1);
				((HomeScreenActivity) getActivity()).showFragment(pos, id, this.getChildFragmentManager(), null);
		}
	}

	public void setNavigationIcon(Drawable drawable, View.OnClickListener onClickListener) {

		// With no listener given, the default one sends the navigation tap back through
		// HomeScreenActivity.navigateBack(true).
		if (onClickListener == null) {
			onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					HomeScreenActivity activity = (HomeScreenActivity) getActivity();
					activity.navigateBack(true);
				}
			};
		}

		toolbar.setNavigationIcon(drawable);
		toolbar.setNavigationOnClickListener(onClickListener);
	}

	@Nullable
	@Override
	public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated with no parent, so root layout params come from the inflate call rather than a
		// container.
		view = inflater.inflate(R.layout.fragment_main_dialog, null, false);

		toolbarRoot = (RelativeLayout) view.findViewById(R.id.tool_bar_root);
		toolbar = (Toolbar) view.findViewById(R.id.content_tool_bar);
		toolbar.setBackgroundColor(DynamicBrandingUtil.getBrandedColor(getContext(), R.color.PrimaryBackground));
		applyToolbar(toolbar);

		// Only the toolbar's navigation icon, given a default listener just below, closes the
		// dialog, since outside touches do not cancel it.
		getDialog().setCanceledOnTouchOutside(false);
		Drawable drawable = IrisUtils.getTintedDrawable(R.drawable.action_top_nav_close_icon, R.color.PrimaryText);
		setNavigationIcon(drawable, null);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger2.debug("CommonDialogFragment", "Launching CommonDialogFragment");
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(resetFragmentIdTask);
		super.onDestroy();
	}


	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Subclass hooks run in this order, and data is ready before the dialog hook.
		onContentViewCreated(view);
		onFragmentReady();
		onDataReady();
		onDialogReady();

		// Cleanup fragmentId process
		handler.postDelayed(resetFragmentIdTask, 500);
		// Posted so that dispatch runs after the current view setup has finished.
		// dispatchFragmentId then replaces the reset posted just above with its own.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Bundle args = getArguments();
				if (args != null) {
					dispatchFragmentId(args);
				} else {
					handleArcIfAny();
				}
			}

			private void handleArcIfAny() {
				// Runs only on Arc devices and only while the fragment is still attached to an
				// activity.
				if (IrisUtils.isArcDevice() && getActivity() != null) {
					HomeScreenActivity activity = (HomeScreenActivity) getActivity();
					activity.showArcContent(getChildFragmentManager());
				}
			}
		});
	}

	public void onContentViewCreated(View view) {
	}

	public void onFragmentReady() {

	}

	public void onDialogReady() {

	}

	public void onDataReady() {

	}

}
