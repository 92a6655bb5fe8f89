/*
 * Tracks callbacks registered with a MultiInstanceInvalidationService and, when a callback's
 * process dies, removes the Integer cookie's entry from the service's clientNames.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteCallbackList;

import androidx.room.MultiInstanceInvalidationService;

public final class InvalidationCallbackList extends RemoteCallbackList
{
    public final MultiInstanceInvalidationService service;
    
    public InvalidationCallbackList(final MultiInstanceInvalidationService service) {
        this.service = service;
    }
    
    @Override
    public final void onCallbackDied(final IInterface callback, final Object cookie) {
        ((InvalidationCallback)callback).getClass();
        // Throws if the cookie is null; the cast above likewise fails on a callback of another
        // type.
        cookie.getClass();
        this.service.clientNames.remove((Integer)cookie);
    }
}
