package app.listeners;

import com.belrito.android.xsilibrary.core.l;

/**
 * Told when an unread voicemail is played for the first time.
 */
public interface MessageReadListener {

    void onMessageRead(l voicemail);
}
