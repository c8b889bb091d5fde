/*
 * Runs the shipped page modulator script in headless Chromium against a synthetic page that plays
 * a 440 Hz WAV tone through an audio element. The page wraps AudioNode.connect so that anything
 * connected to the destination also feeds an analyser. It then measures the envelope with
 * modulation on and off and writes the results and the modulator's status into the document title,
 * which Java reads from the dumped DOM.
 */
package jp.obretix.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * In the page, env() takes a sliding maximum of |sample| over one 440 Hz period plus two samples.
 * The ratio of its highest to lowest value is the modulation depth ratio, and the mean spacing of
 * its upward midpoint crossings is the period in seconds.
 */
public class WebPageModulatorTest {
    // Headless virtual time skips over timers, so after() spins on the audio clock instead.
    private static final String PAGE = """
    <title>pending</title><audio id=a></audio><script>
    onerror = m => document.title = m;
    const connect = AudioNode.prototype.connect;
    AudioNode.prototype.connect = function (n, ...r) {
        if (n instanceof AudioDestinationNode) connect.call(this, tap = new AnalyserNode(n.context, {fftSize: 32768}));
        return connect.call(this, n, ...r);
    };
    </script><script src="JS"></script><script src="JS"></script><script>
    const r = 44100, n = 4 * r, u = (...x) => new Uint32Array(x);
    a.src = URL.createObjectURL(new Blob(['RIFF', u(36 + 2 * n), 'WAVEfmt ', u(16, 65537, r, 2 * r, 1048578), 'data', u(2 * n),
        new Int16Array(n).map((_, i) => 16e3 * Math.sin(i / r * 880 * Math.PI))]));
    function env(d = new Float32Array(32768), e = [], up = []) {
        const sr = tap.context.sampleRate, k = sr / 440 + 2 | 0;
        tap.getFloatTimeDomainData(d);
        for (let i = k, j, m; i < d.length; e.push(m), i++) for (m = 0, j = i - k; j < i; j++) m = Math.max(m, Math.abs(d[j]));
        const hi = Math.max(...e), lo = Math.min(...e);
        e.forEach((x, i) => x >= (hi + lo) / 2 && e[i - 1] < (hi + lo) / 2 && up.push(i));
        return [hi / lo, (up.at(-1) - up[0]) / (up.length - 1) / sr];
    }
    function after(s, k, c = tap.context, t = c.currentTime + s, u = c.currentTime + 0.02) {
        while (c.currentTime < u);
        u < t ? setTimeout(after, 0, 0, k, c, t) : k();
    }
    const w = __obreTixWeb, o = {depth: 0.8, volume: 1, nativeTimer: true};
    w.setEnabled(true, o);
    a.play().then(() => after(0.9, ([on, period] = env()) => {
        w.setEnabled(false, o);
        after(0.9, () => document.title = new URLSearchParams({on, period, off: env()[0], ...w.status()}));
    }));
    </script>""";

    @Test public void pageAudioSwingsAt40HzByDepth() throws Exception {
        var js = Path.of("src/main/assets/audio/web-page-modulator.js").toUri().toString();
        // Both script tags get the asset's file URL, so the modulator script is loaded twice in
        // the page.
        var page = Files.writeString(Files.createTempFile("modulator", ".html"), PAGE.replace("JS", js));
        var dom = Files.createTempFile("modulator", ".dom");
        // Autoplay is allowed without a gesture so a.play() resolves. The final DOM is printed to
        // stdout, which goes to a file together with stderr.
        var chromium = new ProcessBuilder("/usr/bin/chromium", "--headless", "--no-sandbox",
                "--autoplay-policy=no-user-gesture-required", "--virtual-time-budget=10000", "--dump-dom",
                page.toUri().toString()).redirectErrorStream(true).redirectOutput(dom.toFile()).start();
        // On timeout the process is killed, and whatever DOM was written is still read, so a
        // failure shows in the assertions with the title as message.
        if (!chromium.waitFor(90, TimeUnit.SECONDS)) chromium.destroyForcibly().waitFor();
        // Keeps only the title text, which is "pending", an error message set by onerror, or the
        // query string of results.
        var result = Files.readString(dom).replaceAll("(?s).*<title>|</title>.*", "");
        Files.delete(page);
        Files.delete(dom);
        // Depth 0.8 swings the gain between 1 and 0.2, so the envelope ratio is 1 / 0.2 = 5.
        assertEquals(result, 5, value(result, "on"), 1.2);
        // A 40 Hz swing repeats every 1/40 = 0.025 s.
        assertEquals(result, 0.025, value(result, "period"), 0.002);
        // After setEnabled(false), the envelope should be flat, giving a ratio near 1.
        assertEquals(result, 1, value(result, "off"), 0.05);
        assertTrue(result, value(result, "playing") >= 1 && value(result, "connected") >= 1
                && value(result, "peak") > 0 && result.contains("context=running"));
    }

    private static double value(String result, String key) {
        // Takes the value after "key=" up to the next "&". The \b stops a key from matching inside
        // a longer key name.
        return Double.parseDouble(result.replaceAll(".*\\b" + key + "=([^&]+).*", "$1"));
    }
}
