/*
 * Holds playback settings with defaults, reads them from the JSON text returned by
 * PlaybackSettings.load, and writes them back as hand-built JSON through PlaybackSettings.save. On
 * reading, each value is clamped or checked. If parsing fails partway, the fields not yet read
 * keep their defaults.
 */
package jp.obretix.lab;

import android.content.Context;

import org.json.JSONObject;

final class PlaybackConfig {
    double depth = 0.35, volume = 0.7; int minutes = 15; String timerAction = "modulation", sourceMode = "music";
    static PlaybackConfig load(Context context) {
        PlaybackConfig c = new PlaybackConfig(); try { JSONObject o = new JSONObject(PlaybackSettings.load(context));
            // bound clamps a value to 0..1, so 1.4 becomes 1.0, and returns the default for NaN or
            // infinity.
            c.depth = bound(o.optDouble("depth", 0.35), .35); c.volume = bound(o.optDouble("volume", .7), .7);
            // a stored 5-minute duration is read as 10 minutes
            int m = o.optInt("minutes", 15); if (m == 5) m = 10;
            // Durations rejected by validDuration leave the default of 15.
            if (PlaybackSettings.validDuration(m)) c.minutes = m;
            // Any string other than "stop" or "tone" falls back to the default, so json() only
            // writes known values and needs no escaping.
            c.timerAction = "stop".equals(o.optString("timerAction")) ? "stop" : "modulation";
            c.sourceMode = "tone".equals(o.optString("sourceMode")) ? "tone" : "music";
        } catch (Exception ignored) {} return c;
    }
    String json() { return "{\"depth\":" + depth + ",\"volume\":" + volume + ",\"minutes\":" + minutes
            + ",\"timerAction\":\"" + timerAction + "\",\"sourceMode\":\"" + sourceMode + "\"}"; }
    boolean save(Context context) { return PlaybackSettings.save(context, json()); }
    private static double bound(double v, double f) { return Double.isFinite(v) ? Math.max(0, Math.min(1, v)) : f; }
}
