/*
 * Layout node that holds its children in an array, starting with room for four, of which the first
 * childCount are live. collect first adds each child to the instruction's node list without
 * duplicates, then passes every child to Checks.collectDependents.
 */
package unnamed;

import java.util.ArrayList;

public abstract class NodeGroup extends LayoutNode {
  public LayoutNode[] children = new LayoutNode[4];
  public int childCount = 0;

  /**
   * Empty hook that subclasses may override.
   */
  public void onReset() { }

  public final void collect(int size, NodeSet instruction, ArrayList result) {
    for (int i = 0; i < childCount; i++) {
      LayoutNode child = children[i];
      // The contains check makes the list behave like a set, so a child already listed is not
      // added again.
      ArrayList reusableChildren = instruction.nodes;
      if (!reusableChildren.contains(child)) {
        reusableChildren.add(child);
      }
    }

    for (int i = 0; i < childCount; i++) {
      Checks.collectDependents(children[i], size, result, instruction);
    }
  }
}
