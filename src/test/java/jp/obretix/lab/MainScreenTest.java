package jp.obretix.lab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static final int GRANT = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
    PlaybackService service;
    MainActivity main;
    List<Short> pcm;

    @Before public void open() {
        Docs.register();
        service = Harness.service();
        main = Harness.open(MainActivity.class).get();
        pcm = Harness.pcm();
    }

    /** The player's thread gets its stop before the next test's clock starts again. */
    @After public void close() { service.stopPlayback(""); Harness.idle(200); }

    void pickFiles(Uri... uris) {
        Harness.tap(main, "ファイルを選ぶ\n（複数可）");
        ClipData clip = new ClipData("", new String[]{"audio/*"}, new ClipData.Item(uris[0]));
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent answer = new Intent();
        answer.setClipData(clip);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
    }

    /** Three tracks whose names order them a, b, c and whose levels are 8000, 9000 and 10000. */
    Uri[] threeTracks(int millis) {
        return new Uri[]{Docs.add("", "3", "c.wav", "audio/wav", Docs.wav(10000, millis)),
                Docs.add("", "1", "a.wav", "audio/wav", Docs.wav(8000, millis)), Docs.add("", "2", "b.wav", "audio/wav", Docs.wav(9000, millis))};
    }

    void playOne(int millis) {
        pickFiles(Docs.add("", "long", "long.wav", "audio/wav", Docs.wav(10000, millis)));
        assertTrue(Harness.until(() -> service.title.equals("選んだファイル · 1曲"), 5000));
        Harness.tap(main, "40Hz変調をONにする");
    }

    /** The modulated levels of the three tracks (volume 0.7) come one after the other, and the first swings by the depth. */
    void assertPlayedInNameOrder() {
        assertTrue(Harness.until(() -> "音源の再生が終了しました。".equals(service.message), 20000));
        synchronized (pcm) {
            int a = pcm.indexOf((short) 5600), b = pcm.indexOf((short) 6300), c = pcm.indexOf((short) 7000);
            assertTrue(a >= 0 && a < b && b < c);
            assertEquals(5600 * 0.65, Collections.min(pcm.subList(a, b)), 10);
        }
    }

    int[] levelsFromNow(int samples) {
        int from = pcm.size() + 4000;
        assertTrue(Harness.until(() -> pcm.size() > from + samples, 10000));
        return Harness.peaks(pcm, from, 1);
    }

    void select(int spinner, int index) {
        Spinner view = Harness.views(main.getWindow().getDecorView(), Spinner.class).get(spinner);
        view.getOnItemSelectedListener().onItemSelected(view, null, index, index);
    }

    @Test public void opensBoundAndShowsTheStatus() {
        Harness.find(main.getWindow().getDecorView(), "40Hz OFF · 再生の準備ができました");
    }

    @Test public void playsPickedFilesInNameOrderWithModulation() {
        pickFiles(threeTracks(300));
        assertTrue(Harness.until(() -> service.title.equals("選んだファイル · 3曲"), 5000));
        Harness.tap(main, "40Hz変調をONにする");
        assertPlayedInNameOrder();
    }

    @Test public void playsPickedFolderWithSubfoldersAndKeepsIt() {
        Uri tree = Docs.tree("primary:Music");
        Docs.add("", "primary:Music", "Music", Document.MIME_TYPE_DIR, null);
        Docs.add("primary:Music", "m/b", "b.wav", "audio/wav", Docs.wav(9000, 300));
        Docs.add("primary:Music", "m/Live", "Live", Document.MIME_TYPE_DIR, null);
        Docs.add("m/Live", "m/Live/a", "a.wav", "audio/wav", Docs.wav(10000, 300));
        Docs.add("primary:Music", "m/a", "a.wav", "audio/wav", Docs.wav(8000, 300));
        Docs.add("primary:Music", "m/notes", "notes.txt", "text/plain", new byte[0]);
        Harness.tap(main, "フォルダを選ぶ");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(GRANT));
        assertTrue(Harness.until(() -> service.title.equals("Music · 3曲"), 5000));
        SourceHistory history = new SourceHistory(main);
        assertTrue(history.hasReadGrant(tree));
        assertEquals("Music", history.folders().get(0).label);
        Harness.tap(main, "40Hz変調をONにする");
        assertPlayedInNameOrder();
    }

    @Test public void folderHistoryReopensAndRemovesAFolder() {
        Uri tree = Docs.tree("primary:Music");
        Docs.add("", "primary:Music", "Music", Document.MIME_TYPE_DIR, null);
        Docs.add("primary:Music", "m/a", "a.wav", "audio/wav", Docs.wav(8000, 5000));
        SourceHistory history = new SourceHistory(main);
        assertTrue(history.keepFolder(tree, GRANT));
        Harness.tap(main, "フォルダ履歴  ›");
        ((View) Harness.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Music").getParent()).performClick();
        assertTrue(Harness.until(() -> service.title.equals("Music · 1曲"), 5000));
        Harness.tap(main, "40Hz変調をONにする");
        assertTrue(service.active);
        Harness.tap(main, "フォルダ履歴  ›");
        View list = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Harness.find(list, "×").performClick();
        assertFalse(service.active);
        assertEquals("フォルダ履歴を削除し、このフォルダの再生を停止しました。", service.message);
        assertFalse(history.hasReadGrant(tree));
        assertTrue(history.folders().isEmpty());
        Harness.find(list, "フォルダ履歴はありません。");
    }

    @Test public void historyKeepsAnEntryThatCannotBeRemoved() {
        Uri tree = Docs.tree("primary:Music");
        assertTrue(new SourceHistory(main).keepFolder(tree, GRANT));
        shadowOf(main.getApplication()).declareComponentUnbindable(new ComponentName(main, PlaybackService.class));
        MainActivity unbound = Harness.open(MainActivity.class).get();
        Harness.tap(unbound, "フォルダ履歴  ›");
        View list = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Harness.find(list, "×").performClick();
        assertEquals("履歴を削除できませんでした。", ShadowToast.getTextOfLatestToast());
        Harness.find(list, "Music");
        assertTrue(new SourceHistory(main).hasReadGrant(tree));
    }

    @Test public void toneSwingsAt40HzAndTheSameButtonStopsIt() {
        Harness.tap(main, "40Hz刺激音だけを再生");
        int from = pcm.size() + 8820;
        assertTrue(Harness.until(() -> pcm.size() > from + 88200, 10000));
        // 44.1 kHz stereo: windows of one 440 Hz period; the level swings between 1 and 1 - 0.35 of 0.5 x volume 0.7.
        int[] peaks = Harness.peaks(pcm, from, 200);
        assertEquals(0.5 * 0.7 * 32767, peaks[1], 200);
        assertEquals(0.65, peaks[0] / (double) peaks[1], 0.03);
        int rises = 0;
        for (int i = from; i < from + 88200; i += 2) if (pcm.get(i) < 0 && pcm.get(i + 2) >= 0) rises++;
        assertEquals(440, rises, 2);
        Harness.tap(main, "40Hz刺激音を停止");
        assertFalse(service.active);
        assertEquals("40Hz刺激音を停止しました。", service.message);
    }

    @Test public void modulationTurnsOffAndOnWhileMusicPlays() {
        playOne(10000);
        Harness.tap(main, "40Hz変調をOFFにする");
        assertArrayEquals(new int[]{7000, 7000}, levelsFromNow(4000));
        assertTrue(service.active);
        Harness.find(main.getWindow().getDecorView(), "40Hz変調 OFF · 音楽は再生中");
        Harness.tap(main, "40Hz変調をONにする");
        assertEquals(4550, levelsFromNow(4000)[0], 10);
    }

    @Test public void stopsMusicAndCancelsALoad() {
        playOne(5000);
        Harness.tap(main, "■ 音楽も停止");
        assertFalse(service.active);
        assertEquals("音楽の再生を停止しました。", service.message);
        pickFiles(Docs.add("", "slow", "slow", "audio/wav", null));
        Harness.idle(500);
        Harness.tap(main, "読み込みを中止");
        assertFalse(service.loadingLibrary);
        assertEquals("音源の読み込みを中止しました。", service.message);
        Harness.idle(500);
        assertEquals("音源の読み込みを中止しました。", service.message);
        assertEquals(0, service.queueSize());
    }

    @Test public void movesThroughTheQueue() {
        pickFiles(threeTracks(5000));
        assertTrue(Harness.until(() -> service.title.equals("選んだファイル · 3曲"), 5000));
        Harness.tap(main, "40Hz変調をONにする");
        Harness.tap(main, "次の曲 ›");
        assertTrue(Harness.until(() -> service.title.equals("2/3 · b.wav"), 5000));
        Harness.tap(main, "‹ 前の曲");
        assertTrue(Harness.until(() -> service.title.equals("1/3 · a.wav"), 5000));
    }

    @Test public void slidersChangeTheSoundAtOnceAndAreSaved() {
        Harness.tap(main, "40Hz刺激音だけを再生");
        List<SeekBar> bars = Harness.views(main.getWindow().getDecorView(), SeekBar.class);
        for (int i = 0; i < 2; i++) {
            shadowOf(bars.get(i)).getOnSeekBarChangeListener().onProgressChanged(bars.get(i), i == 0 ? 80 : 35, true);
            shadowOf(bars.get(i)).getOnSeekBarChangeListener().onStopTrackingTouch(bars.get(i));
        }
        int from = pcm.size() + 8820;
        assertTrue(Harness.until(() -> pcm.size() > from + 44100, 10000));
        int[] peaks = Harness.peaks(pcm, from, 200);
        assertEquals(0.5 * 0.35 * 32767, peaks[1], 100);
        assertEquals(0.2, peaks[0] / (double) peaks[1], 0.03);
        PlaybackConfig saved = PlaybackConfig.load(main);
        assertEquals(0.8, saved.depth, 0);
        assertEquals(0.35, saved.volume, 0);
    }

    @Test public void timerEndStopsTheTone() {
        Harness.tap(main, "40Hz刺激音だけを再生");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        Harness.idle(300);
        assertFalse(service.active);
        assertEquals("タイマー終了・再生を停止しました。", service.message);
    }

    @Test public void timerEndStopsMusicOrOnlyItsModulationAndIsLockedWhileRunning() {
        select(0, 0);
        select(1, 1);
        playOne(60000);
        Harness.idle(500);
        assertFalse(Harness.views(main.getWindow().getDecorView(), Spinner.class).get(1).isEnabled());
        select(1, 0);
        assertEquals("stop", service.config.timerAction);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        Harness.idle(300);
        assertFalse(service.active);
        assertEquals("タイマー終了・再生を停止しました。", service.message);
        select(1, 0);
        Harness.tap(main, "40Hz変調をONにする");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        Harness.idle(300);
        assertTrue(service.active);
        assertFalse(service.enabled);
        assertEquals("タイマー終了・音楽はそのまま、40Hz変調をOFFにしました。", service.message);
    }

    @Test public void settingsSurviveARestart() {
        select(0, 3);
        select(1, 1);
        Harness.tap(main, "40Hz刺激音だけを再生");
        PlaybackConfig restarted = Robolectric.buildService(PlaybackService.class).create().get().config;
        assertEquals(60, restarted.minutes);
        assertEquals("stop", restarted.timerAction);
        assertEquals("tone", restarted.sourceMode);
    }

    @Test public void notificationMediaSessionAndUnpluggedHeadphonesControlPlayback() {
        playOne(60000);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        service.onStartCommand(shadowOf(shown.actions[0].actionIntent).getSavedIntent(), 0, 1);
        assertTrue(service.active);
        assertFalse(service.enabled);
        // The system's part: it hands a media button's pause to the session's callback.
        MediaSession.Callback session = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(service, "mediaSession"), "mCallback"), "mCallback");
        session.onPause();
        Harness.idle(100);
        assertFalse(service.active);
        assertEquals("再生を停止しました。", service.message);
        service.toggleCurrent();
        main.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Harness.idle(100);
        assertEquals("イヤホンの接続が切れたため停止しました。", service.message);
        service.toggleCurrent();
        service.onStartCommand(shadowOf(shown.actions[1].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(service.active);
        assertEquals("通知から再生を停止しました。", service.message);
    }

    @Test public void helpShowsVersionAndDevice() throws Exception {
        Harness.tap(main, "使い方・端末情報");
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("40Hz Lab " + main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName,
                shadowOf(help).getTitle());
        assertTrue(shadowOf(help).getMessage().toString().contains(Build.MODEL + " / Android " + Build.VERSION.RELEASE + "\nWebView "));
    }
}
