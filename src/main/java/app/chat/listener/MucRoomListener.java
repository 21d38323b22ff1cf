/*
 * Declares two callbacks, each keyed by a tag: one for room updates and one for participant
 * changes.
 */
package app.chat.listener;

import com.belrito.android.umslibrary.model.MUCParticipant;

public interface MucRoomListener {
    void onRoomUpdated(String tag, String reason);

    void onParticipantChanged(String tag, MUCParticipant participant);
}
