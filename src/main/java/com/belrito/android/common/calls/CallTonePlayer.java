/*
 * Plays call-progress tones from bundled raw resources through one MediaPlayer held by each
 * instance, and builds looping players for the phone ringtone. playTone first releases any earlier
 * player through stopTone(NO_TONE), then makes a new player on the voice-call stream, loads the
 * resource that setDataSource picks for the type, and prepares and starts it. stopTone tears the
 * player down only when the type asked for matches toneType or is NO_TONE. The static
 * getRingToneTypePhone hands back an unprepared, looping player for the default ringtone and falls
 * back to the bundled ringtone resource.
 */
package com.belrito.android.common.calls;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;


import com.belrito.core.Logger;

import java.io.IOException;
import com.swisscom.businesstelephony.android.R;

public class CallTonePlayer {

    private static final String TAG = CallTonePlayer.class.getSimpleName();

    public static final int BUSY = 0;
    public static final int OUTGOING = 2;
    public static final int WAITING = 3;
    /**
     * NO_TONE also works as a wildcard in stopTone: passing it stops whatever tone is playing.
     */
    public static final int NO_TONE = -1;
    public static final int HANDOVER = 4;

    private Context context = null;

    private MediaPlayer mediaPlayer = null;

    /**
     * Holds the type last passed to playTone and is not cleared by stopTone, so once the player is
     * released a later stopTone of the same type stops at the null check.
     */
    private int toneType = NO_TONE;

    public CallTonePlayer(Context context) {
        super();
        this.context = context;
    }

    // returns null if no ringtone URI is available
    public static String getPhoneRingToneStr(Context ctx) {
        Uri ringtoneUri = null;
        try {
            // A missing default ringtone (null) or a thrown exception both fall through to the
            // Settings default URI.
            ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(ctx,
                    RingtoneManager.TYPE_RINGTONE);
        } catch (Exception e) { }
        if (ringtoneUri == null) {
            try {
                ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI;
            } catch (Exception e) { }
            if (ringtoneUri == null) {
                return null;
            }
        }
        String ringtone = ringtoneUri.toString();
        if (TextUtils.isEmpty(ringtone)) {
            return null;
        }
        return ringtone;
    }

    public static MediaPlayer getRingToneTypePhone(Context context) {
        String ringtone = getPhoneRingToneStr(context);
        // The player is made before the branch so both the ringtone path and the resource fallback
        // set up the same instance; the caller must prepare and release it.
        MediaPlayer mediaPlayer = new MediaPlayer();
        final boolean isChromebook = context.getPackageManager().hasSystemFeature(
                "org.chromium.arc.device_management");
        // The user ringtone is skipped when the package manager reports the feature held in
        // isChromebook; if setDataSource throws for the URI, the bundled resource is used instead.
        if (!TextUtils.isEmpty(ringtone) && !isChromebook) {
            Uri ringtoneUri = Uri.parse(ringtone);
            try {
                mediaPlayer.setDataSource(context, ringtoneUri);
                mediaPlayer.setLooping(true);
                return mediaPlayer;
            } catch (Exception e) {
                Logger.debug(TAG, "no ringtone");
            }
        }
        // try-with-resources closes the descriptor after setDataSource has read it. Runtime
        // exceptions are rethrown, but checked ones are only logged, so the returned player can be
        // left with no data source.
        try (AssetFileDescriptor assetFileDescriptor = context.getResources().openRawResourceFd(
                R.raw.ringtone)) {
            mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            mediaPlayer.setLooping(true);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            Logger.error(TAG, "Exception in setDataSourceFromResource", e);
        }

        return mediaPlayer;
    }

    private void playTone(int type, boolean loop) {
        // Stop the current tone first. NO_TONE matches every type, so the player from a
        // previous tone is released before the field is replaced.
        stopTone(NO_TONE);
        toneType = type;
        Logger.debug(TAG, "playTone " + type + " " + this);

        // The stream type has to be set before prepare for it to apply.
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            // A type with no case leaves the player with no source, so prepare throws and the
            // exception is logged below.
            setDataSource(type);
            mediaPlayer.setLooping(loop);
            // prepare is synchronous, so the caller blocks until the resource is loaded.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception localException) {
            // After a failure, mediaPlayer and toneType stay set, so a later stopTone still
            // releases the player.
            Logger.error(Logger.tagFor(getClass()), "", localException);
        }
    }

    private void setDataSource(int type) throws IOException {
        switch (type) {
        case BUSY: {
            setDataSourceFromResource(mediaPlayer, R.raw.busy_tone);
            break;
        }
            case OUTGOING:
                setDataSourceFromResource(mediaPlayer, R.raw.outgoing_tone);
                break;
            case WAITING:
                setDataSourceFromResource(mediaPlayer, R.raw.waiting_tone);
                break;
            case HANDOVER:
                setDataSourceFromResource(mediaPlayer, R.raw.handover_tone);
                break;
        }
    }

    private void setDataSourceFromResource(MediaPlayer player, int resid)
            throws IOException {
        // Runtime exceptions and IOException from opening or loading the resource pass up to
        // playTone's catch.
        try (AssetFileDescriptor assetFileDescriptor = context.getResources().openRawResourceFd(resid)) {
            player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
        } catch (RuntimeException | IOException e) {
            throw e;
        } catch (Exception e) {
            Logger.error(TAG, "Exception in setDataSourceFromResource", e);
        }
    }

    public void playBusyTone() {
        // Only the busy tone plays once; the outgoing, waiting and handover tones loop until
        // stopTone.
        playTone(BUSY, false);
    }

    public void playOutgoingTone() {
        playTone(OUTGOING, true);
    }

    public void playWaitingTone() {
        playTone(WAITING, true);
    }

    public void playHandoverTone() {
        playTone(HANDOVER, true);
    }

    public void stopTone(int tone) {
        Logger.debug(TAG, "stopTone " + tone + " " + this);

        // Example: with toneType OUTGOING, stopTone(BUSY) returns and leaves the player alone,
        // while stopTone(OUTGOING) or stopTone(NO_TONE) releases it.
        if (toneType != tone && NO_TONE != tone) {
            return;
        }
        if (mediaPlayer == null) {
            return;
        }

        try {
            // The player is stopped if it is playing, then always torn down.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
        } catch (Exception e) {
            Logger.error(TAG, "Exception in stopTone", e);
        } finally {
            // release runs in finally, so it happens even when stop or reset throws. Clearing the
            // field makes repeat calls return early.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
