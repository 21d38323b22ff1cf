package org.belrito.iris.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.messaging.ChatTest;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.fragments.PaFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * On a tablet the home screen opens its screens in the dialog host (CommonDialogFragment), whose
 * toolbar the screen takes (a chat's name too); its close button shuts the host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class DialogHostTest {

    @Test
    public void tabletScreenOpensInDialogHost() {
        HomeScreenActivity home = TestApp.signIn(HomeScreenTest.ANNA, "anna123");
        TestApp.deliverPushToken();
        HomeScreenTest.openMenu(home, R.id.menu_assistant);
        CommonDialogFragment host = (CommonDialogFragment) home.getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        assertTrue(host.getChildFragmentManager().findFragmentById(R.id.content_frame) instanceof PaFragment);
        Toolbar toolbar = host.getContentToolbar();
        assertEquals("Assistant", ((TextView) toolbar.findViewById(R.id.toolbar_title)).getText().toString());

        TestApp.tapNavigation(toolbar);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("CommonDialogFragment"));

        // A chat from the conversation list: the person's name is on the host's toolbar.
        ChatTest.tapConversation(home, "Ben Keller");
        host = (CommonDialogFragment) home.getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        assertTrue(host.getChildFragmentManager().findFragmentById(R.id.content_frame) instanceof MessageDetailsFragment);
        assertEquals("Ben Keller", ((TextView) host.getContentToolbar().findViewById(R.id.toolbar_title)).getText().toString());
    }
}
