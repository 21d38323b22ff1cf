/*
 * Opens Ben's conversation through ChatTest, long-presses message rows with synthesized touch
 * events, then reads and taps the entries of the bottom sheet that opens. The helpers read
 * whichever dialog Robolectric recorded last, so each longPress must come before the actions or
 * tapAction call that inspects its sheet.
 */
package org.belrito.iris.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A long press on a message of a conversation offers its actions: copy puts the text on the
 * clipboard; delete (own messages only) takes it off the list and out of the database.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActionsTest {

    /**
     * Row 0 is Ben's message and offers only Copy; row 1 is Anna's own reply and offers
     * Copy,Delete, so action index 1 there is Delete.
     */
    @Test
    public void copyAndDeleteMessage() {
        Fragment details = ChatTest.openChatWithBen();
        RecyclerView chat = details.getView().findViewById(R.id.chat_list);
        TestApp.idleUntil(() -> chat.getAdapter().getItemCount() == 2);

        longPress(chat, 0);
        assertEquals("Copy", actions());
        tapAction(0);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hi Anna, do you have a minute?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPress(chat, 1);
        assertEquals("Copy,Delete", actions());
        tapAction(1);
        // Deletion is checked in two places: the adapter shrinks to one row and ChatTest.stored no
        // longer finds the body in the local history.
        TestApp.idleUntil(() -> chat.getAdapter().getItemCount() == 1);
        assertNull(ChatTest.stored("Sure, call me."));
    }

    /** Holds a finger on a row of the list until the long press is reported. */
    private static void longPress(RecyclerView list, int position) {
        // The row may not be bound or laid out yet; findViewHolderForAdapterPosition stays null
        // until it is, so the helper waits.
        TestApp.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The row's left and top are relative to the list, which is the coordinate space
        // dispatchTouchEvent on the list expects; a row at left 0 and width 480 gives x = 240.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // Both events share this down time so the list treats them as one gesture.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The clock is advanced past the platform's long-press timeout, plus a 100 ms margin,
        // while the finger is still down, so the long-press callback fires before the up event.
        TestApp.idleFor(ViewConfiguration.getLongPressTimeout() + 100);
        list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        TestApp.idle();
    }

    private static RecyclerView actionList() {
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        // Returns null once the sheet has been dismissed.
        return sheet.isShowing() ? sheet.findViewById(R.id.action_list) : null;
    }

    private static String actions() {
        RecyclerView list = actionList();
        StringBuilder out = new StringBuilder();
        // Only the rows currently attached as children are read, joined by commas with none
        // trailing, e.g. two rows give "Copy,Delete".
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(i > 0 ? "," : "").append(((TextView) list.getChildAt(i).findViewById(R.id.action_text)).getText());
        }
        return out.toString();
    }

    private static void tapAction(int position) {
        // The index is a child index of the action list, matching the order that actions()
        // reports.
        actionList().getChildAt(position).performClick();
        TestApp.idle();
    }
}
