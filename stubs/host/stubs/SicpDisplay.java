// Stand-in for the Philips display's SICP control port (the app talks to 127.0.0.1:5000), a
// device that is not here. As a display does, it tells a get from a set by the command code: the
// get codes are those the app queries. A set is stored and ACKed. A get that reads back a value
// the app sets (0x71 backlight, 0x45 volume, 0x46 mute, 0xA4 cold start, 0x1B lock, 0x7C
// brightness, 0xAD source, 0xBA boot source, 0xB1 pixel shift, 0xF2 storage lock, 0x48 power LED,
// 0x19 power) answers that set code's latest data whose leading values match the get's arguments,
// minus them. Any other get (model, hours, tiling...), or one of a value not set yet, answers a
// short frame with no value.
// As a program: java stubs.SicpDisplay [port]   (listens on 127.0.0.1, port 5000 by default,
// until killed). In tests: SicpDisplay display = SicpDisplay.start(5000); ... display.received(),
// display.stored(code); display.close(). start(0) binds any free port, read with port().
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SicpDisplay implements Closeable {
    private static final int ACK = 0x06;
    private static final int NACK = 0x15;
    // The get codes the app queries (MainActivityTask's diagnostic, ScreenWakeTask)
    private static final Set<Integer> GETS = Set.of(0xA1, 0x15, 0x2F, 0x62, 0x59, 0x71, 0x45, 0x46, 0xA4, 0x1B,
            0x7C, 0xAD, 0xBA, 0x0F, 0x23, 0xB1, 0xF2, 0x48, 0x19, 0x91, 0xD3, 0x5B);
    // The gets that read back a value the app sets, each with the code that sets it
    private static final Map<Integer, Integer> READS_BACK = Map.ofEntries(Map.entry(0x71, 0x72),
            Map.entry(0x45, 0x44), Map.entry(0x46, 0x47), Map.entry(0xA4, 0xA3), Map.entry(0x1B, 0x1A),
            Map.entry(0x7C, 0x7D), Map.entry(0xAD, 0xAC), Map.entry(0xBA, 0xBB), Map.entry(0xB1, 0xB2),
            Map.entry(0xF2, 0xF1), Map.entry(0x48, 0x49), Map.entry(0x19, 0x18));

    private final ServerSocket server;
    private Thread acceptor;
    private final Set<Socket> connections = new HashSet<>();
    // Both guarded by this: every well-formed packet as [command, data...], and per set code the
    // data sent with it (latest last).
    private final List<int[]> received = new ArrayList<>();
    private final Map<Integer, List<int[]>> values = new HashMap<>();

    private SicpDisplay(ServerSocket server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        SicpDisplay display = start(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
        System.out.println("SICP display stand-in listening on 127.0.0.1:" + display.port());
        Thread.currentThread().join();
    }

    /** Listens on 127.0.0.1 at the port (0 = any free port) on a background thread. */
    public static SicpDisplay start(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        SicpDisplay display = new SicpDisplay(server);
        display.acceptor = new Thread(display::accept, "sicp-display");
        display.acceptor.setDaemon(true);
        display.acceptor.start();
        return display;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Every well-formed packet received so far, each as [command, data...]. */
    public synchronized List<int[]> received() {
        List<int[]> copy = new ArrayList<>();
        for (int[] packet : received) {
            copy.add(packet.clone());
        }
        return copy;
    }

    /** The data last stored by a set of this code, or null if none was. */
    public synchronized int[] stored(int code) {
        List<int[]> stored = values.get(code);
        return stored == null ? null : stored.get(stored.size() - 1).clone();
    }

    @Override
    public void close() throws IOException {
        server.close();
        // The port is free only once the thread blocked in accept has left it
        try {
            acceptor.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (connections) {
            for (Socket socket : connections) {
                socket.close();
            }
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                synchronized (connections) {
                    connections.add(socket);
                }
                Thread worker = new Thread(() -> serve(socket), "sicp-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // Closed, or a failed accept: the loop checks which.
            }
        }
    }

    // Each connection may carry several packets: [length, monitor, group, command, data..., checksum].
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            while (true) {
                s.setSoTimeout(0);
                int length = in.read();
                if (length < 0) {
                    return;
                }
                int[] packet = new int[Math.max(length, 1)];
                packet[0] = length;
                int count = 1;
                s.setSoTimeout(500);
                try {
                    while (count < length) {
                        int b = in.read();
                        if (b < 0) {
                            return;
                        }
                        packet[count++] = b;
                    }
                } catch (SocketTimeoutException e) {
                    // Shorter than its length byte says: a bad packet.
                }
                if (length < 5 || count < length || xor(packet, length - 1) != packet[length - 1]) {
                    in.skip(in.available());
                    out.write(frame(0x00, NACK));
                } else {
                    out.write(handle(packet[3], Arrays.copyOfRange(packet, 4, length - 1)));
                }
                out.flush();
            }
        } catch (IOException e) {
            // The app closed the connection, or close() did.
        } finally {
            synchronized (connections) {
                connections.remove(socket);
            }
        }
    }

    private synchronized byte[] handle(int command, int[] data) {
        int[] record = new int[data.length + 1];
        record[0] = command;
        System.arraycopy(data, 0, record, 1, data.length);
        received.add(record);

        if (GETS.contains(command)) {
            Integer setCode = READS_BACK.get(command);
            int[] answer = setCode == null ? null : answer(values.getOrDefault(setCode, List.of()), data);
            // No value: a short frame without command echo
            return answer != null ? frame(command, answer) : frame();
        }
        values.computeIfAbsent(command, code -> new ArrayList<>()).add(data);
        return frame(0x00, ACK);
    }

    // Without arguments the latest data; with arguments the latest data that starts with them,
    // minus them; null when no stored data leaves a value.
    private static int[] answer(List<int[]> stored, int[] args) {
        for (int i = stored.size() - 1; i >= 0; i--) {
            int[] data = stored.get(i);
            if (data.length > args.length && Arrays.equals(data, 0, args.length, args, 0, args.length)) {
                return Arrays.copyOfRange(data, args.length, data.length);
            }
        }
        return null;
    }

    private static byte[] frame(int command, int[] data) {
        int[] body = new int[data.length + 1];
        body[0] = command;
        System.arraycopy(data, 0, body, 1, data.length);
        return frame(body);
    }

    // [length, monitor 1, group 0, body..., checksum], the length counting the whole frame.
    private static byte[] frame(int... body) {
        int[] packet = new int[body.length + 4];
        packet[0] = packet.length;
        packet[1] = 1;
        packet[2] = 0;
        System.arraycopy(body, 0, packet, 3, body.length);
        packet[packet.length - 1] = xor(packet, packet.length - 1);
        byte[] bytes = new byte[packet.length];
        for (int i = 0; i < packet.length; i++) {
            bytes[i] = (byte) packet[i];
        }
        return bytes;
    }

    private static int xor(int[] values, int count) {
        int checksum = 0;
        for (int i = 0; i < count; i++) {
            checksum ^= values[i];
        }
        return checksum & 0xFF;
    }
}
