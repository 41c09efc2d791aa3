package unnamed;

import dalvanor.halleluja.design.MainActivity;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Listeners that bring background events to the activity's UI thread. Kind 0: discovered
 * servers. Kind 1: group state changed. Kind 2: page loads that could not reach a server.
 */
public final class ActivityListeners implements Function1<List<FoundService>, Unit> {
    public final MainActivity activity;
    public final byte kind;

    public ActivityListeners(MainActivity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Unit invoke(List<FoundService> services) {
        // The list is stored and state pushed in one UI-thread task, so the page never sees the
        // list without the update.
        activity.runOnUiThread(() -> {
            activity.found = services;
            activity.pushState();
        });
        return Unit.INSTANCE;
    }

    public void onChanged() {
        activity.runOnUiThread(activity::pushState);
    }

    public void reportFailure(Request server, String detail) {
        activity.runOnUiThread(() -> {
            // Reachability is set to false before the problem is reported.
            activity.connectionCache.setConnected(server.id, false);
            activity.reportProblem(server, "unreachable", null, detail, true);
        });
    }

    public void unpair(Request server) {
        // Reported like a failed load, but with no detail and the reachability cache left alone.
        activity.runOnUiThread(() -> activity.reportProblem(server, "unreachable", null, null, true));
    }
}
