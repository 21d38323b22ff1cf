/*
 * Static helpers for voicemail audio: three routing calls that reset the AudioManager mode, record
 * the speaker flag and hand the route to an AudioRouter, plus formatting of millisecond durations
 * and a percentage of two sizes.
 */
package app.audio;

import android.media.AudioManager;

import app.logging.Logger2;

class AudioHelper {
	/**
	 * Process-wide flag; each routing call overwrites it, so a value from setSpeakerOn lasts only
	 * until the next route change.
	 */
	private static boolean speakerOn = false;

	static void audioThroughBluetooth(AudioManager audioManager, AudioRouter audioRouter) {
		Logger2.debug("[VM]", "audioThroughBluetooth");
		// The mode passes through MODE_NORMAL before MODE_IN_COMMUNICATION, in the same order in
		// all three routing methods.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		speakerOn = false;
		audioRouter.audioThroughBluetooth();
	}

	static void audioThroughHandset(AudioManager audioManager, AudioRouter audioRouter) {
		Logger2.debug("[VM]", "audioThroughHandset");
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		speakerOn = false;
		audioRouter.audioThroughHandset();
	}

	static void audioThroughSpeaker(AudioManager audioManager, AudioRouter audioRouter) {
		Logger2.debug("[VM]", "audioThroughSpeaker");
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		speakerOn = true;
		audioRouter.audioThroughSpeaker();
	}

	/**
	 * Input is milliseconds; hours appear only when non-zero and seconds are padded to two digits,
	 * e.g. 65000 gives minutes 1 and seconds 5, so "1:05".
	 */
	static String formatDuration(long totalDuration) {
		int hours = (int) (totalDuration / (1000 * 60 * 60));
		long remaining = totalDuration % (1000 * 60 * 60);
		int minutes = (int) (remaining / (1000 * 60));
		remaining = remaining % (1000 * 60);
		int seconds = (int) (remaining / 1000);
		String formattedTime = "";
		
		if (hours > 0) {
			formattedTime += hours + ":";
		}
		if (minutes < 10) {
			formattedTime += minutes + ":";
		} else {
			formattedTime += minutes + ":";
		}
		if (seconds < 10) {
			formattedTime += "0" + seconds;
		} else {
			formattedTime += seconds;
		}
		
		return formattedTime;
	}
	
	/**
	 * Both sizes are cut to whole thousands first, e.g. 2500000 of 10000000 becomes 2500/10000,
	 * giving 25; the result is truncated, not rounded.
	 */
	static int percentage(long fromSize, long totalSize) {
        long fromInt = (int) (fromSize / 1000), totalInt = (int) (totalSize / 1000);
		return (int) (((double) fromInt / totalInt) * 100);
	}
	
	static boolean isSpeakerOn() {
		return speakerOn;
	}

	static void setSpeakerOn(boolean speakerOn) {
		AudioHelper.speakerOn = speakerOn;
	}
}
