package unnamed;

public final class NumberParser {
    private NumberParser() {
    }

    // Decimal with an optional sign; null for anything else, including values out of int range
    public static Integer toIntOrNull(String text) {
        try {
            // A null text also gives null, since parseInt throws NumberFormatException for it.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
