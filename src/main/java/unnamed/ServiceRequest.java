package unnamed;

/**
 * A request made to a service, whose result a ResultCallback is told.
 */
public interface ServiceRequest {
}
