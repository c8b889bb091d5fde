/*
 * Robolectric UI tests for the web player screen. Each test gets the playback service and an
 * opened WebPlayerActivity from Harness, taps controls by their visible text, and checks the
 * service's kind, title and WebView loads, plus the saved UI preferences. load() fakes a page load
 * and the injected script's reply, and enter() drives the URL dialog. close() stops playback after
 * every test.
 */
package jp.obretix.lab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class WebScreenTest {
    PlaybackService service;
    ActivityController<WebPlayerActivity> screen;
    WebPlayerActivity web;

    @Before public void open() {
        service = Harness.service();
        screen = Harness.open(WebPlayerActivity.class);
        web = screen.get();
    }

    /**
     * Stopping playback after each test keeps the service's web session from carrying into the
     * next test.
     */
    @After public void close() { service.stopPlayback(""); Harness.idle(200); }

    /** Plays the page's part: the page loads and the injected script has run. */
    WebView load(String url) {
        // The WebView belongs to the service's web session, not the activity, so it survives
        // activity rebuilds.
        WebView view = service.webSession.view;
        // A history entry is pushed so the back control has a page to go back to.
        shadowOf(view).pushEntryToHistory(url);
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        // Answers the script evaluated on page finish with a JSON null, as a real WebView would.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        Harness.idle(500);
        return view;
    }

    /** Enters a URL in the ＋ URLを開く dialog; answers the dialog, which stays open on refusal. */
    AlertDialog enter(String url) {
        Harness.tap(web, "＋ URLを開く");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Harness.views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test public void sitePanelOpensItsSite() {
        Harness.tap(web, "radiko");
        assertEquals("web", service.kind);
        assertEquals("https://radiko.jp/", shadowOf(service.webSession.view).getLastLoadedUrl());
    }

    @Test public void movedSitePanelKeepsItsPlaceAfterARebuild() {
        // Site panels are looked up by their label text in the activity's decor view.
        View youtube = Harness.find(web.getWindow().getDecorView(), "YouTube"), radiko = Harness.find(web.getWindow().getDecorView(), "radiko");
        // A long click starts a drag. The move and up events that follow drop the first panel over
        // the second one's centre.
        youtube.performLongClick();
        // Touch coordinates are local to the dragged view, hence the subtraction of its own left
        // edge.
        float x = radiko.getLeft() + radiko.getWidth() / 2f - youtube.getLeft();
        youtube.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 10, 0));
        youtube.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
        // Dropping after a drag must not open the panel's site.
        assertEquals("", service.kind);
        radiko.performLongClick();
        // Hiding the controls in the middle of a drag cancels it: the later up event opens nothing
        // and the panel's alpha is back to 1.
        Harness.tap(web, "操作を隠す");
        radiko.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("", service.kind);
        assertEquals(1f, radiko.getAlpha(), 0);
        screen.pause().stop().destroy();
        View rebuilt = Harness.find(Harness.open(WebPlayerActivity.class).get().getWindow().getDecorView(), "YouTube");
        // After the activity is destroyed and reopened, the dropped panel sits at index 2, so the
        // new order was saved.
        assertEquals(2, ((android.view.ViewGroup) rebuilt.getParent()).indexOfChild(rebuilt));
    }

    @Test public void opensHttpsUrlsGoesBackReloadsAndShowsTheAddress() {
        AlertDialog refused = enter("http://example.com/");
        // An http URL keeps the dialog open and puts the error on its text field instead of
        // loading.
        assertTrue(refused.isShowing());
        assertEquals("https://で始まるURLを入力してください。",
                Harness.views(refused.getWindow().getDecorView(), EditText.class).get(0).getError().toString());
        refused.dismiss();
        assertFalse(enter("https://example.com/a").isShowing());
        WebView view = load("https://example.com/a");
        load("https://example.com/b");
        Harness.tap(web, "‹ 戻る");
        // The back control calls WebView.goBack exactly once.
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        Harness.tap(web, "↻ 再読み込み");
        // Reload loads the current address, "b", again.
        assertEquals("https://example.com/b", shadowOf(service.webSession.view).getLastLoadedUrl());
        // Tapping the address text opens a dialog that shows the full URL.
        Harness.tap(web, "https://example.com/b");
        assertEquals("https://example.com/b", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test public void urlHistoryKeepsSafeUrlsReopensAndRemoves() {
        // The URL with a token query is not remembered, so only "b" gets a remove button.
        service.openWeb("https://example.com/a?token=secret");
        service.openWeb("https://example.com/b");
        service.stopPlayback("");
        Harness.tap(web, "URL履歴");
        View list = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals(1, Harness.views(list, android.widget.Button.class).stream().filter(b -> "×".contentEquals(b.getText())).count());
        ((View) Harness.find(list, "example.com").getParent()).performClick();
        assertEquals("https://example.com/b", shadowOf(service.webSession.view).getLastLoadedUrl());
        Harness.tap(web, "URL履歴");
        list = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        Harness.find(list, "×").performClick();
        Harness.find(list, "URL履歴はありません。");
        // Removal is persisted, as a new SourceHistory reads an empty URL list.
        assertTrue(new SourceHistory(web).urls().isEmpty());
    }

    @Test public void pageModulationStatusReachesTheControls() throws Exception {
        Harness.tap(web, "YouTube");
        WebView view = load("https://m.youtube.com/");
        Harness.tap(web, "40Hz変調をONにする");
        // Turning modulation on evaluates setEnabled on the page with the settings as JSON, depth
        // 0.35 here.
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().startsWith("window.__obreTixWeb?.setEnabled(true,{\"depth\":0.35,"));
        Harness.idle(1100);
        // About a second later the screen polls the page's status through JSON.stringify.
        assertEquals("JSON.stringify(window.__obreTixWeb?.status() ?? null)", shadowOf(view).getLastEvaluatedJavascript());
        // evaluateJavascript hands back its result JSON-encoded, so the stringified status arrives
        // as a quoted JSON string.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(
                "{\"playing\":1,\"context\":\"running\",\"peak\":0.4,\"connected\":1,\"unsupported\":0}"));
        Harness.idle(500);
        // The status line changes once the reported status shows connected audio.
        Harness.find(web.getWindow().getDecorView(), "40Hz変調 ON · 音声入力あり");
    }

    @Test public void directAudioUrlPlaysAsAOneTrackQueue() {
        enter("https://audio.invalid/song.mp3");
        // A direct audio URL skips the WebView and plays as a music queue of one track. The title
        // shows the position, the source and the host.
        assertEquals("music", service.kind);
        assertTrue(service.active);
        assertEquals("1/1 · 配信音源 · audio.invalid", service.title);
    }

    @Test public void controlsHideAndShowByOrientationWithOverlayAndFullscreenVideo() {
        SharedPreferences saved = web.getSharedPreferences("jp.obretix.lab.web-ui", 0);
        Harness.tap(web, "操作を隠す");
        // Visibility of the controls is saved per orientation, and hiding them shows a separate
        // button to bring them back.
        assertFalse(saved.getBoolean("portraitControls", true));
        assertEquals(View.VISIBLE, web.findViewById(R.id.web_show_controls).getVisibility());
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        Harness.tap(web, "操作を表示");
        assertTrue(saved.getBoolean("landscapeControls", false));
        // Showing the controls in landscape sets only landscapeControls, and the portrait choice
        // stays false.
        assertFalse(saved.getBoolean("portraitControls", true));
        // In landscape the restored controls appear as an overlay.
        assertEquals(View.VISIBLE, web.findViewById(R.id.web_overlay).getVisibility());
        boolean[] left = {false};
        // A fullscreen custom view from the page fills the video container. The exit control must
        // run the page's hide callback and hide the container.
        shadowOf(service.webSession.view).getWebChromeClient().onShowCustomView(new View(web), () -> left[0] = true);
        assertEquals(View.VISIBLE, web.findViewById(R.id.web_video).getVisibility());
        Harness.tap(web, "全画面を終了");
        assertTrue(left[0]);
        assertEquals(View.GONE, web.findViewById(R.id.web_video).getVisibility());
    }
}
