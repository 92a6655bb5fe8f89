// Stand-in for the Philips display's SICP control port (the app talks to 127.0.0.1:5000), a
// device that is not here. It answers with nothing but what it was sent: a set stores its data,
// the neighbouring get code (code-1 or code+1) answers it back.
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
    private static final int MAX_KEPT = 64;

    private final ServerSocket server;
    private Thread acceptor;
    private final Set<Socket> connections = new HashSet<>();
    // All guarded by this: every well-formed packet as [command, data...], and per code the data
    // sets stored under it (latest last) with the order in which codes were last set.
    private final List<int[]> received = new ArrayList<>();
    private final Map<Integer, List<int[]>> values = new HashMap<>();
    private final Map<Integer, Long> setOrder = new HashMap<>();
    private long sets;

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

        // A get is a code whose neighbour holds values; the latest set of the two answers.
        Long below = setOrder.get(command - 1);
        Long above = setOrder.get(command + 1);
        if (below != null || above != null) {
            int setCode = above == null || (below != null && below > above) ? command - 1 : command + 1;
            int[] answer = answer(values.get(setCode), data);
            return answer != null ? frame(command, answer) : frame();
        }
        if (data.length > 0) {
            List<int[]> stored = values.computeIfAbsent(command, code -> new ArrayList<>());
            stored.removeIf(old -> Arrays.equals(old, data));
            stored.add(data);
            if (stored.size() > MAX_KEPT) {
                stored.remove(0);
            }
            setOrder.put(command, ++sets);
            return frame(0x00, ACK);
        }
        // A get of something never set: a short frame without command echo, so no value.
        return frame();
    }

    // Without arguments the latest data; with arguments the latest data that starts with them,
    // minus them, or null when no stored data does.
    private static int[] answer(List<int[]> stored, int[] args) {
        for (int i = stored.size() - 1; i >= 0; i--) {
            int[] data = stored.get(i);
            if (data.length >= args.length && Arrays.equals(data, 0, args.length, args, 0, args.length)) {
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
