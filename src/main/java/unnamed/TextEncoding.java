package unnamed;

import java.nio.charset.Charset;

public final class TextEncoding {
    private TextEncoding() {}

    public static final Charset UTF_8 = Charsets.UTF_8;
}
