/*
 * Sorts room participants for a list: owners come ahead of everyone else, then first name, last
 * name and jid decide in turn, each compared without regard to case and with null fields counted
 * as empty text.
 */
package org.belrito.iris.util;

import com.belrito.android.umslibrary.model.MUCParticipant;

import java.util.Comparator;

/**
 * Orders room participants for display: the owner first, then by first and last name ignoring
 * case, then by jid.
 */
public class ParticipantComparator implements Comparator<MUCParticipant> {

    @Override
    public int compare(MUCParticipant left, MUCParticipant right) {
        boolean leftOwner = "Owner".equalsIgnoreCase(left.getAffiliation());
        boolean rightOwner = "Owner".equalsIgnoreCase(right.getAffiliation());
        if (leftOwner != rightOwner) {
            return leftOwner ? -1 : 1;
        }
        int result = compareText(left.getFirstName(), right.getFirstName());
        if (result == 0) {
            result = compareText(left.getLastName(), right.getLastName());
        }
        if (result == 0) {
            result = compareText(left.getJid(), right.getJid());
        }
        return result;
    }

    private static int compareText(String left, String right) {
        // Null counts as "", so a participant with no first name sorts ahead of one named "Anna",
        // while "anna" and "ANNA" tie and pass the decision on to the next field.
        return (left == null ? "" : left).compareToIgnoreCase(right == null ? "" : right);
    }
}
