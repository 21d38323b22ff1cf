/*
 * Drives voicemail playback for a list adapter. Tapping a row's play button decrypts that
 * voicemail's stored file into a temporary copy and hands it to the shared AudioPlayer. The player
 * reports back through the PlayerListener methods, and each one moves to the UI thread before
 * touching views. progressUpdater polls the player every 500 ms into progressState, and bindHolder
 * copies that into the current row whenever the adapter redraws, so list refreshes are what move
 * the progress bar and time. Audio focus, audio mode, speaker routing and the keep-screen-on flag
 * are set when play starts and undone on pause, stop, completion or error.
 */
package app.audio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.SeekBar;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import app.logging.Logger2;
import app.crypto.CryptoHelper;
import app.actions.SystemNotificationManager;

import com.belrito.android.xsilibrary.core.l;
import com.swisscom.businesstelephony.android.R;

import app.listeners.MessageReadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.belrito.iris.datamodel.SyncNotification;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.FileAuthority;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * <code>VoicemailPresenter</code> handles voicemail playback and updates the related views.
 */
public class VoicemailPresenter implements PlayerListener, Handler.Callback {

    public static final String TAG = VoicemailPresenter.class.getSimpleName();
    private FragmentActivity activity;
    private AudioManager audioManager;
    private Context context;
    private VoicemailAdapter adapter;
    private Handler handler;
    /**
     * Last polled progress (0 to 100) and formatted time for currentVoicemail. bindHolder copies
     * it into the matching row.
     */
    private PlaybackState progressState;
    private AudioRouter playbackCallback;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    /**
     * Voicemail of the row played last. resetPlayback sets it to null, after which no row binds as
     * current.
     */
    private l currentVoicemail;
    /**
     * True while the user drags a progress bar. While it is true, progressUpdater does not
     * schedule itself again.
     */
    private boolean seeking;
    /**
     * Created in onMediaReady, which runs progressUpdater once on this thread. Later polls are
     * posted to handler.
     */
    private Thread playbackThread = null;
    private MessageReadListener readListener;
    /**
     * j() of the voicemail whose decrypted temp file was last passed to the player. decryptFile
     * skips decryption when this matches and the file still exists.
     */
    private String decryptedId;
    private VoicemailAdapter.ViewHolder currentHolder;

