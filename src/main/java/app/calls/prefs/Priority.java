/*
 * Orders objects by an int priority, lower first, starting at 100 unless setPriority changes it.
 * equals and hashCode use only that number, so instances with equal priorities compare equal and
 * hash alike.
 */
package app.calls.prefs;

import androidx.annotation.NonNull;

public class Priority implements Comparable<Priority> {

    private int priority = 100;

    public Priority(String id) {
    }

    @Override
    public int compareTo(@NonNull Priority otherPriority) {

        if (priority < otherPriority.priority) {
            return -1;
        } else if (priority > otherPriority.priority) {
            return 1;
        } else {
            return 0;
        }
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Priority)) {
            return false;
        }
        return this.priority == ((Priority)obj).priority;
    }

    @Override
    public int hashCode() {
        return 817 + priority;
    }
}
