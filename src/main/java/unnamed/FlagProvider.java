package unnamed;

/**
 * A state that may be active and keeps its flags in a list.
 */
public interface FlagProvider {
    boolean isActive();

    /**
     * The list that holds this state's flags.
     */
    BaseFlagView getList();
}
