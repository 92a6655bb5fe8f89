/*
 * Throws the IllegalStateException that Kotlin raises when a lateinit property is read before it
 * is assigned.
 */
package unnamed;

public final class NullChecks {
    private NullChecks() {
    }

    public static void throwUninitializedProperty(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }
}
