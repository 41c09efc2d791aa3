package unnamed;

/** What follows a lost render process: reopen the server, a notice, or the launcher. */
public enum LoadFailureKind {
    /**
     * Declared order fixes ordinal and compareTo; reordering changes both.
     */
    Reopen,
    Notice,
    Launcher
}
