/*
 * Runs one locked-down WebView that plays audio from HTTPS pages, injects the bundled audio script
 * into them and reports playback status back to the owning PlaybackService. The constructor reads
 * the script, configures settings and both clients, then clears browsing data; open() loads only
 * after that clear's callback sets cookiesReady, so an earlier request is queued and replayed by
 * the callback. Every page start, stop and destroy bumps the navigation counter, and asynchronous
 * script callbacks compare the value they captured so results from an older page are dropped.
 * attach/detach move the view between activities by swapping the wrapper's base context, falling
 * back to the service.
 */
package jp.obretix.lab;

import android.app.Activity;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

final class WebPlaybackSession {
    final PlaybackService owner;
    /**
     * The WebView is created on this wrapper so it can move between activities without being
     * rebuilt; fullscreen handling depends on the base context being a WebPlayerActivity.
     */
    private final MutableContextWrapper context;
    /**
     * Injected at document start where supported, and evaluated again in onPageFinished before
     * ready is set.
     */
    private final String script;
    WebView view;
    String currentUrl = "";
    /**
     * Set once the script has run for the current navigation; configure() and poll() do nothing
     * while it is false.
     */
    boolean ready;
    private boolean destroyed;
    private boolean stopped;
    /**
     * polling and lastPoll together allow one status query in flight and at most one start per
     * second.
     */
    private boolean polling;
    private long lastPoll;
    /**
     * Generation counter for page loads; script and poll callbacks capture it and ignore their
     * result if it has since changed.
     */
    private int navigation;
    /**
     * URL held back until cookie clearing finishes; a later open() overwrites it.
     */
    private String queuedUrl;
    private boolean cookiesReady;
    /**
     * Identifies the latest clearBrowsingData call so an older removeAllCookies callback cannot
     * mark cookies ready.
     */
    private int cookieGeneration;

