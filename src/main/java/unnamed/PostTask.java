package unnamed;

import dalvanor.halleluja.design.MainActivity;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Runs on the UI thread. Kind 2: a group member offered a key that is not trusted yet; it waits
 * in pendingBytes (for "trustKey") and the launcher shows the problem with the key's fingerprint.
 */
public final class PostTask implements Runnable {
    public final MainActivity activity;
    public final Request request;
    public final byte[] data;
    public final byte kind;

    public PostTask(MainActivity activity, Request request, byte[] data, byte kind) {
        this.activity = activity;
        this.request = request;
        this.data = data;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Any kind other than 2 does nothing.
        if (kind != 2) return;
        JSONObject problem = activity.problem;
        // Several requests of one page offer the same key; it is reported once.
        if (Arrays.equals(activity.pendingBytes, data)
                && problem != null && request.id.equals(problem.optString("id"))) {
            return;
        }
        // Stored before reporting, so "trustKey" acts on the key being shown.
        activity.pendingBytes = data;
        // No pinned key means first contact ("untrusted"); any pinned key means "changed".
        byte[] pinned = request.member != null ? activity.servers.memberKey(request.member) : null;
        activity.reportProblem(request, pinned == null ? "untrusted" : "changed",
                Awaiter.fingerprint(data), null, true);
    }
}
