package unnamed;

import java.util.Collections;
import java.util.List;

public final class Lists {
    private Lists() {}

    @SuppressWarnings("rawtypes")
    public static final List EMPTY = Collections.EMPTY_LIST;
}
