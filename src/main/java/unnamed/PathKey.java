package unnamed;

/**
 * The path that a Resolver looks a value up for.
 */
public interface PathKey {
}