    /**
     * Messages sent to this handler are left unhandled by returning false. In this class the
     * handler only posts and removes progressUpdater.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    VoicemailPresenter(Context context, VoicemailAdapter adapter, FragmentActivity activity, View.OnClickListener clickListener, View.OnLongClickListener longClickListener, MessageReadListener listener) {
        Logger2.debug(TAG, "[VM] new instance created");
        this.activity = activity;
        this.context = context;
        this.adapter = adapter;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.readListener = listener;
        progressState = new PlaybackState();
        handler = new Handler(this);
        // Taken from the application context, so the manager is not tied to the activity's
        // lifetime.
        audioManager = (AudioManager) this.context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Runs on the UI thread after a player error. If there is a path, the user is offered to open
     * it in another app; without one, only a SyncNotification of type 1013 is posted.
     */
    private void showPlaybackError(String playUri) {
        resetPlaybackAsync();
        releaseAudioFocus();
        if (!TextUtils.isEmpty(playUri)) {
            IrisUtils.showDialog(activity, context.getString(R.string.unable_to_play_voicemail), context.getString(R.string.play_voicemail_other_app), context.getString(R.string.ok), context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button acts; the other button just dismisses the dialog.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            openVoicemailExternally(playUri);
                            break;
                    }

                }
            });
        } else {
            SyncNotification sn = new SyncNotification(1013, context.getString(R.string.unable_to_play_voicemail), System.currentTimeMillis());
            SystemNotificationManager.getInstance().addNotification(sn);
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (playbackCallback != null) {
            playbackCallback.handleProximity();
        }
    }

    /**
     * Pausing stops progress polling. onPlayClicked posts it again when the same voicemail
     * resumes.
     */
    private void onPlaybackPaused(VoicemailAdapter.ViewHolder holder) {
        releaseAudioFocus();
        handler.removeCallbacks(progressUpdater);
        if (holder != null) {
            holder.getPlayButton().setSelected(false);
        }
        if (playbackCallback != null) {
            playbackCallback.handleProximity();
        }
    }

    /**
     * Starts polling and then resumes the player. The read listener is told only when the row's
     * voicemail has E() false.
     */
    private void onMediaReady(VoicemailAdapter.ViewHolder holder) {
        Logger2.info(TAG, "[VM] onMediaReadyListner");
        playbackThread = new Thread(progressUpdater);
        playbackThread.start();
        AudioPlayer.getInstance().resume();
        if (readListener != null) {
            l vm = holder.getVoicemail();
            if (vm != null && !vm.E()) {
                readListener.onMessageRead(vm);
            }
        }
        if (playbackCallback != null) {
            playbackCallback.handleProximity();
        }
    }

    /**
     * Disables the action button and turns the speaker off. Focus, mode and the screen flag are
     * released at once, while the full reset runs one second later on a new Handler.
     */
    private void stopPlayback() {
        setPlayEnabled(false);
        AudioHelper.setSpeakerOn(false);
        new Handler().postDelayed(this::resetPlaybackAsync, 1000);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            if (audioManager == null) {
                audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            }
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tintSecondaryText();
    }

    /**
     * Setting currentVoicemail to null and zeroing progressState before notifyDataSetChanged makes
     * every row bind as idle. Releasing the shared player means the next play has to prepare a
     * file again.
     */
    private void resetPlayback() {
        currentVoicemail = null;
        progressState.setPosition(0);
        progressState.setTime("0:00");
        adapter.notifyDataSetChanged();
        handler.removeCallbacks(progressUpdater);
        AudioPlayer.getInstance().release();
        tintSecondaryText();
    }

    /**
     * Only currentHolder's action button changes, dimmed to half alpha when disabled. The adapter
     * is notified in both cases.
     */
    private void setPlayEnabled(boolean enabled) {
        if (currentHolder != null) {
            currentHolder.getActionButton().setEnabled(enabled);
            float alpha = (float) (enabled ? 1 : 0.5);
            currentHolder.getActionButton().setAlpha(alpha);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * decryptFile emits an empty path when no decrypted copy exists. In that case nothing plays
     * and decryptedId keeps its old value.
     */
    private void playDecryptedFile(VoicemailAdapter.ViewHolder holder, String playUri) throws Exception {
        if (!TextUtils.isEmpty(playUri)) {
            decryptedId = currentVoicemail.j();
            AudioPlayer.getInstance().play(context, playUri, this, holder);
        }
    }

    /**
     * A content URI keeps the type its resolver reports. A file path is wrapped through
     * FileProvider and typed from its lower-cased extension, so an unknown extension leaves mime
     * null. Read permission is granted so the receiving app can open the URI.
     */
    private void openVoicemailExternally(String playUri) {

        Uri contentUri;
        String mime = null;
        if ("content".equals(Uri.parse(playUri).getScheme())) {
            contentUri = Uri.parse(playUri);
            mime = context.getContentResolver().getType(contentUri);
        } else {
            File file = new File(playUri);
            contentUri = FileProvider.getUriForFile(context, FileAuthority.getAuthority(context), file);
            String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            if (!TextUtils.isEmpty(ext)) {
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
            }
        }
        Intent fileIntent = new Intent(Intent.ACTION_VIEW, contentUri);
        fileIntent.setDataAndType(contentUri, mime);
        fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IrisUtils.startIntentWithFlag(fileIntent);

    }

    /**
     * Fetches the audio manager if it is missing, then gives up focus and returns to MODE_NORMAL,
     * undoing what onPlayClicked set.
     */
    private void releaseAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            if (audioManager == null) {
                audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            }
        }
    }

    /**
     * Idle colour for the current row's play button and title. Both tint methods do nothing when
     * there is no current holder.
     */
    private void tintSecondaryText() {
        if( getCurrentHolder() != null) {
            IrisUtils.tintImageView(getCurrentHolder().getPlayButton(), R.color.SecondaryContentText);
            getCurrentHolder().getTitleText().setTextColor(DynamicBrandingUtil.getBrandedColor(context, R.color.SecondaryContentText));
        }
    }

    /**
     * Playing colour, applied when onPlayClicked starts or resumes playback.
     */
    private void tintPrimaryText() {
        if( getCurrentHolder() != null) {
            IrisUtils.tintImageView(getCurrentHolder().getPlayButton(), R.color.PrimaryButton);
            getCurrentHolder().getTitleText().setTextColor(DynamicBrandingUtil.getBrandedColor(context, R.color.PrimaryButton));
        }
    }

    /**
     * Decryption starts only when the observable is subscribed. With no scheduler set, it runs on
     * the subscribing thread.
     */
    private io.reactivex.Observable<String> decryptVoicemail(String filePath) {
        return io.reactivex.Observable.create(emitter -> decryptFile(filePath, emitter));
    }

    /**
     * Compares j() values ignoring case. Returns false when either voicemail is null.
     */
    private boolean isCurrentVoicemail(l voicemail) {
        return currentVoicemail != null && (voicemail != null && voicemail.j().equalsIgnoreCase(currentVoicemail.j()));
    }

    private boolean isHeadsetConnected() {
        if (audioManager != null) {
            return audioManager.isWiredHeadsetOn();
        }
        return false;
    }

    /**
     * Writes a decrypted copy of the stored file u to a temp path built from currentVoicemail's
     * j() and t(). It then emits that path, or an empty string if no copy exists, and completes.
     */
    private void decryptFile(String u, io.reactivex.ObservableEmitter<String> emitter) throws Exception {
            File dp = new File(IrisUtils.getVoicemailPath(currentVoicemail.j(), currentVoicemail.t()));
            // The same voicemail was already decrypted, reuse the temp file
            if (!TextUtils.isEmpty(decryptedId) && decryptedId.equals(currentVoicemail.j()) && dp.exists()) {
                Logger2.debug(TAG, "[VM] Decrypted VM exist for " + decryptedId);
            } else {
                // The earlier temp voicemail is cleared before a new copy is written.
                IrisUtils.deleteTempVoicemail();
                if (!TextUtils.isEmpty(u)) {
                    Logger2.debug(TAG, "[VM] Decrypt VM file");
                    FileInputStream fis = null;
                    FileOutputStream fos = null;
                    try {
                        File f = new File(u);
                        if (f.exists()) {
                            // Both values are in whole KB, and the copy is made only when free
                            // space is larger. For example, a 3,000,000-byte file counts as 2929
                            // KB, so at least 2930 KB must be free.
                            long mem = IrisUtils.getAvailableStorageKb();
                            long size = f.length() / 1024;
                            if (mem > size) {
                                if (dp.createNewFile()) {
                                    Logger2.debug(TAG, "[VM] Voicemail temp file created");
                                }
                                fos = new FileOutputStream(dp, false);
                                fis = new FileInputStream(f);
                                CryptoHelper.decryptStream(context, PreferenceUtil.getUserName(), fis, fos);
                            } else {
                                Logger2.debug(TAG, "[VM] Internal storage is full, unable to store VM");
                            }
                        } else {
                            Logger2.debug(TAG, "[VM] Downloaded VM file not found");
                        }
                    } catch (Exception e) {
                        // The partial copy is deleted and the error is passed to the subscriber,
                        // which only logs it.
                        dp.delete();
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException exception) {
                            Logger2.error(TAG, "[VM] Error in close FileInputStream", exception);
                        }
                        emitter.onError(e);
                    }
                }

            }
            // Whether the copy exists decides the result. A missing source or too little space
            // gives an empty path.
            if (dp.exists()) {
                emitter.onNext(dp.getAbsolutePath());
            } else {
                emitter.onNext("");
            }
            emitter.onComplete();
    }

    /**
     * Shows full progress and disables the button, and the row resets one second later. If the
     * speaker was on, audio is routed back to Bluetooth or the handset.
     */
    private void onPlaybackComplete() {
        progressState.setPosition(100);
        setPlayEnabled(false);
        new Handler().postDelayed(this::resetPlaybackAsync, 1000);
        if (AudioHelper.isSpeakerOn()) {
            audioThroughBluetoothOrHandset();
        }
        releaseAudioFocus();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (playbackCallback != null) {
            playbackCallback.handleProximity();
        }
    }

    /**
     * Can be called from any thread. Does nothing once activity is null.
     */
    void stopPlaybackAsync() {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            stopPlayback();
        });
    }

    /**
     * Can be called from any thread. Does nothing once activity is null.
     */
    void resetPlaybackAsync() {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            resetPlayback();
        });
    }

    void setPlayEnabledAsync(boolean enabled) {
        activity.runOnUiThread(() -> {
            setPlayEnabled(enabled);
        });
    }

    void setPlaybackCallback(AudioRouter callback) {
        this.playbackCallback = callback;
    }

    void setCurrentHolder(VoicemailAdapter.ViewHolder holder) {
        this.currentHolder = holder;
    }

    void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * playbackCallback must be set. Bluetooth is used when the callback reports it active,
     * otherwise the handset.
     */
    void audioThroughBluetoothOrHandset() {
        if (playbackCallback.isBluetoothAudioActive()) {
            AudioHelper.audioThroughBluetooth(audioManager, playbackCallback);
        } else {
            AudioHelper.audioThroughHandset(audioManager, playbackCallback);
        }
    }

    /**
     * Toggles on the view's selected state: unselected starts or resumes playback, selected pauses
     * it.
     */
    void onPlayClicked(View view) {

        // Play/Pause button clicked
        VoicemailAdapter.ViewHolder holder = (VoicemailAdapter.ViewHolder) view.getTag();
        // Must be computed before currentVoicemail is replaced on the next line, or the comparison
        // would always match.
        boolean sameVoicemail = isCurrentVoicemail(holder.getVoicemail());
        currentVoicemail = holder.getVoicemail();
        // With no wired headset and the speaker off, audio goes to Bluetooth or the handset.
        if (!isHeadsetConnected() && !AudioHelper.isSpeakerOn()) {
            audioThroughBluetoothOrHandset();
        }
        if (!view.isSelected()) {
            if (activity != null) {
                activity.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            view.setSelected(true);
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            audioManager.setSpeakerphoneOn(AudioHelper.isSpeakerOn());
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // A paused player resumes in place when its own row is played again; polling is
            // posted again because pausing removed it.
            if (sameVoicemail && AudioPlayer.getInstance().isPaused()) {
                AudioPlayer.getInstance().resume();
                handler.post(progressUpdater);
                if (playbackCallback != null) {
                    playbackCallback.handleProximity();
                }
            } else {
                // A different voicemail, or one that is not paused, is decrypted and played from
                // its stored file. Decryption errors are only logged, so the button stays
                // selected.
                String playUri = IrisUtils.getVoicemailFilePath(context, currentVoicemail.j(), currentVoicemail.t());
                decryptVoicemail(playUri).subscribe((String s) -> playDecryptedFile(holder, s), (Throwable throwable) -> {
                    Logger2.error(TAG, "Error in decrypt VM file", throwable);
                });
                Logger2.debug(TAG, "[VM] voicemailPlaying:" + currentVoicemail.j());
            }
            tintPrimaryText();
        } else {
            // The screen may turn off again and the mode returns to normal. Audio focus is
            // released in onPlaybackPaused.
            if (activity != null) {
                activity.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            view.setSelected(false);
            AudioPlayer.getInstance().pause(holder);
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            tintSecondaryText();
        }
    }

    @Override
    public void onError(VoicemailAdapter.ViewHolder holder, String playUri) {
        Logger2.debug(TAG, "[VM] Media Error");
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            showPlaybackError(playUri);
        });
    }

    @Override
    public void onPrepared(VoicemailAdapter.ViewHolder holder) {
        Logger2.debug(TAG, "[VM] Media Ready");
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            onMediaReady(holder);
        });
        setPlayEnabledAsync(true);
    }

    @Override
    public void onPause(VoicemailAdapter.ViewHolder holder) {
        Logger2.debug(TAG, "[VM] Media Paused");
        activity.runOnUiThread(() -> {
            onPlaybackPaused(holder);
        });
    }

    @Override
    public void onCompletion(VoicemailAdapter.ViewHolder holder) {
        Logger2.debug(TAG, "[VM] Media Complete");
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            onPlaybackComplete();
        });
    }

    VoicemailAdapter.ViewHolder getCurrentHolder() {
        return currentHolder;
    }

    /**
     * Called for each row the adapter binds. The current row mirrors the player and progressState.
     * Other rows get zero progress, a deselected button and a disabled action button. A current
     * row whose player is neither playing nor paused, such as one still decrypting or preparing,
     * shows its button selected.
     */
    void bindHolder(VoicemailAdapter.ViewHolder holder) {

        l voicemail = holder.getVoicemail();

        if (isCurrentVoicemail(voicemail)) {
            if (AudioPlayer.getInstance().isPlaying()) {
                holder.getPlayButton().setSelected(true);
            } else {
                holder.getPlayButton().setSelected(false);
            }
            adapter.setDurationText(progressState.getTime());
            holder.getProgressBar().setProgress(progressState.getPosition());
        } else {
            holder.getProgressBar().setProgress(0);
            boolean paused = AudioPlayer.getInstance().isPaused();
            if (!AudioPlayer.getInstance().isPlaying() && !paused) {
                adapter.setDurationText("0:00");
            }
            holder.getPlayButton().setSelected(false);
            holder.getActionButton().setEnabled(false);
            holder.getActionButton().setAlpha(0.5f);
        }

        if (isCurrentVoicemail(voicemail)) {
            if (!AudioPlayer.getInstance().isPlaying() && !AudioPlayer.getInstance().isPaused()) {
                holder.getPlayButton().setSelected(true);
            }
        }

        if (voicemail != null) {
            if (voicemail.E()) {
                holder.getMarkReadButton().setText(context.getString(R.string.voicemail_action_button_mark_new));
            } else {
                holder.getMarkReadButton().setText(context.getString(R.string.voicemail_action_button_mark_read));
            }
        }

        holder.getPlayButton().setOnClickListener(clickListener);
        IrisUtils.applyTint(holder.getProgressBar().getProgressDrawable(), R.color.PrimaryButton);
        // Dragging stops polling. On release, the percent is mapped onto the duration: 40 on a
        // 90,000 ms voicemail seeks to 36,000 ms, and playback resumes even if it was paused.
        // Releasing with no playing or paused player resets playback instead.
        holder.getProgressBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
                handler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                handler.post(progressUpdater);
                if (AudioPlayer.getInstance().isPlaying() || AudioPlayer.getInstance().isPaused()) {
                    progressState.setPosition(seekBar.getProgress());
                    if (AudioPlayer.getInstance().getDuration() != 0) {
                        AudioPlayer.getInstance().seekTo(AudioPlayer.getInstance().getDuration() * seekBar.getProgress() / 100);
                        AudioPlayer.getInstance().resume();
                    }
                } else {
                    resetPlaybackAsync();
                }
            }
        });

        // Rows with neither a downloaded file nor a downloadable source get no click handlers and
        // are faded to 0.2 alpha.
        if ((adapter.findDownloadedFile(voicemail) == null && !adapter.isDownloadable(voicemail))) {
            holder.getRowView().setOnClickListener(null);
            holder.getRowView().setOnLongClickListener(null);
            holder.getRowView()
                    .setAlpha(0.2f);
        } else {
            holder.getRowView().setOnClickListener(clickListener);
            holder.getRowView().setOnLongClickListener(longClickListener);
            holder.getRowView().setAlpha(1f);
        }

        // Each view carries the holder as its tag, which onPlayClicked reads back from the clicked
        // view.
        holder.getRowView().setTag(holder);

        holder.getDetailsButton().setTag(holder);
        holder.getDetailsButton().setOnClickListener(clickListener);

        holder.getExpandButton().setOnClickListener(clickListener);
        holder.getExpandButton().setTag(holder);

        holder.getPlayButton().setTag(holder);
        holder.getMenuButton().setOnClickListener(clickListener);
        holder.getMenuButton().setTag(holder);
    }

    boolean isSpeakerOn() {
        if (audioManager != null) {
            return audioManager.isSpeakerphoneOn();
        }
        return false;
    }

    /**
     * Only permanent loss of focus is handled. Focus is given up, the mode reset, and a tap on the
     * current row's play button is simulated so the normal click handling runs. Other focus
     * changes are ignored.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    audioManager.abandonAudioFocus(audioFocusListener);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    if (currentHolder != null) {
                        currentHolder.getPlayButton().performClick();
                    }
                    break;
            }

        }
    };

    /**
     * Polls the shared player. With no current voicemail, or a position past currentVoicemail.w(),
     * it shows 0:00 at position 1. Otherwise the time and percent come from the position and a
     * duration that is 0 unless the player is playing or paused.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            long startTime = AudioPlayer.getInstance().getPosition();
            int duration = 0;
            if (AudioPlayer.getInstance().isPlaying() || AudioPlayer.getInstance().isPaused()) {
                duration = AudioPlayer.getInstance().getDuration();
            }
            if (duration != 0) {
                AudioHelper.formatDuration(duration);
            }

            if ((currentVoicemail == null || startTime > currentVoicemail.w())) {
                progressState.setPosition(1);
                progressState.setTime("0:00");
            } else {
                String sTime = AudioHelper.formatDuration(startTime);
                progressState.setTime(sTime);
                int progress = AudioHelper.percentage(startTime, duration);
                progressState.setPosition(progress);
            }


            adapter.setDurationText(progressState.getTime());
            // Reschedules itself every 500 ms and refreshes the list on the UI thread. The loop
            // ends when the callback is removed or a seek is in progress.
            if (!seeking) {
                handler.postDelayed(this, 500L);
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        refreshAdapter();
                    });
                }
            }

        }

        private void refreshAdapter() {
            adapter.notifyDataSetChanged();
        }
    };
}
