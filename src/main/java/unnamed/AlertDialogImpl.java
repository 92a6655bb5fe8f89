/*
 * A plain AlertDialog, built by AlertBuilder.create.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;

public final class AlertDialogImpl extends AlertDialog {
    public AlertDialogImpl(Context context) {
        super(context);
    }
}
