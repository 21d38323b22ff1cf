/*
 * Keeps the recording state of the current call in one process-wide instance and drives the VoIP
 * engine's recording calls for it. Each of start, stop, pause and resume first looks up the
 * current call's id through CallController, getting -1 when there is no controller or no call.
 * Each then updates the recording and paused flags. pause and resume act only after start has set
 * recording, and resetRecording clears both flags without calling the engine.
 */
package app.conversation;

import app.logging.Logger2;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

/**
 * Recording of the current VoIP call: the recording mode ("on-demand", "on-demand-user-start",
 * "always-pause-resume"), and start, stop, pause and resume through the VoIP engine.
 */
public class CallRecordingManager {

    private static final String TAG = Logger2.tagFor(CallRecordingManager.class);

    private static CallRecordingManager instance;

    private String recordingMode = "on-demand";

    private boolean recordingEnabled = true;

    private boolean recording;

    private boolean paused;

    public static synchronized CallRecordingManager getInstance() {
        if (instance == null)
            instance = new CallRecordingManager();
        return instance;
    }

    public boolean isRecordingEnabled() {
        CallController controller = CallController.getInstance();
        // Both the local flag and the controller's UC configuration must allow recording; with no
        // controller the answer is false.
        return recordingEnabled && controller != null && controller.getUCConfiguration().isCallRecording();
    }

    public String getRecordingMode() {
        return recordingMode;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isPaused() {
        return paused;
    }

    private int currentCallId() {
        CallController controller = CallController.getInstance();
        Call call = controller != null ? controller.getCurrentCall() : null;
        // -1 stands for "no call", and start, stop, pause and resume test for it before reaching
        // the engine.
        return call != null ? call.getId() : -1;
    }

    public void start() {
        int callId = currentCallId();
        if (callId == -1)
            return;
        CallController.getInstance().getVoipManager().startCallRecording(callId);
        recording = true;
        paused = false;
    }

    public void stop() {
        int callId = currentCallId();
        if (callId != -1)
            CallController.getInstance().getVoipManager().stopCallRecording(callId);
        // The flags are cleared even when there is no current call, so stopping after the call has
        // ended still leaves the state not recording.
        recording = false;
        paused = false;
    }

    public void pause() {
        int callId = currentCallId();
        // Only a recording begun by start can be paused or resumed; the paused flag itself is not
        // consulted.
        if (callId == -1 || !recording)
            return;
        CallController.getInstance().getVoipManager().pauseCallRecording(callId);
        paused = true;
    }

    public void resume() {
        int callId = currentCallId();
        if (callId == -1 || !recording)
            return;
        CallController.getInstance().getVoipManager().resumeCallRecording(callId);
        paused = false;
    }

    /**
     * A new first call starts without recording.
     */
    public void resetRecording() {
        Logger2.debug(TAG, "resetRecording");
        // Only the local flags change here; the engine is not asked to stop anything.
        recording = false;
        paused = false;
    }
}
