package unnamed;

/** Results reported while the profile installer runs. */
public interface DiagnosticsCallback {
    void onDiagnosticCompressed();

    /**
     * The throwable is passed untyped as Object; cast it before use.
     */
    void onInstallResult(int resultCode, Object throwable);
}
