/*
 * Binds a list of voicemail items to rows and turns row taps into playback, read-state, download,
 * delete and speaker-switch actions. Each action other than playback is a VoicemailLoader job
 * started through the activity's LoaderManager. The loader id chooses the job, and a Bundle
 * carries the item's j() and t() values. onLoadFinished then either reloads the list or redraws
 * the rows. The constructor builds the presenter and router, wires the router in as the
 * presenter's playback callback, and shares the current row with the presenter so progress text
 * lands in the row being played.
 */
package app.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.xsilibrary.core.l;
import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.util.IrisUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.listeners.MessageReadListener;
import app.logging.Logger2;

/**
 * Voicemail list: one row per message with play/pause, seek bar, a read/unread action and the
 * speaker switch (the action that VoicemailPresenter enables with playback). It owns
 * the {@link VoicemailPresenter} (playback) and the {@link AudioRouter} (output route) and runs
 * the {@link VoicemailLoader} jobs: 1010 list, 1011 delete, 1012 mark unread, 1013 mark read,
 * 1014 download, 1015 mark all read.
 */
public class VoicemailAdapter extends RecyclerView.Adapter<VoicemailAdapter.ViewHolder>
        implements LoaderManager.LoaderCallbacks<VoicemailLoader.LoadResult>, MessageReadListener {

    private static final String TAG = Logger2.tagFor(VoicemailAdapter.class);

    /**
     * The id passed to restartLoader is the id the loader carries, and onLoadFinished compares it
     * against these values to tell the list job from the action jobs.
     */
    public static final int LOADER_LIST = 1010;
    public static final int LOADER_DELETE = 1011;
    public static final int LOADER_MARK_UNREAD = 1012;
    public static final int LOADER_MARK_READ = 1013;
    public static final int LOADER_DOWNLOAD = 1014;

    /**
     * Bundle keys written by runAction and read back by onCreateLoader; both sides must use the
     * same strings.
     */
    private static final String ARG_MESSAGE_ID = "messageId";
    private static final String ARG_PART_INDEX = "partIndex";

    private final Context context;
    private final FragmentActivity activity;
    /**
     * Adapter-owned copy of the rows; setVoicemails replaces its contents and getVoicemails hands
     * out a copy, so callers cannot change rows without a notify.
     */
    private final List<l> voicemails = new ArrayList<>();
    private final VoicemailPresenter presenter;
    private final AudioRouter router;
    private final AudioManager audioManager;
    /**
     * Last text passed to setDurationText, kept even when no row is current.
     */
    private String durationText = "0:00";

    public VoicemailAdapter(FragmentActivity activity) {
        this.activity = activity;
        // The presenter, loaders, system service and file paths get the application context; the
        // activity itself is still needed for LoaderManager and runOnUiThread.
        this.context = activity.getApplicationContext();
        View.OnClickListener clickListener = this::onRowClicked;
        // Long presses return false, so they are not consumed.
        View.OnLongClickListener longClickListener = view -> false;
        presenter = new VoicemailPresenter(context, this, activity, clickListener, longClickListener, this);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // the router reports the speaker switch from its worker thread
        router = new AudioRouter(context, audioManager, enable -> activity.runOnUiThread(this::notifyDataSetChanged));
        // Must follow the router's construction above; from here on the presenter reports playback
        // to the router.
        presenter.setPlaybackCallback(router);
    }

    public void setVoicemails(List<l> list) {
        // Clearing first means a null list empties the view rather than keeping stale rows.
        voicemails.clear();
        if (list != null) {
            voicemails.addAll(list);
        }
        notifyDataSetChanged();
    }

    public List<l> getVoicemails() {
        return new ArrayList<>(voicemails);
    }

    // ---- loader jobs ----

    public void loadVoicemails() {
        // restartLoader rather than initLoader, so each call drops the previous list load and
        // fetches again; args are null, so the loader gets no message id or part index.
        LoaderManager.getInstance(activity).restartLoader(LOADER_LIST, null, this);
    }

    public void deleteVoicemail(l voicemail) {
        runAction(LOADER_DELETE, voicemail);
    }

    public void markRead(l voicemail) {
        runAction(LOADER_MARK_READ, voicemail);
    }

    public void markUnread(l voicemail) {
        runAction(LOADER_MARK_UNREAD, voicemail);
    }

    public void download(l voicemail) {
        runAction(LOADER_DOWNLOAD, voicemail);
    }

    /**
     * Each job restarts the loader under its own id, so two taps on the same kind of action
     * deliver only the later item's result. For example, marking A read and then B read before A
     * finishes reports only B; jobs of different kinds run under separate ids.
     */
    private void runAction(int loaderId, l voicemail) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE_ID, voicemail.j());
        args.putInt(ARG_PART_INDEX, voicemail.t());
        LoaderManager.getInstance(activity).restartLoader(loaderId, args, this);
    }

    @NonNull
    @Override
    public Loader<VoicemailLoader.LoadResult> onCreateLoader(int id, Bundle args) {
        VoicemailLoader loader = new VoicemailLoader(context);
        if (args != null) {
            loader.setMessageId(args.getString(ARG_MESSAGE_ID));
            loader.setPartIndex(args.getInt(ARG_PART_INDEX));
        }
        // the loader manager gives the loader its id, which chooses the job
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<VoicemailLoader.LoadResult> loader, VoicemailLoader.LoadResult result) {
        // A list result replaces the rows; a failed or null list result leaves the current rows in
        // place.
        if (loader.getId() == LOADER_LIST) {
            if (result != null && result.isSuccess()) {
                setVoicemails(result.getVoicemails());
            }
        } else {
            // A successful delete or read-state change reloads the list so the rows show the new
            // state. A download, or any failed job, only redraws the rows; after a download, a
            // play tap now finds the file.
            if (result != null && result.isSuccess() && loader.getId() != LOADER_DOWNLOAD) {
                loadVoicemails();
            } else {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<VoicemailLoader.LoadResult> loader) {
    }

    @Override
    public void onMessageRead(l voicemail) {
        // Null reports are ignored; otherwise the item goes through the same mark-read job as a
        // tap.
        if (voicemail != null) {
            markRead(voicemail);
        }
    }

    // ---- rows ----

    private void onRowClicked(View view) {
        // Only views tagged with their ViewHolder are handled. onBindViewHolder tags the mark-read
        // and action buttons; any other view reaches the branches below only when it is tagged the
        // same way.
        Object tag = view.getTag();
        if (!(tag instanceof ViewHolder)) {
            return;
        }
        ViewHolder holder = (ViewHolder) tag;
        l voicemail = holder.getVoicemail();
        if (view == holder.getPlayButton() || view == holder.getRowView()) {
            // Playing needs the local file. Without it the tap starts a download job instead, and
            // playing takes a second tap once the download has refreshed the rows.
            if (findDownloadedFile(voicemail) == null) {
                download(voicemail);
                return;
            }
            // The presenter must know the holder before onPlayClicked, so playback and
            // setDurationText target this row.
            presenter.setCurrentHolder(holder);
            presenter.onPlayClicked(holder.getPlayButton());
        } else if (view == holder.getMarkReadButton()) {
            // E() chooses the direction, true leading to mark unread and false to mark read, so
            // the button toggles.
            if (voicemail.E()) {
                markUnread(voicemail);
            } else {
                markRead(voicemail);
            }
        } else if (view == holder.getActionButton()) {
            // the speaker switch: on, or back to Bluetooth or the handset as a play chooses
            if (!AudioHelper.isSpeakerOn()) {
                AudioHelper.audioThroughSpeaker(audioManager, router);
            } else {
                presenter.audioThroughBluetoothOrHandset();
            }
        } else if (view == holder.getMenuButton()) {
            // The menu button deletes at once; this method asks for no confirmation.
            deleteVoicemail(voicemail);
        } else if (view == holder.getExpandButton() || view == holder.getDetailsButton()) {
            holder.toggleExpanded();
        }
    }

    public void release() {
        // Stops playback without waiting for it to end, then resets the router's Bluetooth state.
        presenter.stopPlaybackAsync();
        router.resetBluetooth();
    }

    public File findDownloadedFile(l voicemail) {
        if (voicemail == null) {
            return null;
        }
        try {
            // The path comes from the same j() and t() values the download job receives, so a
            // finished download is found here. Any exception from the path lookup counts as not
            // downloaded.
            File f = new File(IrisUtils.getVoicemailFilePath(context, voicemail.j(), voicemail.t()));
            return f.exists() ? f : null;
        } catch (Exception e) {
            Logger2.error(TAG, "voicemail path", e);
            return null;
        }
    }

    public boolean isDownloadable(l voicemail) {
        // True only for a non-null, non-empty j(), the value the jobs receive as message id.
        return voicemail != null && voicemail.j() != null && !voicemail.j().isEmpty();
    }

    /**
     * Shown in the duration field of the row being played; the presenter's progress poll also
     * calls this from its own thread, so the view is set on the UI thread.
     */
    public void setDurationText(String text) {
        // Stored before the holder check, so the text is kept even while no row is current.
        durationText = text;
        ViewHolder holder = presenter.getCurrentHolder();
        if (holder != null && holder.durationText != null) {
            // The holder is captured now; if the current row changes before the UI thread runs
            // this, the old row still receives the text.
            activity.runOnUiThread(() -> holder.durationText.setText(text));
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.voicemail_list_item, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        l voicemail = voicemails.get(position);
        holder.voicemail = voicemail;
        // Shows m() when it is non-empty, otherwise k().
        holder.titleText.setText(android.text.TextUtils.isEmpty(voicemail.m()) ? voicemail.k() : voicemail.m());
        holder.durationText.setText(AudioHelper.formatDuration(voicemail.n()));
        presenter.bindHolder(holder);
        // Listeners and tags are set on every bind because recycled holders carry a previous item.
        // The tag is how onRowClicked finds the holder.
        holder.markReadButton.setOnClickListener(this::onRowClicked);
        holder.markReadButton.setTag(holder);
        ((TextView) holder.actionButton).setText(AudioHelper.isSpeakerOn() ? R.string.speakerOnDescription : R.string.speakerOffDescription);
        holder.actionButton.setOnClickListener(this::onRowClicked);
        holder.actionButton.setTag(holder);
    }

    @Override
    public int getItemCount() {
        return voicemails.size();
    }

    /**
     * voicemail is reassigned on each bind, so getVoicemail returns the row's current item, not
     * the item the holder was created for.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private l voicemail;
        private final View rowView;
        private final ImageView playButton;
        private final View actionButton;
        private final TextView titleText;
        private final TextView durationText;
        private final SeekBar progressBar;
        private final TextView markReadButton;
        private final View detailsButton;
        private final View expandButton;
        private final View menuButton;
        private final View detailsLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            rowView = itemView;
            playButton = itemView.findViewById(R.id.voicemail_play);
            actionButton = itemView.findViewById(R.id.voicemail_action);
            titleText = itemView.findViewById(R.id.voicemail_title);
            durationText = itemView.findViewById(R.id.voicemail_duration);
            progressBar = itemView.findViewById(R.id.voicemail_progress);
            markReadButton = itemView.findViewById(R.id.voicemail_mark_read);
            detailsButton = itemView.findViewById(R.id.voicemail_details);
            expandButton = itemView.findViewById(R.id.voicemail_expand);
            menuButton = itemView.findViewById(R.id.voicemail_menu);
            detailsLayout = itemView.findViewById(R.id.voicemail_details_layout);
        }

        /**
         * Flips the details area between visible and gone; in a layout without it, the call does
         * nothing.
         */
        void toggleExpanded() {
            if (detailsLayout != null) {
                detailsLayout.setVisibility(detailsLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        }

        public l getVoicemail() {
            return voicemail;
        }

        public ImageView getPlayButton() {
            return playButton;
        }

        public View getActionButton() {
            return actionButton;
        }

        public TextView getTitleText() {
            return titleText;
        }

        public SeekBar getProgressBar() {
            return progressBar;
        }

        public TextView getMarkReadButton() {
            return markReadButton;
        }

        public View getRowView() {
            return rowView;
        }

        public View getDetailsButton() {
            return detailsButton;
        }

        public View getExpandButton() {
            return expandButton;
        }

        public View getMenuButton() {
            return menuButton;
        }
    }
}
