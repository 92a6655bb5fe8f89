package unnamed;

/**
 * What is known about the real time, shared between threads; null while unknown.
 */
public final class ClockState {
    // Last real time (epoch milliseconds) learned from the server
    public static volatile Long lastKnownMillis;
    // How far this device's clock is from the server's, in milliseconds
    public static volatile Long clockOffsetMs;

    private ClockState() {
    }
}
