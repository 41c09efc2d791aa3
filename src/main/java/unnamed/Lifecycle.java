package unnamed;

/** Results reported while the profile installer runs. */
public interface Lifecycle {
    void onDiagnosticCompressed();

    void onInstallResult(int resultCode, Object throwable);
}
