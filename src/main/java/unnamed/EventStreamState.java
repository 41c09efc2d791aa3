package unnamed;

import java.util.Collections;
import java.util.Map;

/**
 * Per-host state of the /api/progress poll: the events of the last poll by key, so keys missing
 * from the next poll can be sent once as inactive. Callers lock on the object.
 */
public final class EventStreamState {
    /**
     * Starts as an immutable empty map, so it is replaced, not changed.
     */
    public Map<String, String> lastEvents = Collections.emptyMap();
}
