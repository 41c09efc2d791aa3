package unnamed;

/** Runtime permission check: 0 (PERMISSION_GRANTED) when granted. */
public final class Permissions {
    private Permissions() {
    }

    /**
     * Context.checkSelfPermission needs API level 23 or later.
     */
    public static int check(android.content.Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
