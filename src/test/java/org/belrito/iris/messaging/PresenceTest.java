package org.belrito.iris.messaging;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.swisscom.businesstelephony.android.R;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.belrito.iris.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Presence: the status another user sets shows in the header of the conversation with them.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    @Test
    public void peerStatusShowsInConversation() throws Exception {
        setStatusOnServer(ChatTest.BEN, "ben123", "{\"show\":\"dnd\",\"priority\":100}");
        Fragment details = ChatTest.openChatWithBen();
        TextView status = details.getActivity().findViewById(R.id.content_tool_bar).findViewById(R.id.toolbar_subtitle);
        // Do not disturb without a more precise priority reads "Busy".
        TestApp.runUntil(() -> status.getVisibility() == View.VISIBLE && "Busy".contentEquals(status.getText()));
    }

    /** What Ben's own client sends when he sets his status. */
    static void setStatusOnServer(String user, String password, String json) throws Exception {
        Request request = new Request.Builder()
                .url(TestApp.server().baseUrl() + "/ums/presence/device1")
                .header("Authorization", Credentials.basic(user, password))
                .put(RequestBody.create(MediaType.get("application/json"), json))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.isSuccessful());
        }
    }
}
