package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/** Serves the launcher's bundled assets on https://appassets.androidplatform.net/ through its roots. */
public final class AssetLoader {
    /** Response headers of an asset: none. */
    public static final Map<String, String> NO_HEADERS = Collections.emptyMap();

    /**
     * The given list is kept, not copied.
     */
    public final ArrayList<AssetRoot> roots;

    public AssetLoader(ArrayList<AssetRoot> roots) {
        this.roots = roots;
    }
}
