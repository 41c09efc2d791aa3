package unnamed;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** One cache directory of member pages (immutable assets or last-seen HTML pages). */
public final class CacheConfig {
    /** Headers that describe the transfer rather than the stored (already decoded) body. */
    private static final Set<String> NOT_STORED =
            Set.of("content-length", "content-encoding", "transfer-encoding", "connection", "set-cookie");

    public final File dir;

    public CacheConfig(File dir) {
        this.dir = dir;
    }

    /**
     * Stores a page as writeUTF(headers as JSON) followed by the body, written to a temp file and
     * renamed. Failures are dropped: the cache never breaks a response.
     */
    public void store(String host, byte[] key, String path, ResponseData response) {
        // Without a member key there is no folder to store under, so nothing is stored.
        if (key == null) return;
        File target = CacheFiles.fileFor(dir, host, key, path);
        File temp = null;
        try {
            target.getParentFile().mkdirs();
            // The temp file sits in the target's folder so the rename stays on one file system and
            // readers never see a half-written entry.
            temp = File.createTempFile("part", null, target.getParentFile());
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, String> entry : response.headers.entrySet()) {
                // Names are compared in lower case, so "Content-Length" and "content-length" are
                // both left out.
                if (!NOT_STORED.contains(entry.getKey().toLowerCase(Locale.ROOT))) {
                    headers.put(entry.getKey(), entry.getValue());
                }
            }
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(temp))) {
                // writeUTF fails when the encoded JSON passes 65535 bytes; that IOException drops
                // the entry.
                out.writeUTF(headers.toString());
                out.write(response.body);
            }
            // When the rename fails the temp file is removed and no entry is stored.
            if (!temp.renameTo(target)) temp.delete();
        } catch (IOException | org.json.JSONException e) {
            if (temp != null) temp.delete();
        }
    }
}
