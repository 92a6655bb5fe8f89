package fr.zalravo.signage.start;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startRunsThePlayerOnTheGivenServerAndMakesTheBridgeCalls() throws Exception {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        StringBuilder requests = new StringBuilder();
        server.createContext("/", exchange -> {
            requests.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append('\n');
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("sls.server", "http://127.0.0.1:" + server.getAddress().getPort());
        System.setProperty("sls.seconds", "4");
        System.setProperty("sls.calls", "getAppVersion;setVolume 30");
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            new Start.Host().run();
        } finally {
            System.setOut(console);
            server.stop(0);
        }
        String output = printed.toString("UTF-8");
        assertTrue(requests.toString(), requests.toString().contains("GET /player\n"));
        assertTrue(output, output.contains("overlay: Reconnexion au serveur… | http://127.0.0.1:" + server.getAddress().getPort() + "/player"));
        assertTrue(output, output.contains("overlay: (no overlay)"));
        assertTrue(output, output.contains("call getAppVersion -> 1.2.26\n"));
        assertTrue(output, output.contains("call setVolume 30 -> true\n"));
    }
}
