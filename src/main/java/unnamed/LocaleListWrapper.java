/*
 * Value wrapper around a PlatformLocaleList built from comma-separated language tags. Null or
 * empty input maps to one shared EMPTY instance. Otherwise each tag is converted by
 * Locales.fromTag and the resulting array goes to LocaleLists.create. Equality delegates to the
 * wrapped list, while hashCode and toString use its locales field.
 */
package unnamed;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListWrapper {
  /**
   * Built from LocaleLists.create with no arguments, and returned for null or empty tag strings.
   */
  public static final LocaleListWrapper EMPTY = new LocaleListWrapper(new PlatformLocaleList(LocaleLists.create()));

  public final PlatformLocaleList localeList;

  public LocaleListWrapper(PlatformLocaleList localeList) {
    this.localeList = localeList;
  }

  public static LocaleListWrapper forLanguageTags(String languageTags) {
    if (languageTags == null || languageTags.isEmpty()) {
      return EMPTY;
    }
    // The -1 limit keeps empty pieces, so "en,,fr" gives three tags with an empty middle one, and
    // "en," gives two.
    String[] tags = languageTags.split(",", -1);
    Locale[] locales = new Locale[tags.length];
    for (int i = 0; i < tags.length; i++) {
      locales[i] = Locales.fromTag(tags[i]);
    }
    LocaleList wrappedLocaleList = LocaleLists.create(locales);
    return new LocaleListWrapper(new PlatformLocaleList(wrappedLocaleList));
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof LocaleListWrapper)) {
      return false;
    }
    PlatformLocaleList otherList = ((LocaleListWrapper) other).localeList;
    return localeList.equals(otherList);
  }

  @Override
  public int hashCode() {
    return localeList.locales.hashCode();
  }

  @Override
  public String toString() {
    return localeList.locales.toString();
  }
}
