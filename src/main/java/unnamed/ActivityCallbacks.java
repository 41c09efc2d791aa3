package unnamed;

import android.net.Uri;
import android.webkit.ValueCallback;
import dalvanor.halleluja.design.MainActivity;

/**
 * Callbacks bound to the activity. Kind 0: file chooser result for the page's pending chooser.
 * Kind 1: holds the activity for the message listener. Kind 2: camera permission result.
 * Kind 3: the back dispatcher's fallback when no back handler is enabled.
 */
public final class ActivityCallbacks extends ActivityHolder implements Runnable {
    public final byte kind;

    public ActivityCallbacks(Object activity, byte kind) {
        super(activity);
        this.kind = kind;
    }

    public void onResult(Object result) {
        MainActivity main = (MainActivity) activity;
        if (kind == 0) {
            // The pending callback is cleared before it is called, so it answers once; a result
            // with no chooser pending is dropped.
            ValueCallback<Uri[]> callback = main.filePathCallback;
            main.filePathCallback = null;
            if (callback != null) callback.onReceiveValue((Uri[]) result);
        } else if (kind == 2) {
            // After a denial the next camera request opens the app's settings instead.
            if (!Boolean.TRUE.equals(result)) main.pendingReload = true;
            // State is pushed after a grant as well as after a denial.
            main.pushState();
        }
    }

    @Override
    public void run() {
        // Only kind 3 holds the back dispatcher; other kinds do nothing when run.
        if (kind == 3) ((BackDispatcher) activity).runFallback();
    }
}
