/*
 * Binds a registry key and contract so a caller starts a request with only its input; the registry
 * performs the launch under that key.
 */
package unnamed;

public final class ResultLauncher {
    public final ActivityResultRegistry registry;
    public final String key;
    public final GetContentContract contract;

    public ResultLauncher(ActivityResultRegistry registry, String key, GetContentContract contract) {
        this.registry = registry;
        this.key = key;
        this.contract = contract;
    }

    public final void launch(Object input) {
        this.registry.launch(this.key, this.contract, input);
    }
}
