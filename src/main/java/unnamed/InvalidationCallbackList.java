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
    public final void onCallbackDied(final IInterface interface1, final Object o) {
        ((InvalidationCallback)interface1).getClass();
        o.getClass();
        this.service.clientNames.remove((Integer)o);
    }
}
