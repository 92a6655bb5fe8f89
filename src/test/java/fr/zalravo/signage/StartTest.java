/*
 * Runs the start command's host in-process: system properties give it the server URL, how many
 * seconds to run and a semicolon-separated list of bridge calls. Its console output is then read
 * back for the overlay states it passed through and each call's result.
 */
package fr.zalravo.signage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.zalravo.signage.start.Start;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startRunsThePlayerOnTheGivenServerAndMakesTheBridgeCalls() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (TestSupport.PageServer server = new TestSupport.PageServer(0)) {
            System.setProperty("sls.server", server.url());
            // The host runs for 4 s. Each call is a method name, optionally followed by a space
            // and one argument.
            System.setProperty("sls.seconds", "4");
            System.setProperty("sls.calls", "getAppVersion;setVolume 30");
            PrintStream console = System.out;
            // System.out is swapped for a capture stream so the host's printout can be checked,
            // and restored in finally even if run() throws.
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            try {
                new Start.Host().run();
            } finally {
                System.setOut(console);
            }
            String output = printed.toString("UTF-8");
            assertTrue(server.requests.toString(), server.requests.contains("GET /player"));
            assertTrue(output, output.contains("overlay: Reconnexion au serveur… | " + server.url() + "/player"));
            // "(no overlay)" is printed once the page has loaded and the overlay is gone.
            assertTrue(output, output.contains("overlay: (no overlay)"));
            assertTrue(output, output.contains("call getAppVersion -> 1.2.26\n"));
            // Each call's result is printed as "call <text> -> <value>" followed by a newline.
            assertTrue(output, output.contains("call setVolume 30 -> true\n"));
        }
    }
}
