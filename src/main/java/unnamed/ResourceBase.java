package unnamed;

/**
 * Base of the classes that hold a resource. It declares nothing of its own.
 */
public abstract class ResourceBase {
}
