/*
 * Button listener of the server dialog that passes the text field and the activity on to
 * MainActivity.saveServerUrl.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import fr.zalravo.signage.MainActivity;

// The server dialog's "Valider" button
public final class SaveClickListener implements DialogInterface.OnClickListener {
    public final EditText edit;
    public final MainActivity activity;

    public SaveClickListener(EditText edit, MainActivity activity) {
        this.edit = edit;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog and button index are ignored; the field as it is at click time is what gets
        // passed.
        MainActivity.saveServerUrl(this.edit, this.activity);
    }
}
