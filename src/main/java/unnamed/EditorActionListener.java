/*
 * Handles the keyboard action of the server-URL field in a dialog. Only the Done action is acted
 * on: it passes the field and the activity to MainActivity.saveServerUrl and then dismisses the
 * dialog.
 */
package unnamed;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import fr.zalravo.signage.MainActivity;

// "Done" on the keyboard saves the server URL like the dialog's button, then closes the dialog
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final Dialog dialog;
    public final EditText edit;
    public final MainActivity activity;

    public EditorActionListener(Dialog dialog, EditText edit, MainActivity activity) {
        this.dialog = dialog;
        this.edit = edit;
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Returning false for any other action leaves it unconsumed, so the text view handles it
        // in its default way.
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        MainActivity.saveServerUrl(this.edit, this.activity);
        this.dialog.dismiss();
        // True marks Done as consumed, so the keyboard's own Done handling does not also run.
        return true;
    }
}
