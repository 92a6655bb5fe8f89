package unnamed;

/**
 * A node of a flag list, which can be removed from its list.
 */
public abstract class BaseFlagView {
    public abstract boolean isRemoved();
}
