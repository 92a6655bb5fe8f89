/*
 * Collects dialog settings in params and turns them into a new AlertDialogImpl on each create
 * call, so a later create sees any changes to params.
 */
package unnamed;

import android.content.Context;

public final class AlertBuilder {
    public final Context context;
    public final AlertParams params = new AlertParams();

    public AlertBuilder(Context context) {
        this.context = context;
    }

    public final AlertDialogImpl create() {
        AlertDialogImpl dialog = new AlertDialogImpl(this.context);
        AlertParams params = this.params;
        dialog.setTitle(params.title);
        dialog.setView(params.view);
        dialog.setCancelable(params.cancelable);
        // With no positive text no button is added, and positiveListener is ignored.
        if (params.positiveText != null) {
            dialog.setButton(AlertDialogImpl.BUTTON_POSITIVE, params.positiveText, params.positiveListener);
        }
        return dialog;
    }
}
