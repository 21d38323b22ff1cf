/*
 * Tracks whether a Bluetooth headset is connected and moves call audio onto it over SCO and back
 * off it, passing headset, button and audio events on to registered listeners. It implements the
 * same BluetoothListener interface that it dispatches to, so each event it receives is handled
 * first and then fanned out. Two single-permit semaphores order the work. serviceSemaphore is held
 * while a headset profile lookup is pending and around each route change. routeSemaphore is held
 * from the start of an SCO connect or disconnect until onAudioStateChanged sees a final state or
 * the ControlThread gives up after 15 s.
 */
package app.bluetooth.headset;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import app.logging.Logger2;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Semaphore;

public final class BluetoothHeadsetManager implements BluetoothListener {
	
	private static final String TAG = Logger2.tagFor(BluetoothHeadsetManager.class);

	/**
	 * Set by mobileCallStarted and when a connected headset is found, and cleared by
	 * mobileCallFinished; mobileCallEnded re-routes to Bluetooth only while it is true.
	 */
	private volatile boolean callActive;

	private final BluetoothAdapter bluetoothAdapter;

	private BluetoothHeadset headset;

	/**
	 * Holds AudioManager SCO_AUDIO_STATE_* values, or 4 while a disconnect started here is
	 * unconfirmed; volatile because the control, delay and intent threads all write it.
	 */
	private volatile int connectionState;
	
	private HeadsetServiceListener serviceListener;
	/**
	 * True only after onServiceConnected finds a device in STATE_CONNECTED; the connect and
	 * disconnect callbacks use it to ignore repeated events.
	 */
	private boolean headsetConnected;
	
	private AudioManager audioManager;
	
	private ControlThread controlThread;

	/**
	 * Copy-on-write, so dispatch loops can iterate while other threads add or remove listeners;
	 * releaseManager swaps in a new empty set instead of clearing this one.
	 */
	private Set<BluetoothListener> listeners;

	private Context context;
	
	/**
	 * serviceSemaphore makes route changes wait for a pending profile lookup or ringtone hold;
	 * routeSemaphore lets waitForServiceConnection wait for an SCO change to settle.
	 */
	private final Semaphore serviceSemaphore;
	private final Semaphore routeSemaphore;
	
	private void restartControlThread() {
		// Cancelling first leaves only the newest watchdog able to act; the old thread is not
		// interrupted, so it still wakes after its sleep but finds its flag set.
		cancelControlThread();
		controlThread = new ControlThread();
		controlThread.start();
	}
	
	private void cancelControlThread() {
		if (controlThread != null) {
			controlThread.cancel();
		}
	}
	
	public BluetoothHeadsetManager(Context context, AudioManager audioManager) {
		this.context = context;
		this.audioManager = audioManager;
		serviceSemaphore = new Semaphore(1);
		routeSemaphore = new Semaphore(1);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        listeners = new CopyOnWriteArraySet<>();

		// Starts the profile lookup at once; callers that need its outcome can block in
		// waitForServiceConnection.
		initHeadset();
	}

    @TargetApi(11)
	private void initHeadset() {
        if (bluetoothAdapter.isEnabled()) {
        	Logger2.debug(TAG, "[bluetoothDevice] initHeadset");
			try {
				Logger2.debug(TAG, "[bluetoothDevice-semaphore] initHeadset get serviceSemaphore");
				// The permit is returned by a proxy callback, by the 3 s timeout or by the failure
				// branch below. If acquire is interrupted the code carries on without it, and the
				// release helpers then add nothing, because they release only at zero permits.
				serviceSemaphore.acquire();
			} catch (InterruptedException e) {
				Logger2.debug(TAG, "[bluetoothDevice-semaphore] initHeadset serviceSemaphore acquire interrupted");
			}
            serviceListener = new HeadsetServiceListener();
            // A false return means no callback will arrive, so the headset is treated as gone and
            // the permit is returned here.
            if (bluetoothAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET)) {
            	if (serviceListener != null) {
	            	// Arms the 3-second fallback in case the proxy never calls back.
	            	serviceListener.checkConnectionTimeout();
            	}
            } else {
            	onBluetoothHeadsetDisconnected();
            	releaseServiceSemaphore();
            	Logger2.debug(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore - getProfileProxy error");
            }
        } else {
            onBluetoothHeadsetDisconnected();
        }
    }
	
