package unnamed;

import java.util.Collections;
import java.util.Map;

public final class MapDefaults {
    private MapDefaults() {}

    @SuppressWarnings("rawtypes")
    public static final Map EMPTY = Collections.EMPTY_MAP;
}
