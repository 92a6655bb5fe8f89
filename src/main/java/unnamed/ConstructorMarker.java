package unnamed;

/**
 * Marks the constructor that applies default arguments; never instantiated, callers pass null.
 */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
