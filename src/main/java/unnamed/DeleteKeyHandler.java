package unnamed;

import android.text.Editable;
import android.text.Selection;
import android.text.style.ReplacementSpan;
import android.view.KeyEvent;

public abstract class DeleteKeyHandler {
    /**
     * Deletes a ReplacementSpan (an emoji or image drawn in place of its text) as one unit when
     * the cursor is at its end (backward) or its start (forward), or inside it. Returns false,
     * changing nothing, with a modifier key held, with a selection rather than a cursor, or when
     * no such span is next to the cursor.
     */
    public static boolean handleDelete(Editable text, KeyEvent event, boolean forward) {
        if (!event.hasNoModifiers()) {
            return false;
        }
        int cursor = Selection.getSelectionStart(text);
        // getSelectionStart is -1 when no selection is set.
        if (cursor < 0 || cursor != Selection.getSelectionEnd(text)) {
            return false;
        }
        // Example: for a span over 4..6, cursor 6 deletes it backward but not forward (6 < 6
        // fails). Cursor 4 deletes it forward only.
        for (ReplacementSpan span : text.getSpans(cursor, cursor, ReplacementSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            // Backward deletes what is before the cursor, so the span must start before it;
            // forward deletes what follows, so the span must end after it
            if (forward ? start <= cursor && cursor < end : start < cursor && cursor <= end) {
                text.delete(start, end);
                return true;
            }
        }
        return false;
    }
}
