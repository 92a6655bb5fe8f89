package unnamed;

import android.app.Activity;
import android.content.Intent;

// Picks content of a given mime type with ACTION_GET_CONTENT; the result is the chosen Uri or null
public final class GetContentContract {
    public final int kind;

    public GetContentContract(int kind) {
        this.kind = kind;
    }

    public final Intent createIntent(Object mimeType) {
        // CATEGORY_OPENABLE keeps to content that can be opened as a stream; the mime type must be
        // a String.
        return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType((String) mimeType);
    }

    public final Object parseResult(int resultCode, Intent data) {
        return resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
    }
}
