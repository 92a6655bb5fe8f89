/*
 * Result callback that forwards every onResult call, with its request and int code, unchanged to
 * the wrapped target.
 */
package unnamed;

public final class DelegatingCallback implements ResultCallback {
    public final CallbackTarget delegate;

    public DelegatingCallback(CallbackTarget sessionCallbackListener) {
        this.delegate = sessionCallbackListener;
    }

    @Override
    public final void onResult(ServiceRequest request, int i) {
        this.delegate.onResult(request, i);
    }
}
