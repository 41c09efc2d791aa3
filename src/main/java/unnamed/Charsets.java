package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The app reads and writes all text as UTF-8. */
public final class Charsets {
    private Charsets() {}

    public static final Charset UTF_8 = StandardCharsets.UTF_8;
    public static final Charset DEFAULT = UTF_8;
}
