package unnamed;

import java.util.Map;
import java.util.function.Function;

/**
 * Formats a map entry as "key=value".
 */
public final class StringTransform implements Function<Object, String> {
    // The argument is a variant selector from the original code; there is only one variant
    public StringTransform(int variant) {
    }

    @Override
    public String apply(Object item) {
        // Anything but a Map.Entry throws ClassCastException. A null key or value prints as
        // "null".
        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) item;
        return entry.getKey() + "=" + entry.getValue();
    }
}
