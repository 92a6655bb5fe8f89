package unnamed;

/**
 * Base of the helpers that a RecyclerView tells about flings. It declares nothing of its own.
 */
public abstract class FlingListener {
}
