/*
 * Drives the emergency-location confirmation flow and the helpers used around emergency dialing.
 * updateEmergencyLocation uses call preferences to decide whether to skip, show a basic dialog or
 * show an advanced dialog. The basic path opens the configured gateway URL in a browser. The
 * advanced path creates a Call911 verification session, and its callbacks (waiting, redirect,
 * success, failure) are posted to the UI thread to show a progress dialog, open a redirect URL
 * carrying the credentials, report success or offer a retry. Each outcome is reported to the
 * EmergencyLocationListener, and at most one Call911 session is held at a time;
 * releaseEmergencyCall ends it.
 */
package com.belrito.android.common.connection;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.calls.prefs.CallPreferences;
import app.calls.prefs.EmergencyPreferences;
import app.logging.Logger2;
import client.android.common.support.ToastUtil;
import app.util.NumberUtils;

import com.belrito.android.common.activity.ActionDialog;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.call911.Call911;
import com.belrito.call911.Call911Configuration;
import com.belrito.call911.ICall911EventsListener;
import com.swisscom.businesstelephony.android.R;

public class Call911Manager implements ICall911EventsListener {

	private static final String TAG = Logger2.getTag(Call911Manager.class);
	
	/**
	 * Request code passed to startActivityForResult when the dialer is opened, so the calling
	 * activity can recognise the result in onActivityResult.
	 */
	public static final int EMERGENCY_DIAL_REQUEST = 10112;

	private Activity activity;

	private EmergencyLocationListener emergencyListener;
	private Call911 emergencyCall;
	private String username;
	private String password;

	/**
	 * Built lazily on the first waiting callback and reused afterwards; the success and failure
	 * callbacks dismiss it if it is showing.
	 */
	private ActionDialog emergencyLocationProgressDialog;

	/**
	 * Static, so it is shared by every instance in the process. prepopulateNativeDialer sets it
	 * only in CS-first mode, and checkEmergencyCalling clears it whenever it does not prompt.
	 */
	private static String lastEmergencyNumber = null;

	public Call911Manager(Activity activity,
			EmergencyLocationListener emergencyListener, String username,
			String password) {
		this.activity = activity;
		this.emergencyListener = emergencyListener;
		this.username = username;
		this.password = password;
	}

	private static String appendUsernameAndPasswordToURL(String url,
			String user, String password) {
		return String.format("%s&user=%s&pass=%s", url, Uri.encode(user),
				Uri.encode(password));
	}

	/**
	 * The alert activity opens only when a number is remembered and SIP is connected. Otherwise
	 * the number is forgotten, so a later check will not prompt for a stale number.
	 */
	public static void checkEmergencyCalling(Activity activity) {
		if (!TextUtils.isEmpty(getLastEmergencyNumber())
				&& CallController.getInstance().isSipConnected()) {
			Intent emergencyCallingDialogIntent = new Intent(activity,
					DialogActivity.class);
			emergencyCallingDialogIntent.putExtra(
					"com.belrito.android.common.activity.EXTRA_DIALOG_TYPE",
					"WIFI_DIALOG");
			emergencyCallingDialogIntent
					.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
			activity.startActivity(emergencyCallingDialogIntent);
		} else {
			Call911Manager.setLastEmergencyNumber(null);
		}
	}

	public static String getLastEmergencyNumber() {
		return lastEmergencyNumber;
	}

	/**
	 * Compares the configured forward mode with "one-time". When it matches, handled prompts clear
	 * the one-time dialog preference, which updateEmergencyLocation reads to skip later prompts.
	 */
	private boolean isRecurringOnce() {
		String forwardMode = CallController.getInstance().getUCConfiguration()
				.getForwardMode();
		return "one-time".equals(forwardMode);
	}