	/**
	 * Releases only when the permit is taken, so unmatched or repeated calls cannot raise the
	 * count above one. Example: 0 permits, first call releases to 1, second call sees 1 and does
	 * nothing. The lock makes the check and the release one step across threads.
	 */
	private void releaseRouteSemaphore() {
		synchronized (routeSemaphore) {
			if (routeSemaphore.availablePermits() == 0) {
				routeSemaphore.release();
				Logger2.debug(TAG, "[bluetoothDevice-semaphore] releaseRouteSemaphore");
			}
		}
	}
	
	private void releaseServiceSemaphore() {
		synchronized (serviceSemaphore) {
			if (serviceSemaphore.availablePermits() == 0) {
				serviceSemaphore.release();
				Logger2.debug(TAG, "[bluetoothDevice-semaphore] releaseServiceSemaphore");
			}
		}
	}

    @TargetApi(11)
	private void resetHeadset() {
		Logger2.debug(TAG, "[bluetoothDevice] resetHeadset");
		if (serviceListener != null) {
			// Marking the listener connected stops a pending 3 s timeout from running the
			// disconnect path again.
			serviceListener.markConnected();
		}
		headsetConnected = false;
		bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
		headset = null;
		// Both permits are returned before routeAudioToDevice, which acquires serviceSemaphore
		// itself and would block if it were still held.
		releaseServiceSemaphore();
		releaseRouteSemaphore();
		routeAudioToDevice();
		// Written after routeAudioToDevice, so it replaces the 4 that method sets when SCO was
		// connected.
		connectionState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
        for (BluetoothListener listener : listeners) {
            listener.onBluetoothHeadsetDisconnected();
        }
	}

