/*
 * Hosts the web page of a playback session inside the activity. It builds a header of site panels,
 * navigation buttons and an address row, and hands that header and the playback controls to
 * WebPlayerLayout, which places them either inline or in an overlay. PlayerActivity's service
 * callbacks keep the session's browser attached to browserHost. Control visibility is tracked
 * separately for portrait, landscape and page-driven fullscreen video, and only the portrait and
 * landscape values are persisted. Every change goes through renderDisplay, which rearranges the
 * layout and updates the system bars, and the layout's callback then registers or unregisters the
 * API 33+ back callback.
 */
package jp.obretix.lab;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public final class WebPlayerActivity extends PlayerActivity {
    /**
     * The session whose view was last attached to browserHost; it is compared with the service's
     * current session so that a replaced session is detached before the new one attaches.
     */
    private WebPlaybackSession attached;
    private SharedPreferences viewPreferences;
    private SitePanelBar sitePanels;
    private WebPlayerLayout display;
    private FrameLayout browserHost;
    private TextView address;
    private View customVideo;
    private WebChromeClient.CustomViewCallback videoCallback;
    /**
     * Portrait and landscape flags are saved to viewPreferences; videoControls lives only for the
     * current fullscreen video and is reset to false when a video is shown or hidden.
     */
    private boolean portraitControls;
    private boolean landscapeControls;
    private boolean videoControls;
    private PlaybackControls controls;
    /**
     * Mirrors whether backCallback is currently registered, so the dispatcher is never asked to
     * register or unregister it twice.
     */
    private boolean backRegistered;
    private OnBackInvokedCallback backCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewPreferences = getSharedPreferences("jp.obretix.lab.web-ui", MODE_PRIVATE);
        // On first run the controls start shown in portrait and hidden in landscape.
        portraitControls = viewPreferences.getBoolean("portraitControls", true);
        landscapeControls = viewPreferences.getBoolean("landscapeControls", false);
        // The callback exists only on API 33+, so updateDisplayBack checks both the version and
        // null before using it.
        if (Build.VERSION.SDK_INT >= 33) backCallback = this::handleDisplayBack;

        LinearLayout header = Ui.column(this);
        header.setId(R.id.web_header);
        int horizontal = Ui.dp(this, 10);
        header.setPadding(horizontal, Ui.dp(this, 5), horizontal, 0);
        LinearLayout top = Ui.row(this);
        top.addView(Ui.text(this, "Web音源", 17, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button hideControls = Ui.button(this, "操作を隠す", this::toggleControls);
        hideControls.setId(R.id.web_hide_controls);
        top.addView(hideControls, new LinearLayout.LayoutParams(Ui.dp(this, 106), Ui.dp(this, 48)));
        top.addView(Ui.button(this, "音源の選択へ", this::finish),
                new LinearLayout.LayoutParams(Ui.dp(this, 125), Ui.dp(this, 48)));
        header.addView(top);

        // Picking a site opens it in the service, attaches its browser and refreshes the address
        // and controls; picks are ignored until a service is bound.
        sitePanels = new SitePanelBar(this, url -> {
            if (service != null) {
                service.openWeb(url);
                attachBrowser();
                onPlaybackChanged();
            }
        });
        header.addView(sitePanels.view);

        LinearLayout navigation = Ui.row(this);
        Ui.weighted(navigation, Ui.button(this, "‹ 戻る", () -> {
            if (service != null && service.webSession != null) service.webSession.back();
        }), 44);
        Ui.weighted(navigation, Ui.button(this, "↻ 再読み込み", () -> {
            if (service != null && service.webSession != null) service.webSession.reload();
        }), 44);
        Ui.weighted(navigation, Ui.button(this, "＋ URLを開く", this::askUrl), 44);
        header.addView(navigation);

        address = Ui.text(this, "上のアイコンから音楽サイトを選んでください", 11, false);
        address.setTextColor(Ui.MUTED);
        address.setSingleLine();
        address.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        address.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), 0, Ui.dp(this, 4));
        address.setOnClickListener(v -> {
            if (service != null && service.webSession != null && !service.webSession.currentUrl.isEmpty()) {
                new AlertDialog.Builder(this).setTitle("表示中のURL").setMessage(service.webSession.currentUrl).setPositiveButton("閉じる", null).show();
            }
        });
        LinearLayout addressRow = Ui.row(this);
        addressRow.addView(address, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        addressRow.addView(Ui.button(this, "URL履歴", () -> {
            SourceHistory history = new SourceHistory(this);
            // Choosing a history entry opens its key as a URL, and removing an entry deletes it
            // from SourceHistory.
            HistoryDialog.show(this, false, history::urls,
                    entry -> { if (service != null) { service.openWeb(entry.key); attachBrowser(); } },
                    entry -> history.removeUrl(entry.key));
        }), new LinearLayout.LayoutParams(Ui.dp(this, 86), Ui.dp(this, 40)));
        header.addView(addressRow);

        controls = new PlaybackControls(this, false);
        controls.setId(R.id.web_controls);
        // The layout gets toggleControls for its show button, a fullscreen-exit action that also
        // notifies the page, and updateDisplayBack, which runs after every arrangement.
        display = new WebPlayerLayout(this, header, controls, hideControls,
                this::toggleControls, () -> hideCustomVideo(true), this::updateDisplayBack);
        browserHost = display.browserHost;
        setContentView(display.root);
        // Renders once before any service connects; display is already assigned, so renderDisplay
        // does not bail out.
        renderDisplay();
    }

    private void askUrl() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint("https://…");
        input.setSingleLine();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("再生ページ・音源URLを開く")
                .setView(input)
                .setNegativeButton("キャンセル", null)
                .setPositiveButton("開く", null)
                .create();
        // The positive button's listener is replaced after the dialog is shown, because the
        // default listener would dismiss it even on invalid input; a rejected URL keeps the dialog
        // open and shows an error.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String url = input.getText().toString().trim();
            if (!WebPlaybackSession.safeUrl(url)) {
                input.setError("https://で始まるURLを入力してください。");
            } else {
                if (service != null) { service.openWeb(url); attachBrowser(); }
                dialog.dismiss();
            }
        }));
        dialog.show();
    }

    private void attachBrowser() {
        if (service == null) return;
        WebPlaybackSession next = service.browser();
        // Re-attaching the same session skips the detach and attaches it to browserHost again.
        if (attached != null && attached != next) attached.detach(this);
        attached = next;
        next.attach(this, browserHost);
    }

    private boolean landscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * While a custom video is showing, its own flag wins regardless of orientation; otherwise the
     * current orientation picks the flag.
     */
    private boolean controlsVisible() {
        if (customVideo != null) return videoControls;
        return landscape() ? landscapeControls : portraitControls;
    }

    private void toggleControls() {
        // Flips whichever flag controlsVisible currently reads; both orientation flags are written
        // each time, but the video flag is never persisted.
        boolean next = !controlsVisible();
        if (customVideo != null) {
            videoControls = next;
        } else {
            if (landscape()) {
                landscapeControls = next;
            } else {
                portraitControls = next;
            }
            viewPreferences.edit()
                    .putBoolean("portraitControls", portraitControls)
                    .putBoolean("landscapeControls", landscapeControls)
                    .apply();
        }
        if (sitePanels != null) sitePanels.cancelMove();
        renderDisplay();
    }

    private void renderDisplay() {
        if (display == null) return;
        display.display(landscape(), controlsVisible(), customVideo != null);
        updateSystemBars();
    }

    private void updateSystemBars() {
        // Immersive whenever a video is showing or the controls are hidden; for example, landscape
        // with the default false flag hides the bars.
        boolean immersive = customVideo != null || !controlsVisible();
        if (immersive) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // API 30+ hides and shows bars through WindowInsetsController, and a swipe brings them
        // back transiently; older versions use the deprecated system UI flags, and the
        // non-immersive case asks for light status and navigation bars.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                if (immersive) controller.hide(WindowInsets.Type.systemBars());
                else controller.show(WindowInsets.Type.systemBars());
            }
        } else {
            int visibility;
            if (immersive) {
                visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            } else {
                visibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            getWindow().getDecorView().setSystemUiVisibility(visibility);
        }
        // Asks the root to dispatch insets again, since bar visibility has just changed.
        if (display != null) display.root.requestApplyInsets();
    }

    void showCustomVideo(View view, WebChromeClient.CustomViewCallback callback) {
        // Refuses a second video, a view that already has a parent, or a finishing or destroyed
        // activity; the callback is still told the view is hidden, which ends the page's
        // fullscreen request.
        if (view == null || callback == null || customVideo != null
                || isFinishing() || isDestroyed() || view.getParent() != null) {
            if (callback != null) callback.onCustomViewHidden();
            return;
        }
        customVideo = view;
        videoCallback = callback;
        // Every new video starts with controls hidden, so renderDisplay goes immersive.
        videoControls = false;
        display.videoHost.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        renderDisplay();
    }

    void hideCustomVideo(boolean notifyChrome) {
        View view = customVideo;
        WebChromeClient.CustomViewCallback callback = videoCallback;
        if (view == null) return;
        // Fields are cleared before removing the view and notifying the callback, so a nested call
        // made from onCustomViewHidden returns early at the null check above.
        customVideo = null;
        videoCallback = null;
        videoControls = false;
        if (view.getParent() instanceof ViewGroup parent) {
            parent.removeView(view);
        }
        renderDisplay();
        // Passing false removes the view without calling back into the page.
        if (notifyChrome && callback != null) {
            try {
                callback.onCustomViewHidden();
            } catch (RuntimeException ignored) {
                // Failures while notifying the callback are ignored.
            }
        }
    }

    /**
     * Back first hides overlay controls, then leaves fullscreen video; it returns false when
     * neither applies, so the default back action runs.
     */
    private boolean handleDisplayBack() {
        if (display != null && display.controlsOverlay()) {
            toggleControls();
            return true;
        }
        if (customVideo != null) {
            hideCustomVideo(true);
            return true;
        }
        return false;
    }

    private void updateDisplayBack() {
        if (Build.VERSION.SDK_INT < 33 || backCallback == null || display == null) return;
        // The callback is registered only while there is an overlay or a video to close; otherwise
        // system back keeps its default behaviour.
        boolean shouldRegister = customVideo != null || display.controlsOverlay();
        if (shouldRegister && !backRegistered) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        } else if (!shouldRegister && backRegistered) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        backRegistered = shouldRegister;
    }

    @Override
    public void onBackPressed() {
        // Below API 33 back arrives here and goes through the same handling.
        if (!handleDisplayBack()) super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (sitePanels != null) sitePanels.cancelMove();
        renderDisplay();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies immersive or normal bars whenever the window regains focus.
        if (hasFocus && display != null) updateSystemBars();
    }

    @Override
    void onPlaybackConnected() {
        attachBrowser();
    }

    @Override
    void onPlaybackChanged() {
        // Re-attaches when the service now holds a different session, or when the attached session
        // has no view.
        if (service.webSession != attached || (attached != null && attached.view == null)) {
            attachBrowser();
        }
        // An empty URL leaves the previous address text in place.
        if (attached != null && !attached.currentUrl.isEmpty()) {
            address.setText(attached.currentUrl);
        }
        controls.render();
    }

    @Override
    void onPlaybackDetached() {
        // Detaches the view but keeps the reference, so onPlaybackChanged can later compare it
        // with the service's session.
        if (attached != null) attached.detach(this);
    }

    @Override
    protected void onStop() {
        if (sitePanels != null) sitePanels.cancelMove();
        // Any fullscreen video is ended and the page notified before the activity stops.
        hideCustomVideo(true);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        hideCustomVideo(true);
        // Unregisters only when registered, matching the bookkeeping in updateDisplayBack.
        if (Build.VERSION.SDK_INT >= 33 && backRegistered) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        backRegistered = false;
        super.onDestroy();
    }
}
