package unnamed;

import java.util.ArrayList;

/** Trailing name/value lines that follow a body. */
public class Buffer {
    public final ArrayList<String> lines = new ArrayList<>();

    /**
     * Counts lines, not bytes.
     */
    public long size() {
        return lines.size();
    }
}
