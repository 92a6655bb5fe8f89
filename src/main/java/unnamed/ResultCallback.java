package unnamed;

/**
 * Told the result code of a service request.
 */
public interface ResultCallback {
    /**
     * result is the request's result code. Its meaning belongs to the service.
     */
    void onResult(ServiceRequest request, int result);
}
