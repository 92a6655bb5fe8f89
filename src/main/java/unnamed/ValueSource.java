package unnamed;

/**
 * Where a ResultHolder's value comes from.
 */
public interface ValueSource {
    /**
     * Its result is the value a ResultHolder is given.
     */
    Object getValue();
}
