/*
 * Checks the bridge's Philips signage features against a local SICP display. Before each test, the
 * reported manufacturer and model are set to a Philips model and the display is started. The
 * display is closed after each test. Each test launches the player, calls the bridge and compares
 * what the display holds for a command byte with what the call should have sent. The last test
 * switches to another maker and checks that nothing reaches the display and that every call
 * answers false or empty.
 */
package fr.zalravo.signage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import stubs.SicpDisplay;

import static fr.zalravo.signage.PlayerTest.bridge;
import static fr.zalravo.signage.PlayerTest.web;
import static fr.zalravo.signage.TestSupport.advance;
import static fr.zalravo.signage.TestSupport.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The display's SICP port is 127.0.0.1:5000, served here by its stand-in
@RunWith(RobolectricTestRunner.class)
public class PhilipsTest {
    /**
     * Opened fresh for each test and closed again in close(), so every test starts with nothing
     * stored or received.
     */
    SicpDisplay display;

    @Before
    public void philipsDisplay() throws Exception {
        // isPhilipsSignage() is decided from these two Build values, as the last test shows by
        // switching them to another maker.
        ShadowBuild.setManufacturer("Philips");
        ShadowBuild.setModel("10BDL3051T");
        display = SicpDisplay.start(5000);
    }

    @After
    public void close() throws Exception {
        display.close();
    }

    @Test
    public void settersSendTheirPacketsWithinTheirRulesAndFailWhenNothingListens() throws Exception {
        SignageBridge bridge = bridge(launch("http://127.0.0.1:1").get());
        assertTrue(bridge.isPhilipsSignage());
        // The volume is sent as two equal values, so 40 is stored as {40, 40}.
        assertTrue(bridge.setPhilipsVolume(40));
        assertArrayEquals(new int[]{40, 40}, display.stored(0x44));
        // Out-of-range values are clamped rather than refused: 150 is sent as 100, with a leading
        // 0.
        assertTrue(bridge.setPhilipsBrightness(150));
        assertArrayEquals(new int[]{0, 100}, display.stored(0x7D));
        // An unknown source name sends nothing and answers false.
        assertFalse(bridge.setPhilipsInputSource("nowhere"));
        // Both values are clamped into 0..100: -3 becomes 0 and 250 becomes 100, each under its
        // own command byte.
        assertTrue(bridge.setPhilipsFrameCompensation(-3, 250));
        assertArrayEquals(new int[]{0, 0}, display.stored(0x5F));
        assertArrayEquals(new int[]{0, 100}, display.stored(0x68));
        // With the display closed the setter cannot deliver its packet, so it reports failure
        // instead of throwing.
        display.close();
        assertFalse(bridge.setPhilipsMonitorId(3));
    }

    @Test
    public void storedLockIsReleasedAtStartAndAppliedAgainAfterTwoHealthyMinutes() throws Exception {
        try (TestSupport.PageServer server = new TestSupport.PageServer(0)) {
            MainActivity first = launch(server.url()).get();
            // "lockAll" writes 2 under both lock command bytes.
            assertTrue(bridge(first).setPhilipsLock("lockAll"));
            assertArrayEquals(new int[]{2}, display.stored(0x1A));
            assertArrayEquals(new int[]{2}, display.stored(0x1C));

            // A second launch on the same preferences finds the stored lock and first releases it
            // (value 1) while lockRestorePending is set.
            MainActivity next = launch(server.url()).get();
            assertTrue(TestSupport.until(() -> next.lockRestorePending));
            assertArrayEquals(new int[]{1}, display.stored(0x1A));
            TestSupport.waitOutSplash(next);
            // At 20 s after the splash the lock is still released.
            advance(20000);
            assertArrayEquals(new int[]{1}, display.stored(0x1A));
            // This brings the total to 20000 + 100000 = 120000 ms, or two minutes. The lock is
            // then written back as 2 and philipsLockApplied is set.
            advance(100000);
            TestSupport.until(() -> display.stored(0x1A)[0] == 2);
            assertArrayEquals(new int[]{2}, display.stored(0x1A));
            assertTrue(next.philipsLockApplied);
        }
    }

