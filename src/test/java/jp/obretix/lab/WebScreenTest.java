package jp.obretix.lab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class WebScreenTest {
    PlaybackService service;
    WebPlayerActivity web;

    @Before public void open() {
        service = Harness.service();
        web = Harness.open(WebPlayerActivity.class).get();
    }

    @Test public void sitePanelOpensItsSite() {
        Harness.tap(web, "radiko");
        WebView view = service.webSession.view;
        System.out.println(service.kind + " " + service.title + " " + service.webSession.currentUrl + " url=" + shadowOf(view).getLastLoadedUrl() + " " + service.statusText());
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://radiko.jp/", null);
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://radiko.jp/");
        System.out.println("js=" + shadowOf(view).getLastEvaluatedJavascript());
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        System.out.println(service.webSession.ready + " js=" + shadowOf(view).getLastEvaluatedJavascript());
        Harness.idle(1100);
        System.out.println(service.webSession.ready + " js=" + shadowOf(view).getLastEvaluatedJavascript());
    }
}
