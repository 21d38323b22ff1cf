/*
 * Runs one Robolectric test that starts the app from a fresh server and a launch, then captures
 * the first screen in two ways. It walks the visible view tree, printing every non-empty text, and
 * draws the window's root view into a bitmap that it saves as a PNG. Native graphics mode is what
 * makes that drawing produce real pixels.
 */
package org.belrito.iris;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The README's start command: the stand-in server, the Application from the manifest, then the launcher activity
 * and the screen it opens (its routing is StartupRoutingTest's); prints the screen and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startShowsFirstScreen() throws Exception {
        StandInServer server = TestApp.server();
        System.out.println("Stand-in server: " + server.baseUrl() + " (access code " + server.accessCode()
                + "; type the address as manual server)");
        TestApp.launch();
        // Takes whatever activity the launcher starts first, waiting up to 30 seconds for it.
        Activity shown = TestApp.next(Activity.class);
        StringBuilder screen = new StringBuilder();
        describe(shown.getWindow().getDecorView(), screen);
        System.out.println("Screen of " + shown.getClass().getSimpleName() + ":\n" + screen);
        View root = shown.getWindow().getDecorView();
        // A root view that was never laid out has zero size, and createBitmap throws for that.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, whose target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void describe(View view, StringBuilder out) {
        // Gone or invisible views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  [").append(view.getClass().getSimpleName()).append("] ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
