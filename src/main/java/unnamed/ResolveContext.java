package unnamed;

/**
 * Context that a Resolver passes on to its lookup.
 */
public interface ResolveContext {
}
