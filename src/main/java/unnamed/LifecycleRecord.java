/*
 * Mutable record for one lifecycle entry: an id, its owner, a current and a target LifecycleState,
 * and index fields. All fields are public so callers can read and write them directly.
 */
package unnamed;

public final class LifecycleRecord {
  public int id;
  public RecordOwner owner;
  public int flags;
  public boolean retained;
  public LifecycleState currentState;
  public LifecycleState targetState;
  public int count;
  public int startIndex;
  public int endIndex;

  public LifecycleRecord(int id, RecordOwner owner, int flags) {
    this.id = id;
    this.owner = owner;
    this.retained = true;
    // Chained assignment: targetState is set to RESUMED, and that value is also stored in
    // currentState.
    this.currentState =
    this.targetState = LifecycleState.RESUMED;
  }

  public LifecycleRecord(int id, RecordOwner owner) {
    this.id = id;
    this.owner = owner;
    // Differs from the other constructor only in leaving retained false.
    this.retained = false;
    this.currentState =
    this.targetState = LifecycleState.RESUMED;
  }

  /**
   * Leaves every field at its default: id 0, null owner and states, retained false.
   */
  public LifecycleRecord () { }
}
