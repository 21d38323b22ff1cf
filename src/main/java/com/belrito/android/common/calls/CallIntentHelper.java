/*
 * Builds intents aimed at the activity class given at construction and starts them through the
 * stored context. Each create method sets one action string so the target activity can tell the
 * requests apart. Only the voice-call, update and selected intents carry EXTRA_CALL_ID; the accept
 * and XSI intents carry no id. Each send method pairs a create method with context.startActivity.
 */
package com.belrito.android.common.calls;

import android.content.Context;
import android.content.Intent;

import app.util.IntentFactory;

/**
 * Helper class which allows the easy creation and sending of call Intents.
 */
public class CallIntentHelper {

    /**
     * The action names tell the requests apart, and EXTRA_CALL_ID carries the call's local id as
     * an int extra.
     */
    public static final String ACTION_VOICE_CALL = "action_voice_call";
    public static final String ACTION_VOICE_CALL_UPDATE = "action_voice_call_update";
    public static final String ACTION_XSI_CALL = "action_xsi_call";
    public static final String ACTION_ACCEPT_AUDIO_CALL = "action_accept_audio_call";
    public static final String ACTION_ACCEPT_VIDEO_CALL = "action_accept_video_call";
    public static final String ACTION_VOICE_CALL_SELECTED = "action_voice_call_selected";
    public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
    public static final int NO_CURRENT_CALL_ID = -1;

    private Context context;
    private Class<?> activity;

    public CallIntentHelper(Context context, Class<?> activity) {
        this.context = context;
        this.activity = activity;
    }

    public Intent createAcceptAudioCallIntent() {
        // Every intent starts from IntentFactory.newActivityIntent with the same stored context
        // and activity class, so all of them address one activity.
        Intent intent = IntentFactory.newActivityIntent(context, activity);
        intent.setAction(ACTION_ACCEPT_AUDIO_CALL);
        return intent;
    }

    public Intent createAcceptVideoCallIntent() {
        Intent intent = IntentFactory.newActivityIntent(context, activity);
        intent.setAction(ACTION_ACCEPT_VIDEO_CALL);
        return intent;
    }

    /**
     * Private and without the id extra; sendCallSelectedIntent adds EXTRA_CALL_ID itself after
     * creating it.
     */
    private Intent createVoipCallSelectedIntent() {
        Intent intent = IntentFactory.newActivityIntent(context, activity);
        intent.setAction(ACTION_VOICE_CALL_SELECTED);
        return intent;
    }

    public Intent createVoipCallIntent(int crtCallLocalId) {
        Intent intent = IntentFactory.newActivityIntent(context, activity);
        intent.setAction(ACTION_VOICE_CALL);
        intent.putExtra(EXTRA_CALL_ID, crtCallLocalId);
        return intent;
    }

    public Intent createVoipCallUpdateIntent(int crtCallLocalId) {
        Intent intent = IntentFactory.newActivityIntent(context, activity);
        intent.setAction(ACTION_VOICE_CALL_UPDATE);
        intent.putExtra(EXTRA_CALL_ID, crtCallLocalId);
        return intent;
    }

    public Intent createXsiCallIntent() {
        Intent intent = IntentFactory.newActivityIntent(context, activity);
        intent.setAction(ACTION_XSI_CALL);
        return intent;
    }

    /**
     * Starts the activity right away from the constructor's context, while the create methods only
     * return the intent for the caller to use.
     */
    public void sendCallIntent(int crtCallLocalId) {
        Intent intent = this.createVoipCallIntent(crtCallLocalId);
        context.startActivity(intent);
    }

    public void sendCallSelectedIntent(int crtCallLocalId) {
        Intent intent = this.createVoipCallSelectedIntent();
        intent.putExtra(EXTRA_CALL_ID, crtCallLocalId);
        context.startActivity(intent);
    }

    public void sendUpdateCallIntent(int crtCallLocalId) {
        Intent intent = this.createVoipCallUpdateIntent(crtCallLocalId);
        context.startActivity(intent);
    }

    public void sendXsiCallIntent() {
        Intent intent = this.createXsiCallIntent();
        context.startActivity(intent);
    }
}
