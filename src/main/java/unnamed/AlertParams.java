/*
 * Settings that AlertBuilder.create reads; dialogs can be cancelled unless cancelable is set to
 * false.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;

public final class AlertParams {
    public CharSequence title;
    public View view;
    public boolean cancelable = true;
    public CharSequence positiveText;
    public DialogInterface.OnClickListener positiveListener;
}
