/*
 * Checks the second-screen support. A display that takes presentations is added to Robolectric's
 * display manager. The player's presentation then loads the same player page with face=2 and
 * carries its own bridge. It is dropped when the display goes away. A separate test starts
 * ScreenTwoActivity on a chosen display and reads its title, tech line and a line comparing the
 * requested display with the one it landed on.
 */
package fr.zalravo.signage;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static fr.zalravo.signage.TestSupport.advance;
import static fr.zalravo.signage.TestSupport.launch;
import static fr.zalravo.signage.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecondScreenTest {
    // An HDMI display that takes presentations, plugged in
    static int addPresentationDisplay() {
        // A new display is added with a 480x320 dp configuration.
        int id = ShadowDisplayManager.addDisplay("w480dp-h320dp");
        // Robolectric adds displays as built-in ones. This callback marks the display external and
        // able to take presentations.
        Consumer<DisplayConfig> external = config -> {
            config.type = Display.TYPE_EXTERNAL;
            config.flags |= Display.FLAG_PRESENTATION;
        };
        // changeDisplay is called by reflection, with the display id and the callback as its
        // parameters.
        ReflectionHelpers.callStaticMethod(ShadowDisplayManager.class, "changeDisplay",
                ReflectionHelpers.ClassParameter.from(int.class, id), ReflectionHelpers.ClassParameter.from(Consumer.class, external));
        return id;
    }

    @Test
    public void presentationDisplayShowsTheSecondFaceUntilItIsRemoved() throws Exception {
        try (TestSupport.PageServer server = new TestSupport.PageServer(0)) {
            // The player page is replaced by a short page so the face load is cheap to check.
            server.page("/player", "text/html", "<html>face</html>");
            // The URL is given with a trailing slash, yet the face loads server.url() +
            // "/player?face=2" without a doubled slash.
            ActivityController<MainActivity> controller = launch(server.url() + "/");
            MainActivity activity = controller.get();
            assertNull(activity.secondScreen);
            // Plugged in while the player is paused (a display keeps the flags it was first seen with)
            controller.pause();
            // The display is added while the activity is paused, and the presentation is set up
            // once it resumes.
            int display = addPresentationDisplay();
            controller.resume();
            settle();
            assertTrue(activity.secondScreen.isShowing());
            assertEquals(display, activity.secondScreen.getDisplay().getDisplayId());
            ShadowWebView face = (ShadowWebView) shadowOf(activity.secondScreen.webView);
            assertEquals(server.url() + "/player?face=2", face.getLastLoadedUrl());
            settle();
            assertTrue(server.requests.contains("GET /player?face=2"));
            // Its own bridge captures its own view
            SignageBridge bridge = (SignageBridge) face.getJavascriptInterface("SLSAndroid");
            AtomicReference<String> frame = new AtomicReference<>();
            // captureFrame runs on its own thread while the loop below keeps moving the main
            // looper in 10 ms steps until that thread ends.
            Thread page = new Thread(() -> frame.set(bridge.captureFrame(200)));
            page.start();
            while (page.isAlive()) {
                advance(10);
            }
            // The capture comes back as a JPEG data URL in base64.
            assertTrue(frame.get().startsWith("data:image/jpeg;base64,"));

            // Removing the display dismisses the presentation and clears secondScreen.
            ShadowDisplayManager.removeDisplay(display);
            settle();
            assertNull(activity.secondScreen);
        }
    }

    @Test
    public void screenTwoActivityShowsItsTitleTechAndDisplayCheck() {
        int display = addPresentationDisplay();
        // The launch options place the activity on the added display, while the displayId extra
        // says which display it is meant for.
        Bundle onScreenTwo = ActivityOptions.makeBasic().setLaunchDisplayId(display).toBundle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenTwoActivity.class)
                .putExtra("displayId", display).putExtra("color", Color.RED).putExtra("tech", "2 · Presentation");
        ScreenTwoActivity screen = Robolectric.buildActivity(ScreenTwoActivity.class, intent, onScreenTwo).setup().get();
        LinearLayout content = (LinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("ÉCRAN 2", ((TextView) content.getChildAt(0)).getText().toString());
        assertEquals("2 · Presentation", ((TextView) content.getChildAt(1)).getText().toString());
        // When the requested and actual display ids match, the third line shows both ids and a
        // tick.
        assertEquals("display cible=" + display + "  réel=" + display + "  ✓ bon écran", ((TextView) content.getChildAt(2)).getText().toString());
        // current points at the most recently created ScreenTwoActivity.
        assertEquals(screen, ScreenTwoActivity.current);

        // The requested id no longer matches the display the activity lands on, so the check line
        // reports the wrong screen.
        intent.putExtra("displayId", display + 5);
        ScreenTwoActivity wrong = Robolectric.buildActivity(ScreenTwoActivity.class, intent, onScreenTwo).setup().get();
        content = (LinearLayout) ((ViewGroup) wrong.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) content.getChildAt(2)).getText().toString().endsWith("✗ atterri sur le mauvais écran"));
        wrong.finish();
    }
}
