/*
 * Switches call audio between handset, speaker and Bluetooth and drives the proximity wake lock
 * during voicemail playback. Bluetooth headset handling is set up only when the device has a
 * Bluetooth adapter, so every Bluetooth step checks for a null controller. Handset and speaker
 * routes run on a SpeakerSwitchThread, which first ends Bluetooth call audio and waits for its
 * service, and only the most recently created switch applies its setting. Proximity decisions
 * combine the current route, the player state and a one-second ProximityTimer.
 */
package app.audio;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import app.bluetooth.headset.BluetoothHeadsetManager;
import app.bluetooth.headset.BluetoothIntentReceiver;
import app.bluetooth.headset.BluetoothListener;
import app.logging.Logger2;
import app.wakelock.WakeLockManager;

import com.belrito.android.common.calls.controller.CallController;
import com.swisscom.businesstelephony.android.R;

public class AudioRouter {
	
	protected static final String TAG = "b0";
	private Context context;
	private boolean proximityEnabled;
	private ProximityTimer proximityTimer = null;
	private BluetoothHeadsetManager bluetoothController;
	private BluetoothIntentReceiver receiver;
	private AudioManager audioManager;
	private ComponentName mediaButtonReceiver;
	private WakeLockManager proximityWakeLock;
	private SpeakerPhoneListener speakerListener;
	/**
	 * Set by each SpeakerSwitchThread constructor; read under the AudioRouter lock to drop
	 * switches that were superseded.
	 */
	private volatile SpeakerSwitchThread latestSwitch;
	
	AudioRouter(Context context, AudioManager audioManager, SpeakerPhoneListener speakerListener) {
		AudioManager.OnAudioFocusChangeListener focusChangeListener = (i) -> Logger2.debug(TAG, "[VM] onAudioFocusChange: " + i);
		this.context = context;
		this.audioManager = audioManager;
		this.speakerListener = speakerListener;
		initBluetooth();
		proximityWakeLock = new WakeLockManager(context);
	}
	
	private void cancelProximityTimer() {
		if (proximityTimer != null) {
			proximityTimer.cancel();
			proximityTimer = null;
		}
	}
	
	private boolean isSpeakerphoneOn() {
		return audioManager.isSpeakerphoneOn();
	}
	
	private void initBluetooth() {
		Logger2.debug(TAG, "[VM]  Init bluetooth");
		// Registers the intent receiver and the media-button receiver together; resetBluetooth
		// undoes both and nulls the controller, and nothing here recreates it.
		if (bluetoothController == null && BluetoothAdapter.getDefaultAdapter() != null) {
			bluetoothController = new BluetoothHeadsetManager(context, audioManager);
			receiver = new BluetoothIntentReceiver(bluetoothController);
			IntentFilter intentFilter = BluetoothIntentReceiver.createIntentFilter();
			context.registerReceiver(receiver, intentFilter);
			mediaButtonReceiver = new ComponentName(context.getPackageName(), BluetoothIntentReceiver.class.getName());
			audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
		}
	}
	
	private void setSpeakerphoneOn(boolean isSwitched) {
		audioManager.setSpeakerphoneOn(isSwitched);
	}
	
	void addDevice(BluetoothListener device) {
		if (bluetoothController != null) {
			bluetoothController.addListener(device);
		}
	}

	void audioThroughBluetooth() {
		Logger2.debug(TAG, "[VM] audioThroughBluetooth ");
		// Applied synchronously and without replacing latestSwitch, so a SpeakerSwitchThread still
		// waiting may apply its own setting afterwards.
		switchSpeakerphone(false);
		if (bluetoothController != null) {
			bluetoothController.mobileCallStarted();
		}
	}
	
	void audioThroughHandset() {
		 Logger2.debug(TAG, "[VM] audioThroughHandset ");
		 SpeakerSwitchThread speakerSwitchThread = new SpeakerSwitchThread(false);
		 speakerSwitchThread.start();
	}
	
	void audioThroughSpeaker() {
		Logger2.debug(TAG, "[VM] audioThroughSpeaker ");
    	SpeakerSwitchThread speakerSwitchThread = new SpeakerSwitchThread(true);
    	speakerSwitchThread.start();
	}
	
