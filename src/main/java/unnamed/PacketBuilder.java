package unnamed;

/**
 * Builds an int array from single values and spread arrays, slot by slot (see
 * MainActivity.buildPacket).
 */
public final class PacketBuilder {
    public final int[] values;
    // An int[] set here replaces the slot's single value with all of its ints
    public final Object[] spreads;
    /**
     * Number of slots filled; toArray ignores the slots beyond it.
     */
    public int position;

    public PacketBuilder(int size) {
        this.values = new int[size];
        this.spreads = new Object[size];
    }

    public int[] toArray() {
        int length = 0;
        // Only slots before position count; e.g. one value then a spread of 3 ints makes 4.
        for (int i = 0; i < position; i++) {
            length += spreads[i] != null ? ((int[]) spreads[i]).length : 1;
        }
        int[] result = new int[length];
        int next = 0;
        for (int i = 0; i < position; i++) {
            if (spreads[i] != null) {
                int[] spread = (int[]) spreads[i];
                System.arraycopy(spread, 0, result, next, spread.length);
                next += spread.length;
            } else {
                result[next++] = values[i];
            }
        }
        return result;
    }
}
