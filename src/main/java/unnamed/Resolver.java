/*
 * Single-method contract that turns a PathKey, given a ResolveContext, into an Object.
 */
package unnamed;

public interface Resolver {
  Object resolve(PathKey path, ResolveContext context);
}
