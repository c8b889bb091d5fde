/*
 * Stores playback preferences as one JSON string under the key "playback.v1" in private
 * SharedPreferences. load returns the stored text, or "{}" when none exists. save validates
 * caller-supplied JSON, rebuilds it with only five known fields, and returns false on any
 * rejection.
 */
package jp.obretix.lab;

import android.content.Context;

import org.json.JSONObject;

final class PlaybackSettings {
    private static final String FILE = "jp.obretix.lab.preferences";
    /**
     * Shared by the timer spinner's positions and by duration validation.
     */
    static final int[] DURATIONS = {10, 15, 30, 60, 90, 120, 180};

    static String load(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("playback.v1", "{}");
    }

    static boolean save(Context context, String json) {
        // The 256-character cap is checked before any parsing happens.
        if (json == null || json.length() > 256) {
            return false;
        }
        try {
            JSONObject parsed = new JSONObject(json);
            // getDouble throws on a missing or non-numeric field; the catch below turns that into
            // false.
            double depth = parsed.getDouble("depth");
            double volume = parsed.getDouble("volume");
            double minutes = parsed.getDouble("minutes");
            if (!Double.isFinite(depth) || depth < 0 || depth > 1
                    || !Double.isFinite(volume) || volume < 0 || volume > 1
                    || !validDuration(minutes)) {
                return false;
            }
            JSONObject stored = new JSONObject();
            stored.put("depth", depth);
            stored.put("volume", volume);
            // validDuration has already passed, so the cast is exact, e.g. 30.0 becomes 30.
            stored.put("minutes", (int) minutes);
            // Any value other than "stop", including a missing one, is stored as "modulation";
            // sourceMode falls back to "music" in the same way.
            stored.put("timerAction", "stop".equals(parsed.optString("timerAction"))
                    ? "stop" : "modulation");
            stored.put("sourceMode", "tone".equals(parsed.optString("sourceMode")) ? "tone" : "music");
            // apply() writes to disk asynchronously, so true means the values were accepted, not
            // that they are flushed.
            context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                    .putString("playback.v1", stored.toString())
                    .apply();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Uses exact comparison: 30.0 passes, while 30.5 and 45 fail.
     */
    static boolean validDuration(double minutes) {
        for (int duration : DURATIONS) {
            if (minutes == duration) {
                return true;
            }
        }
        return false;
    }

    private PlaybackSettings() {
    }
}
