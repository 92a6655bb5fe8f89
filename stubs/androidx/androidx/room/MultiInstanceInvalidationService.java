// Stand-in for androidx.room.MultiInstanceInvalidationService: only the members this project calls.
package androidx.room;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;

public class MultiInstanceInvalidationService extends Service {
    // Client id to the name of the database that client opened
    public final HashMap<Integer, String> clientNames = new HashMap<>();

    // Binding is not part of this stand-in
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
