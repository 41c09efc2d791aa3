package unnamed;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** A support-library feature, supported when the WebView package's glue lists its name. */
public final class WebViewFeatures {
    public static final WebViewFeatures webMessageListener = new WebViewFeatures("WEB_MESSAGE_LISTENER");
    public static final WebViewFeatures documentStartScript = new WebViewFeatures("DOCUMENT_START_SCRIPT:1");

    private static Set<String> supported;

    public final String name;

    public WebViewFeatures(String name) {
        this.name = name;
    }

    public boolean isSupported() {
        // Exact string match, so a name must equal the glue's entry, suffix included.
        return supported().contains(name);
    }

    /** The glue's feature list is read once; no glue means no features. */
    private static synchronized Set<String> supported() {
        if (supported == null) {
            WebViewProviderFactory factory = WebViewCompat.factory();
            // Assigned before filling: if reading the list throws, this set stays as it is and is
            // not read again.
            supported = new HashSet<>();
            if (factory != null) {
                supported.addAll(Arrays.asList(factory.getWebViewFeatures()));
            }
        }
        return supported;
    }
}
