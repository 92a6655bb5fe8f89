package unnamed;

import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleLists {
    // The platform list, in the given order; it rejects null and duplicate locales
    public static LocaleList create(Locale... locales) {
        // The array order becomes the list's priority order, the first preferred.
        return new LocaleList(locales);
    }
}
