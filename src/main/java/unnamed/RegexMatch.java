package unnamed;

import java.util.regex.Matcher;

/**
 * A successful match; the matcher must not be advanced afterwards.
 */
public final class RegexMatch {
    /**
     * Groups are read from this matcher, so its current state is the match.
     */
    public final Matcher matcher;
    // MatchGroupValues, created on first use by the caller
    public MatchGroupValues groupValues;

    // The input is the text the matcher already holds, so it is not kept separately
    public RegexMatch(Matcher matcher, String input) {
        this.matcher = matcher;
    }
}
