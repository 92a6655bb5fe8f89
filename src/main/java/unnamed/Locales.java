package unnamed;

import java.util.Locale;

public abstract class Locales {
    // BCP 47 tag to Locale as Locale.forLanguageTag reads it; "" gives the root locale
    public static Locale fromTag(String tag) {
        // Ill-formed input does not throw; parsing stops at the first bad subtag.
        return Locale.forLanguageTag(tag);
    }
}
