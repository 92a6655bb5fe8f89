/*
 * Result marker whose string form is always SUCCESS.
 */
package unnamed;

public final class SuccessResult extends BaseResult {
    @Override
    public final String toString() {
        return "SUCCESS";
    }
}
