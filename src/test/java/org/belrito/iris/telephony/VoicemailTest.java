package org.belrito.iris.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.audio.VoicemailAdapter;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.core.l;
import com.swisscom.businesstelephony.android.R;

import java.lang.reflect.Constructor;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.home.HomeScreenTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Voicemail: the list of the user's messages from the telephony server, newest first; playing
 * one downloads it and starts the player, which marks it read on the server; a message is deleted
 * on the server. The home screen's voicemail badge follows the server's message-waiting notices.
 * The voicemail screen is opened from the home menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoicemailTest.VoicePlayer.class)
public class VoicemailTest {

    /** The device's media engine, which finds the audio track of a voice message. */
    @Implements(MediaPlayer.class)
    public static class VoicePlayer extends ShadowMediaPlayer {
        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() throws ReflectiveOperationException {
            Constructor<MediaPlayer.TrackInfo> track = MediaPlayer.TrackInfo.class.getDeclaredConstructor(int.class, MediaFormat.class);
            track.setAccessible(true);
            return new MediaPlayer.TrackInfo[]{track.newInstance(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO,
                    MediaFormat.createAudioFormat("audio/raw", 8000, 1))};
        }
    }

    @Test
    public void listPlayMarkReadAndDelete() {
        // the device's media engine plays a stored message as 2 s of audio
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // the VoIP client signs in and hears the server's message-waiting notices
        TestApp.server().grantClientLicence(Xsi.ANNA);
        HomeScreenActivity home = TestApp.signIn(Xsi.ANNA, Xsi.ANNA_PASSWORD);
        TextView badge = home.findViewById(R.id.badge_voicemail);
        TestApp.idleUntil(() -> CallController.getInstance().isSipConnected() && "1".contentEquals(badge.getText()));
        // and has free storage
        ShadowStatFs.registerStats(home.getCacheDir(), 100000, 50000, 50000);
        HomeScreenTest.openMenu(home, R.id.menu_voicemail);
        RecyclerView list = home.findViewById(R.id.recycler_view);
        VoicemailAdapter adapter = (VoicemailAdapter) list.getAdapter();
        idleUntilShown(() -> list.getChildCount() == 2);
        View newest = list.getChildAt(0);
        assertEquals("David Huber", text(newest, R.id.voicemail_title));
        assertEquals("0:12", text(newest, R.id.voicemail_duration));
        assertEquals(home.getString(R.string.voicemail_action_button_mark_read), text(newest, R.id.voicemail_mark_read));
        assertEquals(home.getString(R.string.voicemail_action_button_mark_new), text(list.getChildAt(1), R.id.voicemail_mark_read));

        // the speaker switch is off until a message plays
        assertFalse(newest.findViewById(R.id.voicemail_action).isEnabled());
        // the first tap downloads the message, the second plays it
        newest.findViewById(R.id.voicemail_play).performClick();
        TestApp.idleUntil(() -> adapter.findDownloadedFile(adapter.getVoicemails().get(0)) != null);
        list.getChildAt(0).findViewById(R.id.voicemail_play).performClick();
        TestApp.idleUntil(() -> Xsi.get("/VoiceMessagingMessages").split("<read>true</read>").length == 3);
        idleUntilShown(() -> home.getString(R.string.voicemail_action_button_mark_new)
                .equals(text(list.getChildAt(0), R.id.voicemail_mark_read)));
        TestApp.idleUntil(() -> badge.getVisibility() == View.GONE);

        // the expanded row's speaker switch sends the playback to the speaker
        list.getChildAt(0).findViewById(R.id.voicemail_expand).performClick();
        assertTrue(list.getChildAt(0).findViewById(R.id.voicemail_action).isEnabled());
        list.getChildAt(0).findViewById(R.id.voicemail_action).performClick();
        AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        TestApp.idleUntil(audio::isSpeakerphoneOn);
        idleUntilShown(() -> home.getString(R.string.speakerOnDescription).equals(text(list.getChildAt(0), R.id.voicemail_action)));
        // and goes off when the message has played
        idleUntilShown(() -> !list.getChildAt(0).findViewById(R.id.voicemail_action).isEnabled() && !audio.isSpeakerphoneOn());

        // delete the older message
        list.getChildAt(1).findViewById(R.id.voicemail_expand).performClick();
        list.getChildAt(1).findViewById(R.id.voicemail_menu).performClick();
        idleUntilShown(() -> list.getChildCount() == 1);
        assertFalse(Xsi.get("/VoiceMessagingMessages").contains("+41445550181"));
        assertTrue(Xsi.get("/VoiceMessagingMessages").contains("+41215550104"));
    }

    /** Play on another message while one is paused plays that message, which is then marked read. */
    @Test
    public void playAnotherWhileOneIsPaused() {
        RecyclerView list = openVoicemail().findViewById(R.id.recycler_view);
        // play the older (read) message, then pause it
        play(list, 1);
        list.getChildAt(1).findViewById(R.id.voicemail_play).performClick();
        TestApp.idle();
        // the newest message plays and is marked read
        list.getChildAt(0).findViewById(R.id.voicemail_play).performClick();
        TestApp.idleUntil(() -> Xsi.get("/VoiceMessagingMessages").split("<read>true</read>").length == 3);
    }

    /** Leaving the screen while a message plays lets the screen sleep and the audio leave call mode. */
    @Test
    public void leavingWhilePlayingReleasesScreenAndAudioMode() {
        HomeScreenActivity home = openVoicemail();
        play(home.findViewById(R.id.recycler_view), 0);
        home.getOnBackPressedDispatcher().onBackPressed();
        TestApp.idle();
        assertEquals(0, home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) home.getSystemService(Context.AUDIO_SERVICE)).getMode());
    }

    /** Anna's voicemail screen with both messages downloaded; the player plays each for a minute. */
    private static HomeScreenActivity openVoicemail() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        TestApp.server().grantClientLicence(Xsi.ANNA);
        HomeScreenActivity home = TestApp.signIn(Xsi.ANNA, Xsi.ANNA_PASSWORD);
        TestApp.idleUntil(() -> CallController.getInstance().isSipConnected());
        ShadowStatFs.registerStats(home.getCacheDir(), 100000, 50000, 50000);
        HomeScreenTest.openMenu(home, R.id.menu_voicemail);
        RecyclerView list = home.findViewById(R.id.recycler_view);
        VoicemailAdapter adapter = (VoicemailAdapter) list.getAdapter();
        idleUntilShown(() -> list.getChildCount() == 2);
        for (int row = 0; row < 2; row++) {
            l voicemail = adapter.getVoicemails().get(row);
            list.getChildAt(row).findViewById(R.id.voicemail_play).performClick();
            TestApp.idleUntil(() -> adapter.findDownloadedFile(voicemail) != null);
        }
        return home;
    }

    /** Taps play on the row and waits until the message plays (its speaker switch is on). */
    private static void play(RecyclerView list, int row) {
        list.getChildAt(row).findViewById(R.id.voicemail_play).performClick();
        idleUntilShown(() -> list.getChildAt(row).findViewById(R.id.voicemail_action).isEnabled());
    }

    /** Waits while the screen's clock runs, so the list lays out its changes. */
    private static void idleUntilShown(java.util.function.BooleanSupplier condition) {
        TestApp.idleUntil(() -> {
            TestApp.idleFor(100);
            return condition.getAsBoolean();
        });
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
