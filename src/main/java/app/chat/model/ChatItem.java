package app.chat.model;

/**
 * One row of a chat thread: a message or a room event. Rows are ordered by time stamp, and the
 * first row of each day shows the day header.
 */
public interface ChatItem {

    long getTimeStamp();

    boolean isShowDayView();

    void setShowDayView(boolean showDayView);
}
