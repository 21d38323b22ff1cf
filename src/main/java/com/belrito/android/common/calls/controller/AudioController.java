package com.belrito.android.common.calls.controller;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import app.bluetooth.headset.BluetoothIntentReceiver;
import app.bluetooth.headset.BluetoothHeadsetManager;
import app.bluetooth.headset.BluetoothListener;
import app.util.CallUtils;

import com.belrito.core.Logger;

import com.belrito.android.common.sip.SipCallManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * <p>
 * The class provides methods for manipulating audio: switch among speaker, handset and
 * bluetooth devices, and handles audio focus and headset plug events during a call.
 * </p>
 * <p>
 * It is recommended to call prepareForCall() method before talk, and call release() when
 * talk is finished. In case there are two listeners for speakerphone state, use the methods
 * prepareForCall(SpeakerphoneListener, BluetoothListener) and release(SpeakerphoneListener, BluetoothListener)
 * </p>
 * 
 * <p>
 * In order to switch between speaker, handset and bluetooth device you can use methods
 * audioThroughSpeaker(), audioThroughHandset() and audioThroughBluetooth()
 * </p>
 */
class AudioController implements IAudioController {

	private static final String TAG = Logger.tagFor(AudioController.class);

	private AudioManager audioManager;
	private BluetoothHeadsetManager bluetoothManager;

	private BluetoothIntentReceiver bluetoothReceiver;
	private ComponentName remoteControlResponder;
	private Set<SpeakerphoneListener> speakerphoneListenerSet;
	private WiredHeadsetBroadcastReceiver receiver;
	private Context context;
	private SipCallManager sipCallManager;

