/*
 * Plays one voicemail at a time through a single static MediaPlayer. play releases any previous
 * player, stores the listener and builds a new player on a background thread, picking a resource,
 * HTTP or file source by URL prefix. MediaPlayer callbacks go to private handlers that update the
 * paused flag and forward to the PlayerListener; completion releases the player and drops the
 * listener. The control and query methods do nothing or return zero when no player exists.
 */
package app.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import app.logging.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.belrito.iris.util.PCMDecoder;

public class AudioPlayer {

	private static final String TAG = "AudioPlayer";
	private static MediaPlayer player;
	private static AudioPlayer instance;
	private PlayerListener listener = null;
	private boolean paused = false;
	
	/**
	 * A fresh AudioPlayer replaces the cached one whenever no MediaPlayer exists, so the listener
	 * and paused flag start empty while idle; once a player exists the same instance is returned.
	 */
	public static AudioPlayer getInstance() {
		if (player == null) instance = new AudioPlayer();
		return instance;
	}
	
	/**
	 * Reports an error instead of readiness when the media has track info but no audio track;
	 * without a listener nothing is reported.
	 */
	private void onPrepared(final VoicemailAdapter.ViewHolder holder, String voicemailUrl, MediaPlayer mediaPlayer) {
		if (listener != null) {
			if (player.getTrackInfo() != null) {
				boolean hasAudio = false;
				for (MediaPlayer.TrackInfo trackInfo : player.getTrackInfo()) {
					if (trackInfo != null && trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) hasAudio = true;
				}
				if (!hasAudio) {
					Logger2.debug(TAG, "audio track not found");
					listener.onError(holder, voicemailUrl);
					return;
				}
			}
			listener.onPrepared(holder);
		}
		Logger2.debug(TAG, "MEDIA PREAPRED LISTER");
	}

	private void onCompletion(final VoicemailAdapter.ViewHolder holder, MediaPlayer mediaPlayer) {
		Logger2.debug(TAG, "AUDIO PLAYING COMPLETED");
		if (listener != null) {
			Logger2.debug(TAG, "onCompletion");
			paused = false;
			if (listener != null) listener.onCompletion(holder);
		}
		// Runs even with no listener, so the MediaPlayer is freed whenever playback completes.
		release();
	}

	private boolean onError(final VoicemailAdapter.ViewHolder holder, MediaPlayer mediaPlayer, int what, int extra) {
		paused = false;
		listener.onError(holder, null);
		// Returning true marks the error as handled, so MediaPlayer does not go on to call the
		// completion listener.
		return true;
	}
	
	private void prepareFile(String voicemailUrl) throws Exception {
		File file = new File(voicemailUrl);
		// try-with-resources closes the stream after prepare returns, whether or not it throws.
		try (FileInputStream inputStream = new FileInputStream(file)) {
			player.setDataSource(inputStream.getFD());
			player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			Logger2.debug(TAG, "mPlayer calling prepare ");
			player.prepare();
		}
	}
	
	private void preparePlayback(final VoicemailAdapter.ViewHolder holder, String voicemailUrl, Context context) {
		player = new MediaPlayer();
		try {
			player.setOnPreparedListener(
                (m) -> {onPrepared(holder, voicemailUrl, m);
            });

			// Bundled resources are prepared and started at once on this thread; HTTP sources are
			// prepared asynchronously and reach onPrepared later; any other string is treated as a
			// file path.
			if (voicemailUrl.startsWith("android.resource:")) {
				player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				player.setDataSource(context, Uri.parse(voicemailUrl));
				try {
					player.prepare();
					player.start();
				} catch (Exception e) {
					Logger2.error(TAG, e.getMessage(), e);
					listener.onError(holder, null);
				}

			} else if (voicemailUrl.startsWith("http")) {
				player.reset();
                Uri url = Uri.parse(voicemailUrl);
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("Content-Type", "application/json");
                player.setDataSource(context.getApplicationContext(), url, headerMap);
                player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                player.prepareAsync();
			} else {
				try {
					prepareFile(voicemailUrl);
				} catch (IOException e) {
                    // An IOException from the file leads to running the PCMDecoder on the same
                    // path and retrying once after reset; a second failure is reported as an
                    // error.
                    try {
                        PCMDecoder decoder = new PCMDecoder();
                        decoder.decode(voicemailUrl, null, null);
                        player.reset();
                        prepareFile(voicemailUrl);
                    } catch (Exception ex) {
                        Logger2.error(TAG, ex.getMessage(), ex);
                        listener.onError(holder, null);
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, e.getMessage(), e);
                    listener.onError(holder, null);
                }
			}
			
			//Listeners
			player.setOnCompletionListener(
                (l) -> {onCompletion(holder, l);
            });
			
			player.setOnErrorListener(
                (j, k, v) -> onError(holder, j, k, v));
		} catch (IllegalArgumentException e) {
			if (listener != null) listener.onError(holder, null);
			Logger2.error(TAG, e.getMessage(), e);
		} catch (SecurityException e) {
			if (listener != null) listener.onError(holder, null);
			Logger2.error(TAG, e.getMessage(), e);
		} catch (IllegalStateException e) {
			if (listener != null) listener.onError(holder, null);
			Logger2.error(TAG, e.getMessage(), e);
		} catch (IOException e) {
			if (listener != null) {
				Logger2.debug(TAG, "4");
				listener.onError(holder, null);
			}
			Logger2.error(TAG, e.getMessage(), e);
		} catch (Exception e) {
			if (listener != null) {
				Logger2.debug(TAG, "5");
				listener.onError(holder, null);
			}
			Logger2.error(TAG, e.getMessage(), e);
		}
	}
	
	int getPosition() {
		return player != null ? player.getCurrentPosition() : 0;
	}
	
	int getDuration() {
		return player != null ? player.getDuration() : 0;
	}
	
	boolean isPaused() {
		return paused;
	}
	
	boolean isPlaying() {
		return player != null && player.isPlaying();
	}
	
	void pause(final VoicemailAdapter.ViewHolder holder) {
		if (player != null && player.isPlaying()) {
			paused = true;
			player.pause();
			if (listener != null) {
				listener.onPause(holder);
			}
		}
	}
	
	/**
	 * A null URL is ignored, leaving any current player untouched.
	 */
	void play(final Context context, final String voicemailUrl, final PlayerListener playerListener, final VoicemailAdapter.ViewHolder holder) {
	    if (voicemailUrl == null) {
	        Logger2.debug(TAG, "Audio is not played, Url is null");
	        return;
        }
		// The previous player is fully released before the new one is built on the worker thread.
		if (player != null) {
			player.stop();
			player.reset();
			player.release();
			player = null;
    	}
		listener = playerListener;
		// Preparation runs off the calling thread because the resource and file paths use the
		// blocking prepare.
		new Thread(() -> preparePlayback(holder, voicemailUrl, context)).start();
	}
	
	/**
	 * Clears the listener first, so later onPrepared and onCompletion calls forward nothing.
	 */
	void release() {
		if (listener != null) {
			Logger2.debug(TAG, "releasePlayer");
			listener = null;
		}
		if (player != null) {
			player.stop();
			player.reset();
			player.release();
			player = null;
		}
	}
	
	void seekTo(int position) {
	  if (player != null) player.seekTo(position);
	}
	
	void resume() {
		if (player != null) {
			paused = false;
			player.start();
		}
	}
	
	/**
	 * Unlike release, keeps the MediaPlayer object, so getPosition and isPlaying still query it.
	 */
	void stop() {
		if (player != null) {
			paused = false;
			player.stop();
		}
	}
}
