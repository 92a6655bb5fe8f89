package unnamed;

import android.os.IInterface;

/**
 * A client registered with MultiInstanceInvalidationService, reached over binder.
 */
public interface InvalidationCallback extends IInterface {
}
