package org.belrito.iris.calls;

import android.view.View;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A directory user's full number, dialled with its country code, is looked up in the directory:
 * the call screen shows the name, as it does for the extension.
 */
@RunWith(RobolectricTestRunner.class)
public class FullNumberNameTest {

    @Test
    public void fullNumberShowsTheDirectoryName() {
        HomeScreenActivity home = Calls.signedIn();

        Calls.dial(home, "+41215550103");
        View screen = Calls.connectedCallScreen(home);
        TestApp.idleUntilLater(() -> "Carla Rossi".equals(Calls.text(screen, R.id.displayName)));
    }
}