	/**
	 * A null url does nothing. If no activity can handle the view intent, a toast is shown and the
	 * matching dialog is shown again (advanced when auto-connect is set, basic otherwise), so the
	 * user can retry or cancel.
	 */
	private void openInExternalBrowser(String url) {
		if (url != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				activity.startActivity(intent);
			} catch (Exception e) {
				ToastUtil
						.showToast(
								activity,
								activity.getString(R.string.could_not_find_a_suitable_application_to_open_the_url));
				if (CallController.getInstance().getUCConfiguration()
						.isAutoConnect()) {
					showAdvancedEmergencyLocationDialog();
				} else {
					showBasicEmergencyLocationDialog();
				}
			}
		}
	}

	private static String prependUsernameAndPasswordToURL(String url,
			String user, String password) {
		String http = url.substring(0, url.indexOf("//") + 2);
		return String.format("%s%s:%s@%s", http, Uri.encode(user),
				Uri.encode(password), url.replace(http, ""));
	}

	/**
	 * A null or empty destination does nothing. The controller is notified before the dialer
	 * opens, and ACTION_DIAL with a tel: URI only prefills the number without placing the call; a
	 * missing dialer app produces a toast.
	 */
	public static void prepopulateNativeDialer(Activity activity, String destination) {
		if (!TextUtils.isEmpty(destination)) {
			CallController callController = CallController.getInstance();
			if (callController.getUCConfiguration().isCsFirst()) {
				setLastEmergencyNumber(destination);
			}
			callController.notifyEmergencyNumberDial(destination);
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + destination));
			try {
		        activity.startActivityForResult(intent, EMERGENCY_DIAL_REQUEST);
			} catch(ActivityNotFoundException e) {
				ToastUtil.showToast(activity, activity.getString(R.string.no_dialer_found));
			}
		}
	}

	/**
	 * Replaces the stored listener, then builds the session config from preferences: the outbound
	 * proxy address becomes the user agent and the gateway becomes the session request URL.
	 */
	private void sendEmergencyLocationConfig(final String username,
			final String password, EmergencyLocationListener emergencyListener) {
		this.emergencyListener = emergencyListener;
		
		final CallPreferences ucConfig = CallController.getInstance().getUCConfiguration();
		Call911Configuration config = new Call911Configuration();
		config.setIgnoreSslErrors(false);
		config.setUserAgent(ucConfig.getOutboundProxyAddress());
		config.setUsername(username);
		config.setPassword(password);
		config.setSessionRequestURL(ucConfig.getGateway());
		config.setExpirationTimeout(ucConfig.getTimeout());

		try {
			// Any earlier session is released before the new one is created, so only one Call911
			// is held and registered with this listener.
			releaseEmergencyCall();
			emergencyCall = new Call911(config);
			emergencyCall.addEventsListener(this);
			// A false return and any exception both go through onVerificationFailed with code 0,
			// which ends in the retry dialog.
			if (!emergencyCall.startVerifyLocation()) {
				onVerificationFailed(0);
			}
		} catch (Exception e) {
			Logger2.error(TAG, "Call911 failed", e);
			onVerificationFailed(0);
		}
	}

	public static void setLastEmergencyNumber(String number) {
		lastEmergencyNumber = number;
	}

	/**
	 * True only when conferencing is enabled and dial-out is set.
	 */
	public static boolean shouldShowEmergencyLocationUpdateAtWill() {
		CallPreferences ucConfiguration = CallController.getInstance()
				.getUCConfiguration();
		return (ucConfiguration.isConferenceEnabled() && ucConfiguration
				.isDialOut());
	}

	/**
	 * OK starts a new verification session with the stored credentials, and Cancel reports
	 * cancellation. The dialog cannot be dismissed with back, so the user must choose one.
	 */
	private void showAdvancedEmergencyLocationDialog() {
		ActionDialog.Builder emergencyLocationRecurringOn = new ActionDialog.Builder(
				activity);
		emergencyLocationRecurringOn.setMessage(R.string.auto_emergency_location_update_on);
		emergencyLocationRecurringOn.setPositiveButton(R.string.ok, new OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	                sendEmergencyLocationConfig(username, password,
	                        emergencyListener);
	                dialog.dismiss();
	        }
		});
		emergencyLocationRecurringOn.setNegativeButton(R.string.cancel, new OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
				emergencyListener.onLocationUpdateCancelled();
				dialog.dismiss();
	        }
		});
		emergencyLocationRecurringOn.setCancelable(false);
		emergencyLocationRecurringOn.setMultiLine(true);
		Dialog emergencyLocationDialog = emergencyLocationRecurringOn.create();
		// Showing a dialog on a finishing activity can fail, so the dialog is simply not shown in
		// that case.
		if(!this.activity.isFinishing())
			emergencyLocationDialog.show();
	}

	/**
	 * Offers three choices. OK accepts and opens the gateway URL. "Do not ask again" clears the
	 * one-time flag (in one-time mode) and reports skipped. Cancel reports cancelled.
	 */
	private void showBasicEmergencyLocationDialog() {
		ActionDialog.Builder emergencyLocationRecurringOn = new ActionDialog.Builder(
				activity);
		emergencyLocationRecurringOn.setMessage(R.string.auto_emergency_location_update_on);
		emergencyLocationRecurringOn.setNeutralButton(R.string.ok, new OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
				updateBasicEmergencyLocation();
				dialog.dismiss();
	        }
		});
		emergencyLocationRecurringOn.setPositiveButton(R.string.auto_location_update_do_not_ask_again, new OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
				if (isRecurringOnce()) {
					EmergencyPreferences.setOneTimeEmergencyLocationDialog(false);
				}
				emergencyListener.onLocationUpdateSkipped();
				dialog.dismiss();
	        }
		});
		emergencyLocationRecurringOn.setNegativeButton(R.string.cancel, new OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
				emergencyListener.onLocationUpdateCancelled();
				dialog.dismiss();
	        }
		});
		emergencyLocationRecurringOn.setCancelable(false);
		emergencyLocationRecurringOn.setMultiLine(true);
		Dialog emergencyLocationDialog = emergencyLocationRecurringOn.create();
		if(!this.activity.isFinishing())
			emergencyLocationDialog.show();
	}

	/**
	 * Built only once. The cancel button and a back-key cancel do the same thing: they stop
	 * verification, release the session and return to the advanced dialog.
	 */
	private void showEmergencyLocationStatusWaitingDialog() {
		if (emergencyLocationProgressDialog == null) {
			ActionDialog.Builder emergencyLocationStatusWaitingDialogBuilder = new ActionDialog.Builder(
					activity);
			emergencyLocationStatusWaitingDialogBuilder
					.setTitle(null);
			LinearLayout ll = new LinearLayout(activity);
			ll.setOrientation(LinearLayout.VERTICAL);

			TextView tv = new TextView(activity);
			tv.setText(R.string.set_status_in_progress);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					activity.getResources().getDimension(R.dimen.textSize));
			// setPadding takes raw pixels, so this is 100 px above and below the text regardless
			// of screen density.
			tv.setPadding(0, 100, 0, 100);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			ll.addView(tv);

			ProgressBar pb = new ProgressBar(activity);
			pb.setIndeterminate(true);
			ll.addView(pb);

			emergencyLocationStatusWaitingDialogBuilder.setCustomView(ll);
			emergencyLocationStatusWaitingDialogBuilder.setNegativeButton(R.string.cancel, new OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
					stopVerifyLocation();
					releaseEmergencyCall();
					showAdvancedEmergencyLocationDialog();
					dialog.dismiss();
		        }
			});
			emergencyLocationStatusWaitingDialogBuilder.setOnCancelListener(new OnCancelListener() {
		        @Override
		        public void onCancel(DialogInterface dialog) {
					stopVerifyLocation();
					releaseEmergencyCall();
					showAdvancedEmergencyLocationDialog();
					dialog.dismiss();
		        }
			});
			emergencyLocationProgressDialog = emergencyLocationStatusWaitingDialogBuilder
					.create();
		}

		// The isShowing check lets repeated waiting callbacks reuse the visible dialog instead of
		// calling show again.
		if ((!this.activity.isFinishing())
				&& (!emergencyLocationProgressDialog.isShowing())) {
			emergencyLocationProgressDialog.show();
		}
	}

	/**
	 * Retry runs sendEmergencyLocationConfig again with the same credentials and listener, which
	 * also discards the previous session.
	 */
	private void showEmergencyLocationUpdateRetryDialog() {
		ActionDialog.Builder retryDialogBuilder = new ActionDialog.Builder(
				activity);
		retryDialogBuilder.setMessage(R.string.emergency_location_update_failed);
		retryDialogBuilder.setPositiveButton(R.string.retry, new OnClickListener(){
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	                sendEmergencyLocationConfig(username, password,
	                        emergencyListener);
	                dialog.dismiss();
	        }
		});
		retryDialogBuilder.setNegativeButton(R.string.cancel, new OnClickListener(){
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
				emergencyListener.onLocationUpdateCancelled();
				dialog.dismiss();
	        }
		});
		retryDialogBuilder.setCancelable(false);
		Dialog retryDialog = retryDialogBuilder.create();
		if(!this.activity.isFinishing())
			retryDialog.show();
	}

	/**
	 * Null-safe, and leaves the session object in place; the callers then call
	 * releaseEmergencyCall.
	 */
	private void stopVerifyLocation() {
		if (this.emergencyCall != null) {
			this.emergencyCall.stopVerifyLocation(0);
		}
	}

	/**
	 * The listener is told the update was accepted before the browser opens. If the browser cannot
	 * open, openInExternalBrowser shows the dialog again.
	 */
	private void updateBasicEmergencyLocation() {
		if (isRecurringOnce()) {
			EmergencyPreferences.setOneTimeEmergencyLocationDialog(false);
		}
		emergencyListener.onLocationUpdateAccepted();
		openInExternalBrowser(CallController.getInstance()
				.getUCConfiguration().getGateway());
	}

	/**
	 * Opens the gateway URL by default. When auto-connect is set, it opens the stored redirect URL
	 * with the credentials added: in userinfo when silent mode is on, as query parameters
	 * otherwise. Any exception, such as a null redirect URL or no browser, ends in a toast.
	 */
	public static void updateEmeregencyLocationOnDemand(Activity activity, String username, String password) {
		try {
			String url = CallController.getInstance().getUCConfiguration().getGateway();
			if (CallController.getInstance().getUCConfiguration().isAutoConnect()) {
				if (CallController.getInstance().getUCConfiguration().isSilentMode()) {
					url = prependUsernameAndPasswordToURL(
							EmergencyPreferences.getEmergencyRedirectUrl(),
							username, password);
				} else {
					url = appendUsernameAndPasswordToURL(
							EmergencyPreferences.getEmergencyRedirectUrl(),
							username, password);
				}
			}
			if (url != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(intent);
			}
		} catch (Exception e) {
			ToastUtil
					.showToast(
							activity,
							activity.getString(R.string.could_not_find_a_suitable_application_to_open_the_url));
		}
	}

	/**
	 * The raw URL is saved first so updateEmeregencyLocationOnDemand can reopen it later. The
	 * credentials are added and the browser is launched on the UI thread.
	 */
	@Override
	public void onRedirectUrl(final String url) {
		Logger2.debug(TAG, "onRedirectUrl");
		EmergencyPreferences.setEmergencyRedirectUrl(url);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String url2 = url;
				if (CallController.getInstance().getUCConfiguration().isSilentMode()) {
					url2 = prependUsernameAndPasswordToURL(url2, username, password);
				} else {
					url2 = appendUsernameAndPasswordToURL(url2, username, password);
				}
				openInExternalBrowser(url2);
			}
		});
	}

	@Override
	public void onVerificationFailed(int responseCode) {
		Logger2.debug(TAG, "onVerificationFailed");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity != null && !activity.isFinishing()) {
					if (emergencyLocationProgressDialog != null
							&& emergencyLocationProgressDialog.isShowing()) {
						emergencyLocationProgressDialog.dismiss();
					}
				}
				// The retry dialog is shown even when the progress dialog was not dismissed;
				// showEmergencyLocationUpdateRetryDialog itself checks whether the activity is
				// finishing.
				showEmergencyLocationUpdateRetryDialog();
			}
		});
	}

	@Override
	public void onVerificationSuccessful() {
		Logger2.debug(TAG, "onVerificationSuccessful");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity != null && !activity.isFinishing()) {
					if (emergencyLocationProgressDialog != null
							&& emergencyLocationProgressDialog.isShowing()) {
						emergencyLocationProgressDialog.dismiss();
					}
				}
				if (isRecurringOnce()) {
					EmergencyPreferences.setOneTimeEmergencyLocationDialog(false);
				}
				emergencyListener.onVerificationSuccessful();
			}
		});
	}

	@Override
	public void onWaitingForStatus() {
		Logger2.debug(TAG, "onWaitingForStatus");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showEmergencyLocationStatusWaitingDialog();
			}
		});
	}

	/**
	 * Safe to call repeatedly: the field is nulled after release, so later calls do nothing.
	 */
	public void releaseEmergencyCall() {
		if (this.emergencyCall != null) {
			this.emergencyCall.release();
			this.emergencyCall = null;
		}
	}

	/**
	 * The order of checks: silent ringing off means skipped. One-time mode with the prompt already
	 * handled means skipped. A blank gateway means skipped in basic mode, or a toast plus
	 * cancelled in advanced mode. Otherwise the basic or advanced dialog is shown.
	 */
	public void updateEmergencyLocation() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!CallController.getInstance().getUCConfiguration().isSilentRinging()) {
					emergencyListener.onLocationUpdateSkipped();
				} else {
					if (isRecurringOnce()
							&& !EmergencyPreferences
									.isOneTimeEmergencyLocationDialog()) {
						emergencyListener.onLocationUpdateSkipped();
					} else {
						String url = CallController.getInstance()
								.getUCConfiguration().getGateway();
						// Basic mode means auto-connect is off.
						boolean isBasic = CallController.getInstance()
								.getUCConfiguration().isAutoConnect() ? false : true;
						if (!NumberUtils.isBlank(url)) {
							if (isBasic) {
								showBasicEmergencyLocationDialog();
							} else {
								showAdvancedEmergencyLocationDialog();
							}
						} else {
							if (isBasic) {
								emergencyListener.onLocationUpdateSkipped();
							} else {
								Toast.makeText(
										activity,
										activity.getString(R.string.e911_provisioning_url_is_not_configured),
										Toast.LENGTH_LONG).show();
								emergencyListener.onLocationUpdateCancelled();
							}
						}
					}
				}
			}
		});
	}
}
