package unnamed;

/**
 * A node of a layout tree. NodeGroup is the kind that has children.
 */
public class LayoutNode {
}