	private void routeToBluetoothLocked() {
		try {
			Logger2.debug(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth get serviceSemaphore");
			// Waits for any pending profile lookup or ringtone hold before starting SCO.
			serviceSemaphore.acquire();
		} catch (InterruptedException e) {
			Logger2.debug(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth serviceSemaphore acquire interrupted");
		}
		routeAudioToBluetooth();
		releaseServiceSemaphore();
		Logger2.debug(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth release serviceSemaphore");
	}
	
	private void routeAudioToBluetooth() {
		Logger2.debug(TAG, "[bluetoothDevice] routeAudioToBluetooth isBluetoothScoConnected: " + headsetConnected 
				+ " isBluetoothScoAvailableOffCall: " + (audioManager!=null && audioManager.isBluetoothScoAvailableOffCall()) 
				+ " connectionState: " + connectionState);
		// Starts SCO only when a headset is present, off-call SCO is supported and no SCO link is
		// connecting or active; otherwise nothing changes and no permit is taken.
		if (headsetConnected && audioManager != null && audioManager.isBluetoothScoAvailableOffCall() 
				&& connectionState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
			Logger2.debug(TAG, "[bluetoothDevice] routeAudioToBluetooth in if");
			try {
				Logger2.debug(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetoothSemaphoreless get routeSemaphore");
				// This permit stays taken after return and is given back by onAudioStateChanged or
				// by the ControlThread's synthetic disconnect.
				routeSemaphore.acquire();
			} catch (InterruptedException e) {
				Logger2.debug(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetoothSemaphoreless routeSemaphore acquire interrupted");
			}
			connectionState = AudioManager.SCO_AUDIO_STATE_CONNECTING;
	        if (audioManager != null) {
	        	audioManager.setBluetoothScoOn(true);
	        }

	        if (audioManager != null) {
	    		audioManager.startBluetoothSco();
	        }
	        restartControlThread();
		}
	}
	
	/**
	 * connected means a proxy callback has arrived or a reset marked it, which tells the timeout
	 * thread to do nothing.
	 */
	private final class HeadsetServiceListener implements BluetoothProfile.ServiceListener {
				
		private boolean connected;
		
		public boolean isConnected() {
			return connected;
		}

        /**
         * After 3000 ms with no callback, the headset is treated as disconnected and the
         * initHeadset permit is released, so waiters on serviceSemaphore are not blocked
         * indefinitely.
         */
        public void checkConnectionTimeout() {
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						Logger2.debug(TAG, "[bluetoothDevice] sleep interruption");
					}
					if (!isConnected()) {
						onBluetoothHeadsetDisconnected();
						releaseServiceSemaphore();
					}
				}
			}.start();
		}

		public void markConnected() {
			connected = true;
		}

        @TargetApi(11)
		@Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
			// Set first so the 3-second timeout does not also handle this lookup.
			connected = true;
            List<BluetoothDevice> devices;
            boolean hasHeadset = false;
            if (profile == BluetoothProfile.HEADSET) {
                headset = (BluetoothHeadset) proxy;
                devices = proxy.getConnectedDevices();

                // A null AudioManager, or a list in which no device reports STATE_CONNECTED,
                // counts as no headset; the first connected device found ends the search.
                if (audioManager != null && !devices.isEmpty()) {
                    BluetoothDevice bhDevice = null;
                    for (BluetoothDevice device : devices) {
                        int deviceState = proxy.getConnectionState(device);
                        Logger2.debug(TAG, "[bluetoothDevice] initHeadset: has device: " + device.getName() + " deviceConnectionState " + deviceState);
                        if (deviceState == BluetoothProfile.STATE_CONNECTED) {
                            bhDevice = device;
                            break;
                        }
                    }

                    if (bhDevice != null) {
                        hasHeadset = true;
                    }
                }
            }

            if (hasHeadset) {
                Logger2.debug(TAG, "[bluetoothDevice] initHeadset: has headset");
                headsetConnected = true;
                callActive = true;

                for (BluetoothListener listener : listeners) {
                    listener.onBluetoothHeadsetConnected();
                }

                // Waits 500 ms and then starts SCO while still holding the initHeadset permit, so
                // routeToBluetoothLocked and waitForServiceConnection do not proceed until routing
                // has been attempted.
                new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							Logger2.debug(TAG, "[bluetoothDevice] sleep interruption");
						}
						routeAudioToBluetooth();
						releaseServiceSemaphore();
						Logger2.debug(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
					}
				}.start();

            } else {
                Logger2.debug(TAG, "[bluetoothDevice] initHeadset: has no headset");
                onBluetoothHeadsetDisconnected();
                // With no headset the proxy is closed here; resetHeadset is skipped by
                // onBluetoothHeadsetDisconnected unless a headset was connected before.
                if (headset != null) {
                    bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                    headset = null;
                }
				releaseServiceSemaphore();
				Logger2.debug(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
            }
        }

        @TargetApi(11)
		@Override
        public void onServiceDisconnected(int profile) {
			// Marking connected keeps the 3 s timeout from repeating this disconnect handling.
			connected = true;
            onBluetoothHeadsetDisconnected();
            releaseServiceSemaphore();
			Logger2.debug(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
        }
	};

	/**
	 * Takes and at once returns each permit in turn, so it returns once no profile lookup is
	 * pending and no SCO change is in flight, holding neither afterwards.
	 */
	public void waitForServiceConnection() {
		try {
			Logger2.debug(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection get serviceSemaphore");
			serviceSemaphore.acquire();
		} catch (InterruptedException e) {
			Logger2.debug(TAG, "[bluetoothDevice-semaphore] waitForServiceConnection serviceSemaphore acquire interrupted");
		}
		releaseServiceSemaphore();
		Logger2.debug(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection release serviceSemaphore");
		
		try {
			Logger2.debug(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection get routeSemaphore");
			routeSemaphore.acquire();
		} catch (InterruptedException e) {
			Logger2.debug(TAG, "[bluetoothDevice-semaphore] waitForServiceConnection routeSemaphore acquire interrupted");
		}
		releaseRouteSemaphore();
		Logger2.debug(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection release routeSemaphore");
	}

	public void addListener(BluetoothListener listener) {
		listeners.add(listener);
	}
	
	public boolean isAudioThroughBluetooth() {
		Logger2.debug(TAG, "[bluetoothDevice] isAudioThroughBluetooth " + (connectionState == AudioManager.SCO_AUDIO_STATE_CONNECTED));
		// True only after the system has reported SCO connected through onAudioStateChanged.
		return connectionState == AudioManager.SCO_AUDIO_STATE_CONNECTED;
	}
	
	public boolean isBluetoothDeviceAvailable() {
		Logger2.debug(TAG, "[bluetoothDevice] isBluetoothDeviceAvailable " + headsetConnected);
		return headsetConnected;
	}
	
	/**
	 * True while a connect or disconnect started here is unconfirmed; the ControlThread uses it to
	 * decide whether to give up.
	 */
	public boolean isWaitingForAudioRouteChange() {
		// 4: disconnecting
		boolean res = connectionState == AudioManager.SCO_AUDIO_STATE_CONNECTING 
				|| connectionState == 4;
		Logger2.debug(TAG, "[bluetoothDevice] isWaitingForAudioRouteChange " + res);
		return res;
	}

	public void mobileCallEnded() {
		Logger2.debug(TAG, "[bluetoothDevice] mobileCallEnded");
        if (callActive) {
        	Logger2.debug(TAG, "[bluetoothDevice] mobileCallEnded in if");
            // Forcing DISCONNECTED lets routeAudioToBluetooth's state check pass. Example: a state
            // left at CONNECTED becomes DISCONNECTED, and SCO is started again.
            connectionState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
            routeToBluetoothLocked();
        }
	}

	@Override
	public synchronized void onAudioStateChanged(int newAudioState) {
		Logger2.debug(TAG, "[bluetoothDevice] onAudioStateChanged systemState " + newAudioState + " our connectionState " + connectionState);
        boolean state = newAudioState == AudioManager.SCO_AUDIO_STATE_CONNECTED;
        boolean disconnectedState = newAudioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED
        		|| newAudioState == -1;
        connectionState = newAudioState;
        if (state) {
			cancelControlThread();
			connectionState = AudioManager.SCO_AUDIO_STATE_CONNECTED;
            for (BluetoothListener listener : listeners) {
                listener.onAudioStateChanged(newAudioState);
            }
            releaseRouteSemaphore();
			Logger2.debug(TAG, "[bluetoothDevice-semaphore] onAudioStateChanged release routeSemaphore");
        } else if (disconnectedState) {
			cancelControlThread();
            connectionState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
            for (BluetoothListener listener : listeners) {
                listener.onAudioStateChanged(newAudioState);
            }
            releaseRouteSemaphore();
			Logger2.debug(TAG, "[bluetoothDevice-semaphore] onAudioStateChanged release routeSemaphore");
        }
        Logger2.debug(TAG, "[bluetoothDevice] onAudioStateChanged isUsingBluetoothAudioRoute: " + (connectionState == AudioManager.SCO_AUDIO_STATE_CONNECTED));
	}

	@Override
	public void onBluetoothCallButtonLongPressed() {
        for (BluetoothListener listener : listeners) {
            listener.onBluetoothCallButtonLongPressed();
        }
	}

	@Override
	public void onBluetoothCallButtonPressed() {
        for (BluetoothListener listener : listeners) {
            listener.onBluetoothCallButtonPressed();
        }
	}

	@Override
	public void onBluetoothHeadsetConnected() {
		Logger2.debug(TAG, "[bluetoothDevice] onBluetoothHeadsetConnected");
        // A repeated connect event is ignored; otherwise a new profile lookup starts.
        if (headsetConnected) {
        	Logger2.debug(TAG, "[bluetoothDevice] already connected");
            return;
        }
        initHeadset();
	}

	@Override
	public void onBluetoothHeadsetDisconnected() {
		Logger2.debug(TAG, "[bluetoothDevice] onBluetoothHeadsetDisconnected");
        // Teardown runs only when a headset had been found.
        if (!headsetConnected) {
        	Logger2.debug(TAG, "[bluetoothDevice] already disconnected");
            return;
        }
        resetHeadset();
	}

	public void mobileCallStarted() {
        callActive = true;
        // Goes through serviceSemaphore, so a call start during a pending lookup waits for it.
        routeToBluetoothLocked();
	}
	
	public void mobileCallFinished() {
        // Clearing callActive makes a later mobileCallEnded do nothing; SCO is then stopped if it
        // was connected.
        callActive = false;
        routeAudioToDevice();
	}
	
	/**
	 * Holds serviceSemaphore until notifyBluetoothRingtoneStopped, so route changes block in the
	 * meantime; this call itself blocks while a profile lookup is pending.
	 */
	public void notifyBluetoothRingtoneStarted() {
		try {
			Logger2.debug(TAG, "[bluetoothDevice-semaphore] notifyBluetoothRingtoneStarted get serviceSemaphore");
			serviceSemaphore.acquire();
		} catch (InterruptedException e) {
			Logger2.debug(TAG, "[bluetoothDevice-semaphore] notifyBluetoothRingtoneStarted serviceSemaphore acquire interrupted");
		}
	}
	
	public void notifyBluetoothRingtoneStopped() {
		releaseServiceSemaphore();
		Logger2.debug(TAG, "[bluetoothDevice-semaphore] notifyBluetoothRingtoneStopped release serviceSemaphore");
	}
	
	public void releaseManager() {
		context = null;
        // Listeners are replaced before resetHeadset, so its disconnect notifications reach no
        // one; with audioManager cleared, later routing calls skip every AudioManager step.
        listeners = new CopyOnWriteArraySet<>();
		resetHeadset();
		cancelControlThread();
		audioManager = null;
		releaseServiceSemaphore();
		Logger2.debug(TAG, "[bluetoothDevice-semaphore] releaseManager release serviceSemaphore");
		releaseRouteSemaphore();
		Logger2.debug(TAG, "[bluetoothDevice-semaphore] releaseManager release routeSemaphore");
	}

	public void removeListener(BluetoothListener listener) {
        listeners.remove(listener);
	}

	@TargetApi(11)
	private void routeAudioToDevice() {
		try {
			Logger2.debug(TAG, "[bluetoothDevice-semaphore] routeAudioToDevice get serviceSemaphore");
			serviceSemaphore.acquire();
		} catch (InterruptedException e) {
			Logger2.debug(TAG, "[bluetoothDevice-semaphore] routeAudioToDevice serviceSemaphore acquire interrupted");
		}
		Logger2.debug(TAG, "[bluetoothDevice] routeAudioToDevice");
		// Acts only when SCO is confirmed connected: takes the route permit, marks the state as
		// disconnecting, stops SCO and arms the watchdog, all while holding serviceSemaphore.
		if (connectionState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
			Logger2.debug(TAG, "[bluetoothDevice] routeAudioToDevice in if");
			try {
				Logger2.debug(TAG, "[bluetoothDevice-semaphore] routeAudioToDevice get routeSemaphore");
				routeSemaphore.acquire();
			} catch (InterruptedException e) {
				Logger2.debug(TAG, "[bluetoothDevice-semaphore] routeAudioToDevice routeSemaphore acquire interrupted");
			}
			// 4: disconnecting
			connectionState = 4;
	        if (audioManager != null) {
	        	audioManager.stopBluetoothSco();
	        }
	        if (audioManager != null) {
	        	audioManager.setBluetoothScoOn(false);
	        }
	        restartControlThread();
		}
		releaseServiceSemaphore();
		Logger2.debug(TAG, "[bluetoothDevice-semaphore] routeAudioToDevice release serviceSemaphore");
	}
	
	/**
	 * 15-second watchdog for one route change. If that change was not cancelled and is still
	 * pending, a pending connect also has SCO stopped, and both cases feed a synthetic
	 * DISCONNECTED into onAudioStateChanged. That call notifies listeners and returns the route
	 * permit. Example: connect started, no system update within 15000 ms, state still CONNECTING,
	 * SCO stopped, state becomes DISCONNECTED.
	 */
	private final class ControlThread extends Thread {
		private volatile boolean cancelled;

        public final void cancel() {
        	cancelled = true;
        }

        @Override
        public void run() {
            try {
                sleep(15000);
            } catch (InterruptedException e) {
                Logger2.debug(TAG, "[bluetoothDevice] sleep interruption");
            }
            if (cancelled == false && isWaitingForAudioRouteChange()) {
				Logger2.debug(TAG, "[bluetoothDevice] ControlThread isNotCanceled");
				if (connectionState == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
					if (audioManager != null) {
						audioManager.stopBluetoothSco();
                    }
					if (audioManager != null) {
						audioManager.setBluetoothScoOn(false);
					}
				}
                onAudioStateChanged(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            }
        }
    };
}
