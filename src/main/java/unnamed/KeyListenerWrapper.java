/*
 * Key-down events for the backspace and forward-delete keys go through DeleteKeyHandler, with a
 * boolean that tells the two directions apart. When the handler reports the key handled, meta
 * state is advanced and the wrapped listener is skipped. Every other event, including key up and
 * other keys, passes straight to the delegate, which also supplies the input type.
 */
package unnamed;

import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;

/**
 * Wraps a {@link KeyListener}. The delete and forward-delete keys go to
 * {@link DeleteKeyHandler} first; other keys, and deletes it leaves alone, go to the wrapped
 * listener.
 */
public final class KeyListenerWrapper implements KeyListener {
  /**
   * Receives every event that DeleteKeyHandler does not consume. It is set once at construction.
   */
  public final KeyListener delegate;

  public KeyListenerWrapper(KeyListener delegate) {
    this.delegate = delegate;
  }

  @Override
  public int getInputType() {
    return delegate.getInputType();
  }

  @Override
  public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
    boolean handled;
    switch (keyCode) {
      case KeyEvent.KEYCODE_DEL:
        handled = DeleteKeyHandler.handleDelete(text, event, false);
        break;
      case KeyEvent.KEYCODE_FORWARD_DEL:
        handled = DeleteKeyHandler.handleDelete(text, event, true);
        break;
      default:
        handled = false;
        break;
    }
    if (handled) {
      // The delegate never sees a consumed key, so one-shot meta states held in the text are
      // cleared here after the keypress.
      MetaKeyKeyListener.adjustMetaAfterKeypress(text);
      return true;
    }
    // Reached for non-delete keys and for deletes that DeleteKeyHandler returned false for.
    return delegate.onKeyDown(view, text, keyCode, event);
  }

  @Override
  public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
    return delegate.onKeyUp(view, text, keyCode, event);
  }

  @Override
  public void clearMetaKeyState(View view, Editable text, int states) {
    delegate.clearMetaKeyState(view, text, states);
  }

  @Override
  public boolean onKeyOther(View view, Editable text, KeyEvent event) {
    return delegate.onKeyOther(view, text, event);
  }
}
