/*
 * Static helpers that copy, slice and join collections into new lists, sets and strings. The set
 * builders use LinkedHashSet, so duplicates collapse while first-seen order is kept. Each method
 * works only on its arguments and shares no state.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Collection helpers with Kotlin's semantics.
 */
public final class ListUtils {
    // Bit of Kotlin's default-argument mask that marks the transform as left to its default
    private static final int DEFAULT_TRANSFORM = 32;

    private ListUtils() {
    }

    public static <T> Set<T> toSet(Set<T> set) {
        return new LinkedHashSet<>(set);
    }

    // Everything after the first n elements; an empty list when n is at least the size
    public static <T> List<T> drop(List<T> list, int n) {
        // A negative count throws with Kotlin's message. With n = 5 on a three-element list, the
        // call takes subList(3, 3) and gives an empty list.
        if (n < 0) {
            throw new IllegalArgumentException("Requested element count " + n + " is less than zero.");
        }
        return new ArrayList<>(list.subList(Math.min(n, list.size()), list.size()));
    }

    public static String joinToString(Iterable<?> items, String separator,
            Function<Object, ? extends CharSequence> transform, int mask) {
        // The transform is used only when it is given and the default bit is clear. With mask 32,
        // items are joined with String.valueOf, which prints null as "null", even if a transform
        // was passed.
        boolean useTransform = transform != null && (mask & DEFAULT_TRANSFORM) == 0;
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            // The separator goes only between items: a, b, c with ", " gives "a, b, c", and an
            // empty iterable gives "".
            if (!first) {
                builder.append(separator);
            }
            first = false;
            builder.append(useTransform ? transform.apply(item) : String.valueOf(item));
        }
        return builder.toString();
    }

    public static String joinToString(byte[] bytes, String separator, ByteFormatter formatter) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(formatter.apply(bytes[i]));
        }
        return builder.toString();
    }

    // Used as an initial capacity: the exact size when known, otherwise 10
    public static int collectionSizeOrDefault(Iterable<?> items) {
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }

    public static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }

    public static <T> Set<T> setOf(T[] elements) {
        return new LinkedHashSet<>(Arrays.asList(elements));
    }

    public static void checkRangeEnd(int end, int size) {
        // Only an end past the size is rejected; an end equal to the size is allowed as an
        // exclusive bound.
        if (end > size) {
            throw new IndexOutOfBoundsException("toIndex (" + end + ") is greater than size (" + size + ").");
        }
    }
}