    @Test
    public void screenOffTurnsTheBacklightOffAndScreenOnPowersTheDisplayBackOn() throws Exception {
        MainActivity activity = launch("http://127.0.0.1:1").get();
        // Turning the screen off sets the backlight value to 1 and marks the activity dimmed.
        bridge(activity).screenOff();
        assertTrue(TestSupport.until(() -> activity.dimmed));
        assertArrayEquals(new int[]{1}, display.stored(0x72));
        // The display was switched off meanwhile (power state 1)
        assertTrue(MainActivity.sendSicp("power-off", 0x18, 1));
        // Screen on clears the backlight value to 0. Because the power state was left at 1, it
        // also sends power state 2.
        bridge(activity).screenOn();
        assertTrue(TestSupport.until(() -> !activity.dimmed));
        assertArrayEquals(new int[]{0}, display.stored(0x72));
        assertArrayEquals(new int[]{2}, display.stored(0x18));
    }

    @Test
    public void diagnosticReportReachesThePage() throws Exception {
        MainActivity activity = launch("http://127.0.0.1:1").get();
        SignageBridge bridge = bridge(activity);
        // These three calls give the diagnostic report known values to read back.
        bridge.setPhilipsInputSource("hdmi2");
        bridge.setPhilipsAutoSignal("all");
        bridge.setPhilipsBrightness(70);
        bridge.getPhilipsDiag();
        // The report is built off the UI thread and delivered as JavaScript, so the test polls the
        // last evaluated script.
        TestSupport.until(() -> String.valueOf(web(activity).getLastEvaluatedJavascript()).contains("sls-philips-diag"));
        String event = web(activity).getLastEvaluatedJavascript();
        assertTrue(event, event.startsWith("window.dispatchEvent(new CustomEvent('sls-philips-diag',{detail:\""));
        // The source is read back past the auto-signal set of its neighbouring code; hours were never given
        assertTrue(event, event.contains("philipsBrightness=70;") && event.contains("philipsSource=hdmi2")
                && !event.contains("philipsHours"));
    }

    @Test
    public void ledColorSendsTheLedFrameOnA10BdlAndATw1025RefusesAnUnknownMode() throws Exception {
        SignageBridge bridge = bridge(launch("http://127.0.0.1:1").get());
        // On the 10BDL model, a named colour becomes the frame {1, R, G, B}, so green is {1, 0,
        // 255, 0}.
        assertTrue(bridge.setLedColor("green"));
        assertArrayEquals(new int[]{1, 0, 255, 0}, display.stored(243));
        // getLedDiag() records the colour, that it was sent, and the ack bytes received back.
        assertTrue(bridge.getLedDiag(), bridge.getLedDiag().startsWith("philips green sent ack=[6 1 0 0 6 "));
        // A hex colour is split into bytes: FF, 80 and 00 become 255, 128 and 0.
        assertTrue(bridge.setLedColor("#FF8000"));
        assertArrayEquals(new int[]{1, 255, 128, 0}, display.stored(243));
        // "off" sends a leading 0, which switches the LED off.
        assertTrue(bridge.setLedColor("off"));
        assertArrayEquals(new int[]{0, 255, 0, 0}, display.stored(243));

        // After the model changes to TW1025, "blue" is refused and the call answers false.
        ShadowBuild.setModel("TW1025");
        assertFalse(bridge.setLedColor("blue"));
    }

    @Test
    public void otherDisplaysAnswerFalseAndAnEmptyReport() throws Exception {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Panel");
        MainActivity activity = launch("http://127.0.0.1:1").get();
        SignageBridge bridge = bridge(activity);
        assertFalse(bridge.isPhilipsSignage());
        assertFalse(bridge.setPhilipsVolume(10));
        assertFalse(bridge.setLedColor("green"));
        bridge.getPhilipsDiag();
        TestSupport.until(() -> String.valueOf(web(activity).getLastEvaluatedJavascript()).contains("sls-philips-diag"));
        // The event is still dispatched, with an empty detail string, so the page always gets an
        // answer.
        assertEquals("window.dispatchEvent(new CustomEvent('sls-philips-diag',{detail:\"\"}))", web(activity).getLastEvaluatedJavascript());
        // None of the refused calls opened a connection to the display.
        assertTrue(display.received().isEmpty());
    }
}
