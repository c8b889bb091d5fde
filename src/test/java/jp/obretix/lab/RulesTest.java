/*
 * Unit tests that pin the rules of the app's plain-logic classes under Robolectric. The rules
 * covered are settings validation and load-time fallback, the 20-entry recent history and its
 * binary format, URL and folder-grant history, the sleep timer, web URL checks, audio library
 * listing and the 40 Hz envelope. Settings and folder tests share the application's
 * SharedPreferences and ContentResolver. The other tests build their objects directly and check
 * return values.
 */
package jp.obretix.lab;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test public void settingsAreValidatedAndStoredValuesFallBack() {
        // save refuses a whole payload when any field breaks a rule: here depth is above 1, then
        // minutes is fractional, then an extra 256-character field is added.
        assertFalse(PlaybackSettings.save(context, "{\"depth\":1.5,\"volume\":0.5,\"minutes\":15}"));
        assertFalse(PlaybackSettings.save(context, "{\"depth\":0.5,\"volume\":0.5,\"minutes\":30.5}"));
        assertFalse(PlaybackSettings.save(context, "{\"depth\":0.5,\"volume\":0.5,\"minutes\":15,\"x\":\"" + "x".repeat(256) + "\"}"));
        // Because every save above was refused, nothing was stored and the raw stored text reads
        // back as an empty object.
        assertEquals("{}", PlaybackSettings.load(context));
        assertTrue(PlaybackSettings.save(context, "{\"depth\":0.5,\"volume\":0.25,\"minutes\":30.0,\"timerAction\":\"stop\",\"sourceMode\":\"radio\"}"));
        PlaybackConfig config = PlaybackConfig.load(context);
        // An accepted save is still normalised on load: minutes 30.0 comes back as 30 and the
        // unknown sourceMode "radio" comes back as "music".
        assertEquals("{\"depth\":0.5,\"volume\":0.25,\"minutes\":30,\"timerAction\":\"stop\",\"sourceMode\":\"music\"}", config.json());
        // Writing straight to preferences bypasses save's checks, so this exercises the fallbacks
        // inside PlaybackConfig.load instead.
        store("{\"depth\":1.5,\"volume\":\"NaN\",\"minutes\":5,\"timerAction\":\"later\",\"sourceMode\":\"tone\"}");
        // Each bad field is repaired on its own: depth 1.5 becomes 1.0, the NaN volume becomes
        // 0.7, minutes 5 becomes 10 and timerAction "later" becomes "modulation". The valid "tone"
        // is kept.
        assertEquals("{\"depth\":1.0,\"volume\":0.7,\"minutes\":10,\"timerAction\":\"modulation\",\"sourceMode\":\"tone\"}",
                PlaybackConfig.load(context).json());
        store("{\"depth\":0.2,\"minutes\":45}");
        // Minutes 45 also reads back as 15, while the valid depth in the same object is not what
        // is checked here.
        assertEquals(15, PlaybackConfig.load(context).minutes);
        store("{\"depth\":");
        // Truncated JSON cannot be parsed at all, so the whole config equals a freshly constructed
        // default.
        assertEquals(new PlaybackConfig().json(), PlaybackConfig.load(context).json());
    }

    /**
     * Writes into the same preference file and key that the loaders read, and uses commit() so the
     * value is on disk before the next load.
     */
    void store(String json) {
        context.getSharedPreferences("jp.obretix.lab.preferences", 0).edit().putString("playback.v1", json).commit();
    }

    @Test public void recentHistoryKeepsTwentyAndRefusesDamagedData() throws IOException {
        RecentHistory history = new RecentHistory();
        // The first 20 distinct keys fit without eviction, so remember returns null each time.
        for (int i = 0; i < 20; i++) assertNull(history.remember("k" + i, "label"));
        // The 21st key evicts the oldest, and remember returns that evicted key, "k0".
        assertEquals("k0", history.remember("k20", "label"));
        // Re-remembering an existing key moves it to the front without growing the list. Its label
        // loses the U+202E override and the trailing newline.
        history.remember("k5", "\u202eagain\n");
        RecentHistory decoded = RecentHistory.decode(history.encode());
        assertEquals(20, decoded.entries().size());
        assertEquals("k5", decoded.entries().get(0).key);
        assertEquals("again", decoded.entries().get(0).label);
        // An empty key is refused by throwing, unlike decode, which never throws on bad input.
        assertThrows(IllegalArgumentException.class, () -> history.remember("", "empty"));
        // The smallest valid encoding is version 1, count 1, then one key and label pair.
        assertEquals(1, RecentHistory.decode(data(1, 1, "a", "A")).entries().size());
        // Each damaged input yields an empty history: wrong version, duplicate key, trailing extra
        // data, count 21 above the cap, empty key, non-Base64 text and null.
        for (String damaged : new String[]{data(2, 1, "a", "A"), data(1, 2, "a", "A", "a", "B"), data(1, 1, "a", "A", "more"),
                data(1, 21), data(1, 1, "", "A"), "%%%", null})
            assertTrue(RecentHistory.decode(damaged).entries().isEmpty());
    }

    /**
     * Builds the encoding decode expects: big-endian int version, int count, then each part as
     * writeUTF's length-prefixed modified UTF-8. Parts alternate key and label, and the result is
     * Base64-encoded.
     */
    static String data(int version, int count, String... parts) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(raw);
        out.writeInt(version);
        out.writeInt(count);
        for (String part : parts) out.writeUTF(part);
        return Base64.getEncoder().encodeToString(raw.toByteArray());
    }

    /**
     * rememberable trims surrounding spaces and otherwise returns the URL unchanged. Refusals
     * cover plain http, user info, no host, sign-in or OAuth paths in any case, token-like query
     * or fragment keys, session or login path parameters, and a 4100-character URL.
     */
    @Test public void urlHistoryKeepsOnlySafeUrls() {
        assertEquals("https://example.com/a?codec=mp3", UrlHistoryPolicy.rememberable(" https://example.com/a?codec=mp3 "));
        for (String refused : new String[]{"http://example.com/", "https://user:pw@example.com/", "https:///path",
                "https://example.com/Sign-In/next", "https://example.com/oauth2", "https://example.com/?access_token=1",
                "https://example.com/#API-Key=1", "https://example.com/?code=1", "https://example.com/app;jsessionid=1/list",
                "https://example.com/login;lang=en", "https://example.com/" + "a".repeat(4080), null})
            assertNull(refused, UrlHistoryPolicy.rememberable(refused));
    }

    @Test public void folderGrantsLiveExactlyAsLongAsTheirHistoryEntries() {
        ContentResolver resolver = context.getContentResolver();
        int grant = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
        // keepFolder takes or releases persistable read grants so that the resolver's persisted
        // grants match the folder history.
        SourceHistory history = new SourceHistory(context);
        Uri first = DocumentsContract.buildTreeDocumentUri("docs", "primary:0");
        // A grant flag set without FLAG_GRANT_PERSISTABLE_URI_PERMISSION is refused, as is a plain
        // document URI rather than a tree URI below. Neither leaves a persisted grant.
        assertFalse(history.keepFolder(first, Intent.FLAG_GRANT_READ_URI_PERMISSION));
        assertFalse(history.keepFolder(DocumentsContract.buildDocumentUri("docs", "primary:0"), grant));
        assertTrue(resolver.getPersistedUriPermissions().isEmpty());
        // 21 folders are kept, so the oldest one ("primary:0", equal to first) drops out of
        // history and loses its grant, leaving 20.
        for (int i = 0; i <= 20; i++) assertTrue(history.keepFolder(DocumentsContract.buildTreeDocumentUri("docs", "primary:" + i), grant));
        assertFalse(history.hasReadGrant(first));
        assertEquals(20, resolver.getPersistedUriPermissions().size());
        Uri orphan = DocumentsContract.buildTreeDocumentUri("docs", "primary:orphan");
        // This grant is taken outside the history, so it has no matching entry.
        resolver.takePersistableUriPermission(orphan, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Constructing a SourceHistory releases persisted grants that no history entry owns, which
        // brings the count back to 20.
        new SourceHistory(context);
        assertFalse(history.hasReadGrant(orphan));
        assertEquals(20, resolver.getPersistedUriPermissions().size());
    }

    @Test public void timerExpiresOnceAndRoundsUp() {
        PlaybackTimer timer = new PlaybackTimer();
        // Starting at 1000 ms for 10 minutes sets the end at 601_000 ms.
        timer.start(1000, 10);
        // At 599_500 ms, 1500 ms are left, and remaining rounds that up to 2 whole seconds.
        assertEquals(2, timer.remaining(601_000 - 1500));
        assertFalse(timer.expire(600_999));
        // The timer is already running, so this call leaves the 601_000 end in place, which is why
        // the next expire succeeds.
        timer.startIfNeeded(300_000, 30);
        assertTrue(timer.expire(601_000));
        // expire reports true only once; later calls return false while expired stays set.
        assertFalse(timer.expire(700_000));
        assertTrue(timer.expired);
        assertFalse(timer.running());
        assertEquals(0, timer.remaining(601_000));
    }

    @Test public void onlyHttpsUrlsOpenAndAudioPathsPlayDirectly() {
        assertTrue(WebPlaybackSession.safeUrl("https://example.com/x"));
        // The long case is 13 + 4090 = 4103 characters, above the length safeUrl accepts.
        for (String unsafe : new String[]{"http://example.com/", "https://user@example.com/", "https:///x", "https://a.jp/" + "a".repeat(4090), "javascript:alert(1)"})
            assertFalse(unsafe, WebPlaybackSession.safeUrl(unsafe));
        // The check looks only at the last path segment's extension, case-insensitively and
        // ignoring the query. Playlists such as .m3u8 count as audio, but ".mp3" in an earlier
        // segment does not.
        assertTrue(WebPlaybackSession.directAudio(Uri.parse("https://a.jp/b/Song.MP3?x=1")));
        assertTrue(WebPlaybackSession.directAudio(Uri.parse("https://a.jp/live.m3u8")));
        assertFalse(WebPlaybackSession.directAudio(Uri.parse("https://a.jp/song.mp3/page")));
    }

    @Test public void libraryReadsAudioInNameOrderAndSaysWhatItCouldNotRead() {
        Docs.register();
        ContentResolver resolver = context.getContentResolver();
        Uri tree = Docs.tree("root");
        Docs.add("", "root", "Music", Document.MIME_TYPE_DIR, null);
        Uri b = Docs.add("root", "b", "b.wav", "audio/wav", null);
        Docs.add("root", "A", "A", Document.MIME_TYPE_DIR, null);
        Docs.add("A", "A/z", "z.ogg", "audio/ogg", null);
        Docs.add("root", "x", "locked", Document.MIME_TYPE_DIR, null);
        Docs.add("x", "x/y", "y.wav", "audio/wav", null);
        Docs.add("root", "notes", "notes.txt", "text/plain", null);
        Uri a = Docs.add("root", "a", "A.mp3", "audio/mpeg", null);
        // Listing is recursive and keeps only audio MIME types. Tracks are sorted by name, so
        // "z.ogg" from subfolder A comes after the root's files.
        AudioLibrary.Result folder = AndroidAudioLibrary.folder(resolver, tree, new CancellationSignal());
        assertEquals(List.of("A.mp3", "b.wav", "z.ogg"), folder.tracks.stream().map(t -> t.name).collect(Collectors.toList()));
        assertEquals("Music", folder.name);
        // The "locked" folder x cannot be read (its own tree throws below), so its y.wav is
        // missing and the result is flagged incomplete rather than failing.
        assertTrue(folder.incomplete);
        Uri locked = Docs.add("", "l", "locked", "audio/wav", null);
        AudioLibrary.Result files = AndroidAudioLibrary.files(resolver, List.of(b, locked, a), new CancellationSignal());
        // An unreadable picked file is dropped and flagged, and the remaining files come back in
        // name order, not in the picked order b, locked, a.
        assertEquals(List.of("A.mp3", "b.wav"), files.tracks.stream().map(t -> t.name).collect(Collectors.toList()));
        assertTrue(files.incomplete);
        CancellationSignal cancelled = new CancellationSignal();
        cancelled.cancel();
        // Cancellation and a tree unreadable at its root both propagate as exceptions instead of
        // producing a partial Result.
        assertThrows(OperationCanceledException.class, () -> AndroidAudioLibrary.folder(resolver, tree, cancelled));
        assertThrows(SecurityException.class, () -> AndroidAudioLibrary.folder(resolver, Docs.tree("x"), new CancellationSignal()));
    }

    @Test public void envelopeSwingsAt40HzWithinItsDepthAndRefusesOtherFormats() throws Exception {
        GammaAudioProcessor.Dsp dsp = new GammaAudioProcessor.Dsp();
        // Mono 10000 at depth 1 and volume 0.5 gives a raised-cosine gain of 1 − depth·(1 − cos
        // 2π·40t)/2 times volume.
        dsp.configure(1, 0.5, true, false);
        short[] first = process(dsp, 150), rest = process(dsp, 50);
        // Frame 0 is the cycle's peak, 10000·0.5 = 5000. Frame 100 is half a 200-frame cycle,
        // where the gain is 0.
        assertEquals(5000, first[0]);
        assertEquals(0, first[100]);
        // The second call starts at frame 150, three quarters of a cycle, where the gain is 1 −
        // 1·0.5 = 0.5 of 5000, so 2500. This shows the phase carries across process calls.
        assertEquals(2500, rest[0]);
        dsp.configure(0.25, 1, true, false);
        short[] shallow = process(dsp, 200);
        // Depth 0.25 at the trough gives 1 − 0.25 = 0.75, so 7500, within 1 for rounding.
        assertEquals(7500, shallow[100], 1);
        dsp.configure(0.9, 1, false, false);
        // With the third argument false, the depth of 0.9 has no effect and each sample passes at
        // volume 1.
        for (short sample : process(dsp, 200)) assertEquals(10000, sample);
        GammaAudioProcessor processor = new GammaAudioProcessor();
        assertThrows(AudioProcessor.UnhandledAudioFormatException.class,
                () -> processor.configure(new AudioProcessor.AudioFormat(44100, 2, C.ENCODING_PCM_FLOAT)));
    }

    /** Frames of mono 10000 at 8 kHz: one 40 Hz cycle is 200 frames. */
    static short[] process(GammaAudioProcessor.Dsp dsp, int frames) {
        // Two bytes per 16-bit mono frame. Native order matches how the short buffers below read
        // and write them.
        ByteBuffer in = ByteBuffer.allocate(2 * frames).order(ByteOrder.nativeOrder()), out = ByteBuffer.allocate(2 * frames).order(ByteOrder.nativeOrder());
        while (in.hasRemaining()) in.putShort((short) 10000);
        // flip() turns the filled input buffer around for reading. The output is flipped
        // afterwards to read back what process wrote.
        dsp.process(in.flip(), out, 8000, 1);
        short[] samples = new short[frames];
        out.flip().asShortBuffer().get(samples);
        return samples;
    }
}
