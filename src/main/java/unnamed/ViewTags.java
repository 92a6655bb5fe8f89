package unnamed;

import java.util.WeakHashMap;

public final class ViewTags {
    public static final WeakHashMap map = new WeakHashMap();
}
