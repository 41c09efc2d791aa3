package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values made from the activity on demand. Kind 0: the document-start script for pages (asset
 * launcher/bridge.js). Kind 1: this device as the group sees it, {name, version}, new on each call.
 */
public final class ActivityFactories implements Function0<Object> {
    public final Activity activity;
    public final int kind;

    public ActivityFactories(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        try {
            if (kind == 0) {
                // The asset stream is closed even when reading fails.
                try (InputStream in = activity.getAssets().open("launcher/bridge.js")) {
                    return new String(Awaiter.readAll(in), StandardCharsets.UTF_8);
                }
            }
            return new JSONObject().put("name", deviceName()).put("version", version());
        } catch (IOException | JSONException e) {
            // Read and JSON failures become unchecked, since invoke cannot declare checked
            // exceptions.
            throw new IllegalStateException(e);
        }
    }

    /** The name the user gave, else the system's device name, else the model. */
    private String deviceName() {
        String name = activity.getSharedPreferences("pairing", 0).getString("name", "");
        // An empty stored name counts as unset, so the system name is tried next.
        if (name == null || name.isEmpty()) {
            name = Settings.Global.getString(activity.getContentResolver(), "device_name");
        }
        // The system name can be missing as well, which leaves the model.
        return name == null || name.isEmpty() ? Build.MODEL : name;
    }

    private String version() {
        try {
            String name = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            // A missing version name is sent as an empty string rather than null.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
