package unnamed;

/** Permission check, and the rethrow of a failed result handed to a resumed coroutine step. */
public final class PermissionsKt {
    private PermissionsKt() {
    }

    public static int checkPermission(android.content.Context context, String permission) {
        return Permissions.check(context, permission);
    }

    public static void checkResult(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
    }
}
