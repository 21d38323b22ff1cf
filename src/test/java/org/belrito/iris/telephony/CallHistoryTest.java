package org.belrito.iris.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import androidx.lifecycle.ViewModelProvider;

import app.actions.CallHistoryManager;
import app.actions.CallSettingsStore;
import app.actions.XsiSessionManager;
import app.chat.viewmodel.CallLogViewModel;

import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.l;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.CallLogEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Recent calls: the signed-in session loads the call logs from the telephony server into the
 * local history; the list the history screens observe (CallLogViewModel) has placed, received and
 * missed calls, newest first. Deleting an entry on the server removes it from the next load.
 * The first commit has no recent-calls screen and no caller of the delete requests, so the test
 * takes their place.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {

    @Test
    public void recentCallsNewestFirstAndDeletedEntryIsGone() throws Exception {
        HomeScreenActivity home = TestApp.signIn(Xsi.ANNA, Xsi.ANNA_PASSWORD);
        CallLogViewModel model = new ViewModelProvider(home).get(CallLogViewModel.class);
        List<List<CallLogEntity>> seen = new ArrayList<>();
        model.getContacts().observe(home, seen::add);
        // a history screen reloads when the call logs were written
        CallSettingsStore.getInstance().registerObserver(new ContentObserver(new Handler(home.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (uri != null && uri.toString().startsWith("observer:calllogs_update")) {
                    model.getContacts();
                }
            }
        });
        TestApp.idleUntil(() -> size(seen) == 3);

        List<CallLogEntity> calls = seen.get(seen.size() - 1);
        assertEquals("Ben Keller", calls.get(0).getName());
        assertEquals(Integer.valueOf(l.KIND_PLACED), calls.get(0).getType());
        assertEquals("+41215550103", calls.get(1).getNumber());
        assertEquals(Integer.valueOf(l.KIND_RECEIVED), calls.get(1).getType());
        assertEquals("+41445550180", calls.get(2).getNumber());
        assertEquals(Integer.valueOf(l.KIND_MISSED), calls.get(2).getType());
        assertTrue(calls.get(0).getTime() > calls.get(1).getTime());

        // the placed call is deleted on the server; the next load no longer has it
        l placed = ((CallLogData) CallSettingsStore.getInstance().getFeature(218).getData()).getCallLogs().get(0);
        assertEquals("Ben Keller", placed.m());
        assertTrue(XsiSessionManager.getInstance().getConnection().isAllowed(placed));
        assertFalse(Xsi.get("/directories/CallLogs").contains("Ben Keller"));
        CallHistoryManager.getInstance().requestCallLogs(true);
        TestApp.idleUntil(() -> size(seen) == 2);
        assertEquals("+41215550103", seen.get(seen.size() - 1).get(0).getNumber());
    }

    private static int size(List<List<CallLogEntity>> seen) {
        List<CallLogEntity> last = seen.isEmpty() ? null : seen.get(seen.size() - 1);
        return last == null ? -1 : last.size();
    }
}
