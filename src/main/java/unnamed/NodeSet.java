package unnamed;

import java.util.ArrayList;

/**
 * The nodes gathered into one set, each listed once, in the order they were added.
 */
public final class NodeSet {
    /**
     * A plain list: it does not itself reject a node added twice.
     */
    public final ArrayList nodes = new ArrayList();
}
