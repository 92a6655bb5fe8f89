package unnamed;

/**
 * Where a DelegatingCallback sends each result of a service request.
 */
public interface CallbackTarget {
    void onResult(ServiceRequest request, int result);
}
