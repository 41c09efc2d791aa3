package unnamed;

/** Features read while a message is handled. */
public final class FeatureFlags {
    /**
     * Holds only constants, so it is never instantiated.
     */
    private FeatureFlags() {}

    /** Messages carry a typed payload (string or array buffer) instead of plain string data. */
    public static final WebViewFeatures MESSAGE_PAYLOAD = new WebViewFeatures("WEB_MESSAGE_ARRAY_BUFFER");
}
