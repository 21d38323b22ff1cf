package org.belrito.iris.datamodel;

import org.belrito.iris.datamodel.db.Contact2;

/**
 * The two sides of a one-to-one chat, serialised to JSON for the hub page.
 */
public class ChatParticipants {

    /**
     * One side of the chat as the hub page reads it.
     */
    public static class Participant {
        String jid;
        String userId;
        String displayName;

        Participant(Contact2 contact) {
            if (contact != null) {
                jid = contact.getJid();
                userId = contact.getUserId();
                displayName = contact.getDisplayName();
            }
        }
    }

    Participant me;
    Participant peer;

    public static ChatParticipants create(Contact2 me, Contact2 peer) {
        ChatParticipants participants = new ChatParticipants();
        participants.me = new Participant(me);
        participants.peer = new Participant(peer);
        return participants;
    }
}
