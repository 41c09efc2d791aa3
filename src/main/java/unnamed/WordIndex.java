package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The join-code word list (asset words.txt, the 2048-word BIP-39 English list), word -> 0-based
 * position. Read once per process.
 */
public final class WordIndex {
    /**
     * One map for every instance, set only under the class lock.
     */
    private static Map<String, Integer> loaded;

    public final Map<String, Integer> indexes;

    public WordIndex(android.content.Context context) {
        this.indexes = load(context);
    }

    private static synchronized Map<String, Integer> load(android.content.Context context) {
        if (loaded != null) {
            return loaded;
        }
        // 4096 buckets hold 2048 words below the default 0.75 load factor, so the map never
        // resizes.
        Map<String, Integer> map = new HashMap<>(4096);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("words.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Surrounding spaces are dropped and blank lines skipped, so neither takes an
                // index.
                line = line.trim();
                if (!line.isEmpty()) {
                    // The size before the put is the next index: the third word gets 2. A repeated
                    // word does not add to the count checked below.
                    map.put(line, map.size());
                }
            }
        } catch (IOException e) {
            // loaded stays null, so a later instance reads the asset again.
            throw new UncheckedIOException(e);
        }
        // Exactly 2048 words or nothing is kept; a wrong list fails here instead of yielding wrong
        // indexes.
        if (map.size() != 2048) {
            throw new IllegalStateException("words.txt has " + map.size() + " words, not 2048");
        }
        loaded = Collections.unmodifiableMap(map);
        return loaded;
    }
}
