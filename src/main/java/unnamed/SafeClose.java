package unnamed;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing a resource after a failure without hiding that failure.
 */
public final class SafeClose {
    private SafeClose() {
    }

    // With a pending failure, a close error is attached to it as suppressed instead of replacing it
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) {
            return;
        }
        // With no failure pending, a close error is thrown to the caller.
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