	/**
	 * Only logs. Focus loss or gain never changes routing.
	 */
	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			Logger.debug(TAG, "[audioFocus] onAudioFocusChange: " + focusChange);

		}
	};

	/**
	 * Constructor
	 * 
	 * @param context - application context
	 * @param sipCallManager - manager whose active calls keep audio from being released
	 * @param audioManager - android audio manager
	 * @param speakerphoneListener - listener that receives audio state update events
	 */
	public AudioController(Context context, SipCallManager sipCallManager,
			AudioManager audioManager, SpeakerphoneListener speakerphoneListener) {
		// A copy-on-write set lets listeners be added or removed while the route threads and
		// receivers iterate it. Adding the same listener twice has no effect.
		this.speakerphoneListenerSet = new CopyOnWriteArraySet<SpeakerphoneListener>();
		this.context = context;
		this.sipCallManager = sipCallManager;
		this.audioManager = audioManager;
		speakerphoneListenerSet.add(speakerphoneListener);
	}

	/**
	 * Abandons audio focus when call is finished
	 */
	private void abandonAudioFocus() {

		if (audioManager != null) {
			int result;
			// Must mirror requestAudioFocus: same API branch, same transient gain and same
			// attributes.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				AudioAttributes mPlaybackAttributes = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
						.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
						.build();

				AudioFocusRequest focusRequest =
						new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
								.setAudioAttributes(mPlaybackAttributes)
								.build();
				result = audioManager.abandonAudioFocusRequest(focusRequest);
			} else {
				result = audioManager.abandonAudioFocus(audioFocusListener);
			}
			Logger.debug(TAG, "[audioFocus] abandonAudioFocus result from request: " + result);
		}
	}

	/**
	 * Register earphones plug and unplug event
	 */
	private void registerHeadsetPlugReceiver() {

		// Paired with unregisterHeadsetPlugReceiver in release(). The field always holds the most
		// recently registered receiver.
		unregisterHeadsetPlugReceiver();
		receiver = new WiredHeadsetBroadcastReceiver();
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		context.registerReceiver(receiver, iFilter);
	}

	/**
	 * Requests transient audio focus for the call
	 */
	private void requestAudioFocus() {

		int result;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AudioAttributes mPlaybackAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.build();

			AudioFocusRequest focusRequest =
					new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
							.setAudioAttributes(mPlaybackAttributes)
							.build();
			result = audioManager.requestAudioFocus(focusRequest);
		} else {
			// Before O, focus is tied to audioFocusListener; abandonAudioFocus passes the same
			// instance.
			result = audioManager.requestAudioFocus(audioFocusListener,
					AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
		Logger.debug(TAG, "[audioFocus] requestAudioFocus result from request: " + result);
	}

	/**
	 * Switches the speakerphone off when the talk is over.
	 */
	private void resetAudioManager() {
		if (audioManager != null) {
			switchSpeakerphone(false);
		}
	}

	/**
	 * Release bluetooth manager and unregister media button and bluetooth intent receivers
	 */
	private void resetBluetooth() {
		if (bluetoothManager == null) {
			return;
		}

		// The field is cleared first, so isAudioThroughBluetooth and the route threads treat
		// bluetooth as gone from here on.
		bluetoothManager.releaseManager();
		bluetoothManager = null;

		try {
			Logger.debug(TAG, "[bluetoothDevice] resetBluetooth audio manager mode: " + audioManager.getMode());
			// MODE_NORMAL is restored only when bluetooth had been set up; without a manager this
			// method returns earlier.
			audioManager.setMode(AudioManager.MODE_NORMAL);
			Logger.debug(TAG, "[bluetoothDevice] resetBluetooth audio changed manager mode: " + audioManager.getMode());
			audioManager.unregisterMediaButtonEventReceiver(remoteControlResponder);
		} catch (Exception e) {
			Logger.error(TAG, "BT", e);
		}

		// A separate try block makes sure the receiver is still unregistered when the mode reset
		// above throws.
		try {
			context.unregisterReceiver(bluetoothReceiver);
		} catch (Exception e) {
			Logger.error(TAG, "BT", e);
		}
	}

	/**
	 * Sets listener which receives bluetooth state update events
	 * 
	 * @param bluetoothListener - listener which receives bluetooth state update events
	 */
	private void setBluetoothListener(BluetoothListener bluetoothListener) {
		if (bluetoothManager != null) {
			bluetoothManager.addListener(bluetoothListener);
		}
	}

	/**
	 * Audio goes out through speakers, or handset
	 * 
	 * @param isOn - if is true - go through speakers, otherwise through handset
	 */
	private void setSpeakerOn(boolean isOn) {
		audioManager.setSpeakerphoneOn(isOn);
	}

	/**
	 * Unregisters receiver which listens earphones plug/unplug event
	 */
	private void unregisterHeadsetPlugReceiver() {
		if (receiver != null) {
			try {
				// Unregistering a receiver that is not registered throws IllegalArgumentException.
				// Swallowing it makes a repeated release harmless.
				context.unregisterReceiver(receiver);
			} catch (Exception e) {
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.belrito.android.common.calls.controller.IAudioController#audioThroughBluetooth()
	 */
	@Override
	public void audioThroughBluetooth() {
		Logger.debug(TAG, "[bluetoothDevice] audioThroughBluetooth ");
		// Routing runs on a new thread because it waits for the headset service connection.
		new RouteAudioToBTThread().start();
	}

	/*
	 * (non-Javadoc)
	 * @see com.belrito.android.common.calls.controller.IAudioController#audioThroughHandset()
	 */
	@Override
	public void audioThroughHandset() {
		Logger.debug(TAG, "[bluetoothDevice] audioThroughHandset ");
		new RouteAudioToDeviceThread(false).start();
	}

	/*
	 * (non-Javadoc)
	 * @see com.belrito.android.common.calls.controller.IAudioController#audioThroughSpeaker()
	 */
	@Override
	public void audioThroughSpeaker() {
		Logger.debug(TAG, "[bluetoothDevice] audioThroughSpeaker ");
		new RouteAudioToDeviceThread(true).start();
	}

	/*
	 * (non-Javadoc)
	 * @see com.belrito.android.common.calls.controller.IAudioController#getSpeakerOn()
	 */
	@Override
	public boolean getSpeakerOn() {
		return audioManager.isSpeakerphoneOn();
	}

	public void initBluetooth() {
		CallController controller = CallController.getInstance();
		// Set up at most once, and only on hardware with bluetooth. Later calls keep the existing
		// manager and receivers.
		if (bluetoothManager == null && controller.hasBluetoothHardware()) {
			bluetoothManager = new BluetoothHeadsetManager(context, audioManager);
			bluetoothReceiver = new BluetoothIntentReceiver(
					bluetoothManager);
			IntentFilter bluetoothIntentFilter = BluetoothIntentReceiver.createIntentFilter();
			context.registerReceiver(bluetoothReceiver, bluetoothIntentFilter);
			// Media button events go to BluetoothIntentReceiver in this app's package.
			remoteControlResponder = new ComponentName(controller.getContext()
					.getPackageName(), BluetoothIntentReceiver.class.getName());

			audioManager.registerMediaButtonEventReceiver(remoteControlResponder);
		}
	}

	/* (non-Javadoc)
	 * @see com.belrito.android.common.calls.controller.IAudioController#isAudioThroughBluetooth()
	 */
	@Override
	public boolean isAudioThroughBluetooth() {
		return ((bluetoothManager != null) && (bluetoothManager.isAudioThroughBluetooth()));
	}

	/* (non-Javadoc)
	 * @see com.belrito.android.common.calls.controller.IAudioController#isBluetoothDeviceAvailable()
	 */
	@Override
	public boolean isBluetoothDeviceAvailable() {
		return ((bluetoothManager != null) && (bluetoothManager.isBluetoothDeviceAvailable()));
	}

	/**
	 * Some devices with given models have no handset
	 * 
	 * @return true if the device has no usable handset
	 */
	public boolean isHandsetDisabledModel() {
		// Any model listed here is always routed to the speaker instead of the handset.
		return Build.MODEL.equals("Lenovo TB3-X70L")
				|| CallUtils.hasArcDeviceManagement(context);
	}

	public boolean isWaitingForAudioRouteChange() {
		if (bluetoothManager != null) {
			return bluetoothManager.isWaitingForAudioRouteChange();
		}
		return false;
	}

	public void notifyBluetoothRingtoneStarted() {
		if (bluetoothManager != null) {
			bluetoothManager.notifyBluetoothRingtoneStarted();
		}
	}

	public void notifyBluetoothRingtoneStopped() {
		if (bluetoothManager != null) {
			bluetoothManager.notifyBluetoothRingtoneStopped();
		}
	}

	public void onMobileCallEnded() {
		// Re-applies the current speaker state, mainly so listeners are told of it again.
		switchSpeakerphone(audioManager.isSpeakerphoneOn());
		if (bluetoothManager != null) {
			new Thread() {
				public void run() {
					try {
						// Waits one second before telling bluetooth the mobile call ended. The
						// field is checked again because release() may clear it during the wait.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					BluetoothHeadsetManager manager = bluetoothManager;
					if (manager != null) {
						manager.mobileCallEnded();
					}
				}
			}.start();
		}
	}

	/**
	 * Call this method to tells that now we enter talk stage. It initiates bluetooth, requests
	 * audio focus and registers the headset plug receiver
	 * 
	 * @param bluetoothListener - listener which reacts to bluetooth events
	 */
	public void prepareForCall(BluetoothListener bluetoothListener) {
		// Bluetooth must be initialised first; setBluetoothListener does nothing while the manager
		// is null.
		initBluetooth();

		setBluetoothListener(bluetoothListener);
		requestAudioFocus();
		registerHeadsetPlugReceiver();
	}

	/**
	 * Releases audio resources unless calls are still present
	 */
	public void release() {
		// Does nothing while any SIP call exists, so it must be called again after the last call
		// ends.
		if (sipCallManager.hasCalls()) {
			return;
		}
		resetBluetooth();
		abandonAudioFocus();
		resetAudioManager();
		unregisterHeadsetPlugReceiver();
	}

	public void switchSpeakerphone(boolean useSpeaker) {
		// The audio manager is touched only on a real change, but listeners are always notified,
		// even when the state is unchanged.
		if (useSpeaker != getSpeakerOn()) {
			Logger.debug(TAG, "[bluetoothDevice] switchSpeakerphone " + useSpeaker);
			setSpeakerOn(useSpeaker);
		}
		for (SpeakerphoneListener listener : speakerphoneListenerSet) {
			listener.onSpeakerPhoneSwitched(useSpeaker);
		}
	}

	public void tuneAudioForVideoCall() {
		if (bluetoothManager != null) {
			bluetoothManager.waitForServiceConnection();
		}

		// Applies only when bluetooth is not carrying audio and not about to. Then a wired headset
		// gets the handset route and everything else gets the speaker.
		if (!isBluetoothDeviceAvailable() ||
				(!isWaitingForAudioRouteChange() && !isAudioThroughBluetooth())) {
			Logger.debug(TAG, "[bluetoothDevice] tuneAudioForVideoCall in if");
			if (audioManager.isWiredHeadsetOn()) {
				audioThroughHandset();
			} else {
				audioThroughSpeaker();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.belrito.android.common.calls.controller.IAudioController#prepareForCall(IAudioController.SpeakerphoneListener, BluetoothListener)
	 */
	@Override
	public void prepareForCall(SpeakerphoneListener speakerphoneListener,
			BluetoothListener bluetoothListener) {
		speakerphoneListenerSet.add(speakerphoneListener);
		prepareForCall(bluetoothListener);
	}

	/* (non-Javadoc)
	 * @see com.belrito.android.common.calls.controller.IAudioController#release(IAudioController.SpeakerphoneListener, BluetoothListener)
	 */
	@Override
	public void release(SpeakerphoneListener speakerphoneListener,
			BluetoothListener bluetoothListener) {
		speakerphoneListenerSet.remove(speakerphoneListener);
		// The listeners are removed even if release() returns early because calls remain.
		if (bluetoothManager != null) {
			bluetoothManager.removeListener(bluetoothListener);
		}
		release();
	}

	private class RouteAudioToBTThread extends Thread {
		/*
		 * (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// Each use re-reads the field into a local, since release() can clear it from another thread.
			BluetoothHeadsetManager manager = bluetoothManager;
			if (manager != null) {
				manager
						.mobileCallStarted();
			}

			manager = bluetoothManager;
			if (manager != null) {
				manager.waitForServiceConnection();
			}
			// A bluetooth route always turns the speaker off.
			switchSpeakerphone(false);
		}
	}

	private class RouteAudioToDeviceThread extends Thread {
		private boolean switchSpeakerOn;

		public RouteAudioToDeviceThread(boolean useSpeaker) {
			// Decided on the caller's thread. On handset-less models a handset request becomes a
			// speaker request.
			switchSpeakerOn = useSpeaker || isHandsetDisabledModel();
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			BluetoothHeadsetManager manager = bluetoothManager;
			if (manager != null) {
				manager.mobileCallFinished();
			}
			manager = bluetoothManager;
			if (manager != null) {
				manager.waitForServiceConnection();
			}
			switchSpeakerphone(switchSpeakerOn);
		}
	}

	/**
	 * Handles intent ACTION_HEADSET_PLUG, calls SpeakerphoneListener.onHeadSetStateChange(boolean isPlugged)
	 */
	public class WiredHeadsetBroadcastReceiver extends BroadcastReceiver {

		/*
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug(TAG, "[bluetoothDevice] wiredheadset broadcast");
			String action = intent.getAction();
			if (Intent.ACTION_HEADSET_PLUG.equals(action)) {

				int state = intent.getExtras().getInt("state");
				// Any other state, including a missing extra read as 0, counts as unplugged.
				if (state == 1 || state == 2) {
					Logger.info(TAG,
							"[WiredHeadsetBroadcastReceiver] ACTION_HEADSET_PLUG no speaker, headset is plug");
					for (SpeakerphoneListener listener : speakerphoneListenerSet) {
						listener.onHeadSetStateChange(true);
					}
				} else {
					Logger.info(TAG,
							"[WiredHeadsetBroadcastReceiver] ACTION_HEADSET_PLUG speaker, headset is unplug");
					for (SpeakerphoneListener listener : speakerphoneListenerSet) {
						listener.onHeadSetStateChange(false);
					}
				}
			}
		}
	}
}
