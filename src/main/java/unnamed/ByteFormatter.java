package unnamed;

import java.util.function.Function;

/**
 * Formats a byte as its unsigned decimal value, so (byte) 0xF3 gives "243".
 */
public final class ByteFormatter implements Function<Byte, String> {
    // The argument is a variant selector from the original code; there is only one variant
    public ByteFormatter(int variant) {
    }

    @Override
    public String apply(Byte value) {
        // The mask drops sign extension: (byte) -1 gives "255", not "-1".
        return String.valueOf(value & 0xFF);
    }
}
