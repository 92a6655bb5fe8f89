package unnamed;

import java.util.LinkedHashMap;

public final class MapFactory {
    private MapFactory() {
    }

    // Keeps the order of the pairs; a repeated key keeps its last value
    public static LinkedHashMap<Object, Object> ofPairs(ValuePair... pairs) {
        // No pairs give an empty map; null keys and values are stored as given.
        LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
        for (ValuePair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
