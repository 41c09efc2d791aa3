package unnamed;

/** The rethrow of a failed result handed to a resumed coroutine step. */
public final class PermissionsKt {
    private PermissionsKt() {
    }

    public static void checkResult(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
    }
}
