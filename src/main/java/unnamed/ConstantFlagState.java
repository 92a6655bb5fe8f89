/*
 * Flag state that is always active, never removed, and returns itself as its own list.
 */
package unnamed;

public final class ConstantFlagState extends BaseFlagView implements FlagProvider {
    @Override
    public final boolean isActive() {
        return true;
    }

    @Override
    public final ConstantFlagState getList() {
        return this;
    }

    @Override
    public final boolean isRemoved() {
        return false;
    }
}
