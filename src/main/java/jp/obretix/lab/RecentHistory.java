/*
 * Keeps a most-recent-first list of up to LIMIT location keys with display labels, and serialises
 * it to Base64 text. remember moves a key to the front and drops the oldest entry beyond the
 * limit. encode writes a version 1 header, a count, then key and label pairs in modified UTF-8.
 * decode reads the same layout back and returns an empty history on any mismatch.
 */
package jp.obretix.lab;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

final class RecentHistory {
    static final int LIMIT = 20;

    static final class Entry {
        final String key;
        final String label;

        Entry(String key, String label) {
            this.key = key;
            this.label = label;
        }
    }

    private final ArrayList<Entry> entries = new ArrayList<>();

    List<Entry> entries() {
        // Returns a read-only snapshot, so callers neither see later changes nor can alter the
        // list.
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    /** Promote a location, returning the least-recent key removed by the fixed limit. */
    String remember(String key, String label) {
        // The 4096-character limit matches the one decode enforces.
        if (key == null || key.isEmpty() || key.length() > 4096) {
            throw new IllegalArgumentException("Invalid location");
        }
        // Removing first means an existing key moves to the front instead of appearing twice.
        // Example: with 20 entries, a new key makes 21, so the last one is removed and its key
        // returned.
        remove(key);
        entries.add(0, new Entry(key, cleanLabel(label)));
        if (entries.size() > LIMIT) {
            return entries.remove(entries.size() - 1).key;
        }
        return null;
    }

    boolean remove(String key) {
        return entries.removeIf(entry -> entry.key.equals(key));
    }

    boolean contains(String key) {
        for (Entry entry : entries) {
            if (entry.key.equals(key)) {
                return true;
            }
        }
        return false;
    }

    static String cleanLabel(String label) {
        // Replaces control characters and bidirectional embedding and isolate marks with spaces,
        // trims, then cuts the result to 160 characters.
        String cleaned = (label == null ? "" : label)
                .replaceAll("[\\p{Cntrl}\\u202a-\\u202e\\u2066-\\u2069]", " ")
                .trim();
        return cleaned.length() > 160 ? cleaned.substring(0, 160) : cleaned;
    }

    String encode() {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(raw)) {
                out.writeInt(1);
                out.writeInt(entries.size());
                for (Entry entry : entries) {
                    out.writeUTF(entry.key);
                    out.writeUTF(entry.label);
                }
            }
            return Base64.getEncoder().encodeToString(raw.toByteArray());
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    static RecentHistory decode(String value) {
        RecentHistory history = new RecentHistory();
        // Encoded text over 360,000 characters is rejected before decoding.
        if (value == null || value.length() > 360_000) {
            return history;
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                Base64.getDecoder().decode(value)))) {
            if (in.readInt() != 1) {
                return history;
            }
            int count = in.readInt();
            if (count < 0 || count > LIMIT) {
                return history;
            }
            for (int index = 0; index < count; index++) {
                String key = in.readUTF();
                String label = in.readUTF();
                // An empty, oversized or duplicate key discards the whole history, not just that
                // entry.
                if (key.isEmpty() || key.length() > 4096 || history.contains(key)) {
                    return new RecentHistory();
                }
                history.entries.add(new Entry(key, cleanLabel(label)));
            }
            // Leftover bytes after the declared entries also discard everything.
            return in.available() == 0 ? history : new RecentHistory();
        } catch (Exception ignored) {
            return new RecentHistory();
        }
    }
}
