package unnamed;

import android.os.LocaleList;

/**
 * Wraps a platform LocaleList. Two wrappers are equal when their lists are.
 */
public final class PlatformLocaleList {
    public final LocaleList locales;

    public PlatformLocaleList(LocaleList locales) {
        this.locales = locales;
    }

    @Override
    public final boolean equals(Object other) {
        // Equality and hashCode both go to the wrapped list, so equal wrappers hash alike.
        return other instanceof PlatformLocaleList && this.locales.equals(((PlatformLocaleList) other).locales);
    }

    @Override
    public final int hashCode() {
        return this.locales.hashCode();
    }
}
