package unnamed;

import java.io.File;
import java.nio.file.Files;

public final class FileOps {
    private FileOps() {}

    /** Deletes {@code root} and everything under it; true when nothing is left. */
    public static boolean deleteTree(File root) {
        // A link to a directory is removed, not followed.
        File[] children = Files.isSymbolicLink(root.toPath()) ? null : root.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // delete fails on a path already gone; a missing path still counts as deleted.
        return root.delete() || !root.exists();
    }
}