	void handleProximity() {
		Logger2.debug(TAG, "[VM] handleProximity");
		boolean sensorActive = true;
		// With the screen off nothing changes, not even a pending timer.
		if (CallController.getInstance() != null && CallController.getInstance().isScreenOff()) {
			Logger2.debug(TAG, "[VM] screen is off");
			return;
		}

		cancelProximityTimer();

		// The sensor is wanted only on the plain handset: speakerphone off, no Bluetooth audio, no
		// wired headset and no Bluetooth device available.
		boolean isHandsetActive = !isSpeakerphoneOn() && !isBluetoothConnected() && !audioManager.isWiredHeadsetOn();
		if (isHandsetActive) {
			sensorActive = !this.isBluetoothAudioActive();
		} else {
			sensorActive = false;
		}

		// The wake lock is held only while the player is playing, proximity is enabled, the device
		// is not a tablet and the handset is active; every other case releases it.
		if (AudioPlayer.getInstance() != null && AudioPlayer.getInstance().isPlaying() && proximityEnabled && !context.getResources().getBoolean(R.bool.isTablet) && sensorActive) {
			Logger2.debug(TAG, "[VM] acquireProximityWakeLock");
			proximityWakeLock.acquireProximityWakeLock2();
		} else {
			Logger2.debug(TAG, "[VM] releaseProximityWakeLock");
			proximityWakeLock.releaseProximityWakeLock2();
		}
	}
	
	void setProximityEnabled(boolean boo) {
		proximityEnabled = boo;
		handleProximity();
	}
	
	boolean isBluetoothConnected() {
    	return bluetoothController != null && bluetoothController.isAudioThroughBluetooth();
	}
	
	boolean isBluetoothAudioActive() {
		return bluetoothController != null && bluetoothController.isBluetoothDeviceAvailable();
	}
	
	boolean isLenovoTab() {
		return Build.MODEL.equals("Lenovo TB3-X70L");
	}
	
	/**
	 * Disables proximity at once; after one second the timer calls handleProximity, which then
	 * releases the wake lock unless setProximityEnabled(true) ran first and cancelled the timer.
	 */
	void startProximityTimer() {
		proximityEnabled = false;
		cancelProximityTimer();
		proximityTimer = new ProximityTimer();
		proximityTimer.start();
	}
	
	void removeDevice(BluetoothListener device) {
		if (bluetoothController != null) bluetoothController.removeListener(device);
	}
	
	void resetBluetooth() {
		Logger2.debug(TAG, "[VM] rest bluetooth");
		if (bluetoothController == null) {
			return;
		}
		bluetoothController.releaseManager();
		bluetoothController = null;

		// Mode reset and receiver unregistering sit in separate try blocks so a failure in one
		// still lets the other run.
		try {
			Logger2.debug(TAG, "[VM] resetBluetooth audio manager mode: " + audioManager.getMode());
			audioManager.setMode(AudioManager.MODE_NORMAL);
			Logger2.debug(TAG, "[VM] resetBluetooth audio changed manager mode: " + audioManager.getMode());
			audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
		} catch (Exception e) {
			Logger2.error(TAG, "[VM] BT", e);
		}
		
		try {
			context.unregisterReceiver(receiver);
		} catch (Exception e) {
			Logger2.error(TAG, "[VM] BT", e);
		}
	}
	
	void switchSpeakerphone(boolean enable) {
		// The AudioManager is touched only on a real change, but the listener is told every time.
		if (enable != isSpeakerphoneOn()) {
			Logger2.debug(TAG, "[VM] switchSpeakerphone " + enable);
			setSpeakerphoneOn(enable);
		}
		if (speakerListener != null) {
			speakerListener.onSpeakerPhoneSwitched(enable);
		}
	}
	
	public interface SpeakerPhoneListener {
		void onSpeakerPhoneSwitched(boolean enable);
	}
	
	private class ProximityTimer extends Thread {
		private boolean cancelled = false;
		
		public void cancel() {
			cancelled = true;
		}
		
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ignored) {
			}
			// A sleep interrupted early still falls through to this check.
			if (!cancelled) handleProximity();
		}
	}
	
	private class SpeakerSwitchThread extends Thread {
		private boolean speakerOn = false;

		SpeakerSwitchThread(boolean speakerOn) {
			super();
			// When isLenovoTab matches the device model, the speaker is chosen even for a handset
			// request.
			this.speakerOn = speakerOn || isLenovoTab();
			latestSwitch = this;
		}

		public void run() {
			BluetoothHeadsetManager controller = bluetoothController;
			if (controller != null) {
				controller.mobileCallFinished();
				controller.waitForServiceConnection();
			}
			synchronized (AudioRouter.this) {
				// An older switch finishing after a newer one was created does nothing, so the
				// last request wins.
				if (latestSwitch == this) {
					switchSpeakerphone(speakerOn);
				}
			}
		}
	}	
}
