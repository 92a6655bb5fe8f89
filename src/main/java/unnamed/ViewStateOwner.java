package unnamed;

/**
 * Marks a view that owns view state. It declares nothing of its own.
 */
public interface ViewStateOwner {
}
