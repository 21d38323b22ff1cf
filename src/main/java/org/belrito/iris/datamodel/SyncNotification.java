package org.belrito.iris.datamodel;

/**
 * One in-app system notification (network error, failed message, pending guest request, ...),
 * identified by its id. count -1 means "seen".
 */
public class SyncNotification {

    private int id;
    private String message;
    private String description;
    private long timestamp;
    private int count;
    private String key;

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public SyncNotification(int id) {
        this.id = id;
    }

    public SyncNotification(int id, String message, long timestamp) {
        this.id = id;
        this.message = message;
        this.timestamp = timestamp;
    }

    /**
     * Two notifications are the same entry when their ids match; the list of system
     * notifications keeps one entry per id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SyncNotification)) {
            return false;
        }
        return id == ((SyncNotification) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