    WebPlaybackSession(PlaybackService owner) {
        this.owner = owner;
        context = new MutableContextWrapper(owner);
        // Reads the asset in 4096-byte chunks; any failure aborts construction, so no session
        // exists without its script.
        try (var stream = owner.getAssets().open("audio/web-page-modulator.js")) {
            var output = new ByteArrayOutputStream();
            var buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) output.write(buffer, 0, n);
            script = new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception error) {
            throw new IllegalStateException("Bundled audio controller missing", error);
        }
        view = new WebView(context);
        view.setBackgroundColor(Ui.PAPER);
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        // Passing false keeps the important renderer priority while the view is hidden, so page
        // audio is not deprioritised in the background.
        view.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // With multiple windows enabled, target-blank requests go to onCreateWindow, which returns
        // false and creates no window.
        settings.setSupportMultipleWindows(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(view, script, Collections.singleton("*"));
        }
        view.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // Fullscreen video is shown only in an active session hosted by WebPlayerActivity;
                // otherwise the callback is told at once that the view is hidden.
                if (!destroyed && !stopped && context.getBaseContext() instanceof WebPlayerActivity activity) {
                    activity.showCustomVideo(view, callback);
                } else if (callback != null) {
                    callback.onCustomViewHidden();
                }
            }
            @Override public void onHideCustomView() { hideFullscreen(false); }
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
            @Override public void onGeolocationPermissionsShowPrompt(
                    String origin, GeolocationPermissions.Callback callback
            ) { callback.invoke(origin, false, false); }
            @Override public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params
            ) {
                callback.onReceiveValue(null);
                return true;
            }
            @Override public boolean onCreateWindow(
                    WebView webView, boolean isDialog, boolean isUserGesture, Message resultMessage
            ) { return false; }
        });
        view.setDownloadListener((url, agent, disposition, mime, length) ->
                owner.message = "Webページからのダウンロードは無効です。");
        view.setWebViewClient(new WebViewClient() {
            // Non-HTTPS targets are blocked, with a message only for the main frame; main-frame
            // links to audio files go to owner.startDirect instead of loading in the page.
            @Override public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (!safeUrl(url)) {
                    if (request.isForMainFrame()) {
                        owner.message =
                                "HTTPSのページだけを開けます。外部アプリへの自動移動は無効です。";
                    }
                    return true;
                }
                if (request.isForMainFrame() && directAudio(request.getUrl())) {
                    owner.startDirect(request.getUrl());
                    return true;
                }
                return false;
            }
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView webView, WebResourceRequest request
            ) {
                var scheme = request.getUrl().getScheme();
                return "https".equals(scheme) || "data".equals(scheme) ||
                        "blob".equals(scheme) || "about".equals(scheme)
                        ? null : new WebResourceResponse("text/plain", "UTF-8",
                                new ByteArrayInputStream(new byte[0]));
            }
            @Override public void onPageStarted(WebView webView, String url, Bitmap icon) {
                hideFullscreen(true);
                // Bumping navigation invalidates pending callbacks from the previous page, and
                // clearing polling lets the new page's first poll start.
                navigation++; ready = false; polling = false;
                if (safeUrl(url)) {
                    currentUrl = url; stopped = false; owner.webNavigation();
                }
            }
            @Override public void onPageFinished(WebView webView, String url) {
                // The about:blank load issued by stop() ends here, and clearing history keeps the
                // stopped page out of back navigation.
                if (stopped && "about:blank".equals(url)) { webView.clearHistory(); return; }
                if (destroyed || stopped || !safeUrl(url)) return;
                int expected = navigation;
                webView.evaluateJavascript(script, ignored -> {
                    if (destroyed || stopped || expected != navigation) return;
                    // Applies the service's current on/off state to the freshly injected script
                    // and starts the first status poll.
                    ready = true; configure(owner.enabled);
                    owner.message =
                            "ページ内で音楽を再生して、40HzをONにしてください。";
                    poll();
                });
            }
            @Override public void onReceivedError(
                    WebView webView, WebResourceRequest request, WebResourceError error
            ) {
                if (request.isForMainFrame()) {
                    owner.webFailed(
                            "ページを読み込めませんでした。通信状態やURLを確認してください。");
                }
            }
            @Override public void onReceivedHttpError(
                    WebView webView, WebResourceRequest request, WebResourceResponse response
            ) {
                if (request.isForMainFrame()) {
                    owner.webFailed(
                            "ページを開けません（HTTP " + response.getStatusCode() + "）。");
                }
            }
            @Override public void onReceivedSslError(
                    WebView webView, SslErrorHandler handler, SslError error
            ) {
                // Every certificate error cancels the load; the page never proceeds.
                handler.cancel();
                owner.webFailed(
                        "安全な接続を確認できないため、読み込みを中止しました。");
            }
            // Returning true reports the crash as handled; the view is destroyed and nulled, so
            // later calls that check view or destroyed do nothing.
            @Override public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
                hideFullscreen(true);
                if (webView.getParent() instanceof ViewGroup parent) parent.removeView(webView);
                webView.destroy();
                view = null; destroyed = true;
                owner.webFailed(
                        "Web再生が終了しました。音楽サイトを開き直してください。");
                return true;
            }
        });
        // Starts with cookiesReady false, so any open() before the callback is only queued.
        clearBrowsingData();
    }

    void attach(Activity activity, ViewGroup parent) {
        if (view == null) return;
        // Moving to a different activity first closes fullscreen video in the previous one.
        if (context.getBaseContext() != activity) hideFullscreen(true);
        context.setBaseContext(activity);
        if (view.getParent() != parent) {
            if (view.getParent() instanceof ViewGroup old) old.removeView(view);
            // Leaves the WebView as the container's only child.
            parent.removeAllViews();
            parent.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }
    }

    void detach(Activity activity) {
        // A detach from an activity that is no longer the host is ignored, so a late call cannot
        // remove the view from its new parent.
        if (context.getBaseContext() != activity) return;
        hideFullscreen(true);
        if (view != null && view.getParent() instanceof ViewGroup parent) parent.removeView(view);
        context.setBaseContext(owner);
    }

    private void hideFullscreen(boolean immediate) {
        if (context.getBaseContext() instanceof WebPlayerActivity activity) {
            activity.hideCustomVideo(immediate);
        }
    }

    void open(String url) {
        if (!safeUrl(url) || destroyed) return;
        // Stored before the check so that, if cookies are still being cleared, the clear callback
        // replays this URL through open().
        queuedUrl = url;
        stopped = false;
        if (cookiesReady) {
            queuedUrl = null;
            currentUrl = url;
            view.loadUrl(url);
        }
    }

    void back() {
        if (!stopped && "web".equals(owner.kind) && view != null && view.canGoBack()) view.goBack();
    }

    /**
     * Goes through owner.openWeb rather than view.reload, so the service handles the reload like a
     * fresh open.
     */
    void reload() { if (safeUrl(currentUrl)) owner.openWeb(currentUrl); }

    void configure(boolean enabled) {
        if (!ready || view == null || destroyed) return;
        var settings = owner.config.json();
        // Append the nativeTimer flag inside the closing brace of the config object.
        settings = settings.substring(0, settings.length() - 1) + ",\"nativeTimer\":true}";
        // The optional call does nothing if the page lacks the global; e.g. {"a":1} is sent as
        // {"a":1,"nativeTimer":true}.
        view.evaluateJavascript(
                "window.__obreTixWeb?.setEnabled(" + enabled + "," + settings + ")", null);
    }

    void poll() {
        long now = SystemClock.elapsedRealtime();
        // Example: polls at 5000 ms and 5400 ms give one query, since the second is under 1000 ms
        // later; 6000 ms is allowed once the first has returned.
        if (!ready || view == null || destroyed || polling || now - lastPoll < 1000L) return;
        polling = true; lastPoll = now; var expected = navigation;
        view.evaluateJavascript("JSON.stringify(window.__obreTixWeb?.status() ?? null)", value -> {
            // Stale results keep polling untouched; onPageStarted has already reset it for the new
            // page.
            if (expected != navigation || destroyed) return; polling = false;
            if (value == null || value.length() > 4096) return;
            try {
                // The result arrives JSON-encoded around the stringified status, so it is
                // unwrapped to a string first; if status() is absent, that string is "null",
                // JSONObject throws and the catch shows the error message.
                var parsed = new JSONTokener(value).nextValue();
                if (!(parsed instanceof String json)) return;
                var status = new JSONObject(json);
                // Counts as playing if the script reports it, or if the audio context is running
                // with peak above 0.00001 (0.00002 qualifies).
                var playing = status.optInt("playing") > 0 ||
                        ("running".equals(status.optString("context")) &&
                                status.optDouble("peak") > 0.00001);
                var input = status.optInt("connected") > 0 && status.optDouble("peak") > 0.00001;
                var detail = "";
                if (owner.enabled) {
                    detail = input ? "40Hz変調 ON · 音声入力あり" :
                            status.optInt("unsupported") > 0 ?
                                    "この音源の変調には対応できません。" :
                                    "音声待ち · ページ内で再生してください";
                } else if (!playing || owner.timer.expired) {
                    detail = owner.timer.expired ? detail :
                            "40Hz変調 OFF · ページ内で音楽を再生してください";
                } else {
                    detail = "40Hz変調 OFF · 音楽は再生中";
                }
                owner.onWebState(playing, input, detail);
            } catch (Exception ignored) {
                owner.message = "音声の状態を取得できません。再読み込みしてください。";
            }
        });
    }

    void stop() {
        hideFullscreen(true);
        // Bumping navigation and clearing queuedUrl drop pending loads and callbacks; loading
        // about:blank then halts page media.
        ready = false; stopped = true; polling = false; queuedUrl = null; navigation++;
        if (view != null && !destroyed) {
            view.stopLoading(); view.loadUrl("about:blank");
        }
        // The next open() waits for this clear's cookie callback again.
        clearBrowsingData();
    }

    private void clearBrowsingData() {
        cookiesReady = false; var generation = ++cookieGeneration;
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeAllCookies(ignored -> {
            // destroy() also increments cookieGeneration, so a clear still pending at destroy
            // never reopens a URL.
            if (destroyed || generation != cookieGeneration) return;
            cookiesReady = true;
            if (queuedUrl != null) { var url = queuedUrl; queuedUrl = null; open(url); }
        });
        if (view != null && !destroyed) { view.clearHistory(); view.clearCache(true); }
    }

    void destroy() {
        hideFullscreen(true);
        // Flags are set before the view is released so any callback still pending returns early.
        stopped = true; ready = false; destroyed = true; navigation++; cookieGeneration++;
        if (view != null) {
            if (view.getParent() instanceof ViewGroup parent) parent.removeView(view);
            view.stopLoading(); view.destroy(); view = null;
        }
        context.setBaseContext(owner);
        CookieManager.getInstance().removeAllCookies(null);
        WebStorage.getInstance().deleteAllData();
    }

    static boolean safeUrl(String value) {
        try {
            var uri = Uri.parse(value);
            return value.length() <= 4096 && "https".equals(uri.getScheme()) &&
                    uri.getHost() != null && !uri.getHost().isEmpty() && uri.getUserInfo() == null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Checks only the path's extension, case-insensitively: /Track.MP3?x=1 matches because the
     * query is not part of the path, while /a.mp3/ does not.
     */
    static boolean directAudio(Uri uri) {
        var path = uri.getPath();
        return path != null &&
                path.toLowerCase(Locale.ROOT).matches(".*\\.(mp3|m4a|aac|ogg|wav|flac|m3u8)$");
    }

}
