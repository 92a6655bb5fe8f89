package unnamed;

/**
 * The groups' texts of a match.
 */
public final class MatchGroupValues {
    public final RegexMatch match;

    public MatchGroupValues(RegexMatch match) {
        this.match = match;
    }

    // "" for a group that did not take part in the match
    public String get(int index) {
        // An index beyond the pattern's groups throws, as Matcher.group does.
        String group = match.matcher.group(index);
        return group == null ? "" : group;
    }
}
