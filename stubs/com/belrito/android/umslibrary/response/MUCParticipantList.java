// Stand-in for the maker's messaging-server model library: the MUCParticipantList bean, written from the app's calls.
package com.belrito.android.umslibrary.response;

import java.util.List;
import com.belrito.android.umslibrary.model.MUCParticipant;

/**
 * Stand-in for the messaging-server client library: room participant list reply.
 */
public class MUCParticipantList {

    private ResponseStatus status;
    private List<MUCParticipant> participants;

    public ResponseStatus getStatus() {
        return status;
    }

    public List<MUCParticipant> getParticipants() {
        return participants;
    }

}
