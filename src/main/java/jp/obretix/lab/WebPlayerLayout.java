/*
 * Builds a root frame holding a column with browserHost, a black video host, a scrolling overlay
 * pinned to the right edge, and two corner buttons. It moves the activity's header and controls
 * between the column and the overlay without recreating them. display records orientation,
 * visibility and video mode; arrange then chooses inline or overlay, sizes the panel, sets each
 * piece's visibility and finally runs modeChanged. A global layout listener re-arranges when the
 * root's inner size changes, and forces the overlay when inline controls squeeze the browser below
 * 160dp.
 */
package jp.obretix.lab;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Keeps the WebView mounted while moving its playback panels between the inline and overlay layouts. */
final class WebPlayerLayout {
    final FrameLayout root;
    final FrameLayout browserHost;
    final FrameLayout videoHost;
    private final Activity activity;
    private final LinearLayout header;
    private final View controls;
    private final LinearLayout normal;
    private final ScrollView overlay;
    private final LinearLayout overlayContent;
    private final Button showButton;
    private final Button exitVideo;
    private final Button hideButton;
    private final Runnable modeChanged;
    private boolean landscape;
    private boolean visible;
    private boolean video;
    /**
     * Set by arrange: true when the panels belong in the overlay rather than inline.
     */
    private boolean usingOverlay;
    /**
     * Set by the layout listener when the browser got too short; cleared on any size or mode
     * change, so inline placement is tried again.
     */
    private boolean forcedOverlay;
    /**
     * Last inner size seen by the layout listener, used to detect size changes.
     */
    private int lastWidth;
    private int lastHeight;

    WebPlayerLayout(Activity host, LinearLayout header, View controls, Button hideButton,
                    Runnable showControls, Runnable exitFullscreen, Runnable modeChanged) {
        this.activity = host;
        this.header = header;
        this.controls = controls;
        this.hideButton = hideButton;
        this.modeChanged = modeChanged;

        root = new FrameLayout(host);
        root.setId(R.id.web_root);
        root.setBackgroundColor(Ui.PAPER);
        Ui.insets(host, root);

        normal = Ui.column(host);
        root.addView(normal, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        browserHost = new FrameLayout(host);
        browserHost.setId(R.id.web_content);
        // browserHost starts as the column's only child; when inline, the header goes in at index
        // 0 and the controls at index 2, giving the order header, browser, controls.
        normal.addView(browserHost, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        videoHost = new FrameLayout(host);
        videoHost.setId(R.id.web_video);
        videoHost.setBackgroundColor(Color.BLACK);
        videoHost.setVisibility(View.GONE);
        root.addView(videoHost, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        overlay = new ScrollView(host);
        overlay.setId(R.id.web_overlay);
        overlay.setBackground(Ui.shape(host, Ui.PAPER, 16));
        overlay.setElevation(Ui.dp(host, 8));
        overlay.setFillViewport(false);
        overlay.setVisibility(View.GONE);
        // The 56dp top padding equals the corner button's 48dp height plus its 8dp margin, so
        // overlay content starts below the button.
        overlay.setPadding(0, Ui.dp(host, 56), 0, Ui.dp(host, 8));
        overlayContent = Ui.column(host);
        overlay.addView(overlayContent);
        root.addView(overlay, new FrameLayout.LayoutParams(Ui.dp(host, 360),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));

        showButton = Ui.button(host, "操作を表示", showControls);
        showButton.setId(R.id.web_show_controls);
        showButton.setElevation(Ui.dp(host, 12));
        root.addView(showButton, corner(Gravity.TOP | Gravity.END, 112));

        exitVideo = Ui.button(host, "全画面を終了", exitFullscreen);
        exitVideo.setId(R.id.web_exit_video);
        exitVideo.setElevation(Ui.dp(host, 12));
        exitVideo.setVisibility(View.GONE);
        root.addView(exitVideo, corner(Gravity.TOP | Gravity.START, 122));

        // The listener runs on every layout pass; after arrange relayouts at the same size with
        // the overlay in use, neither branch fires, which stops the loop.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            int width = innerWidth();
            int height = innerHeight();
            if (width != lastWidth || height != lastHeight) {
                lastWidth = width;
                lastHeight = height;
                forcedOverlay = false;
                arrange();
            } else if (visible && !video && !usingOverlay
                    && browserHost.getHeight() < Ui.dp(host, 160)) {
                // The browser area became too short for inline controls; switch to the overlay.
                forcedOverlay = true;
                arrange();
            }
        });
    }

    private FrameLayout.LayoutParams corner(int gravity, int width) {
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(Ui.dp(activity, width), Ui.dp(activity, 48), gravity);
        params.setMargins(Ui.dp(activity, 8), Ui.dp(activity, 8),
                Ui.dp(activity, 8), 0);
        return params;
    }

    void display(boolean landscape, boolean visible, boolean video) {
        // Any change of mode clears a forced overlay.
        if (this.landscape != landscape || this.visible != visible || this.video != video) {
            forcedOverlay = false;
        }
        this.landscape = landscape;
        this.visible = visible;
        this.video = video;
        arrange();
    }

    boolean controlsOverlay() {
        return usingOverlay && visible;
    }

    private int innerWidth() {
        return Math.max(0, root.getWidth() - root.getPaddingLeft() - root.getPaddingRight());
    }

    private int innerHeight() {
        return Math.max(0, root.getHeight() - root.getPaddingTop() - root.getPaddingBottom());
    }

    private void arrange() {
        int width = innerWidth();
        int height = innerHeight();
        // Overlay when landscape, video, forced, or the inner height is under 640dp; a height of 0
        // before the first layout does not count, so a 600dp portrait screen uses the overlay.
        usingOverlay = landscape || video || forcedOverlay
                || (height > 0 && height < Ui.dp(activity, 640));
        // Hidden panels are also moved into the overlay content, which stays GONE unless the
        // overlay is in use and the controls are visible.
        boolean inline = visible && !usingOverlay;
        if (inline) {
            move(header, normal, 0, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            move(controls, normal, 2, controlsParams());
        } else {
            // Hidden or overlaid panels live in the overlay's scroll content.
            move(header, overlayContent, 0, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            move(controls, overlayContent, 1, controlsParams());
        }
        hideButton.setVisibility(inline ? View.VISIBLE : View.GONE);
        // Inline, the browser takes the column's leftover space through height 0 with weight 1;
        // otherwise it fills the column.
        LinearLayout.LayoutParams contentParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        inline ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, inline ? 1 : 0);
        browserHost.setLayoutParams(contentParams);
        // INVISIBLE rather than GONE keeps the browser laid out behind the video host.
        browserHost.setVisibility(video ? View.INVISIBLE : View.VISIBLE);
        videoHost.setVisibility(video ? View.VISIBLE : View.GONE);

        // Panel width is min(360dp, width − 56dp), at least 1px, then capped at half the width in
        // landscape; for example, a 600dp landscape width gives min(360, 544) = 360, then 300.
        int panelWidth = width > 0
                ? Math.min(Ui.dp(activity, 360), Math.max(1, width - Ui.dp(activity, 56)))
                : Ui.dp(activity, 360);
        // In landscape the panel takes at most half the width.
        if (landscape && width > 0) panelWidth = Math.min(panelWidth, width / 2);
        FrameLayout.LayoutParams overlayParams =
                new FrameLayout.LayoutParams(panelWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
        overlay.setLayoutParams(overlayParams);
        overlay.setVisibility(controlsOverlay() ? View.VISIBLE : View.GONE);

        // The corner button is the only way to reach the controls when they are not inline, so it
        // shows whenever they are not; its label follows visible.
        showButton.setVisibility(inline ? View.GONE : View.VISIBLE);
        showButton.setText(visible ? "操作を隠す" : "操作を表示");
        showButton.setContentDescription(visible ? "操作パネルを隠してWebサイトを広く表示"
                : "音源・40Hz・音量・タイマーの操作を表示");
        exitVideo.setVisibility(video ? View.VISIBLE : View.GONE);
        modeChanged.run();
    }

    private LinearLayout.LayoutParams controlsParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int horizontal = Ui.dp(activity, 10);
        params.setMargins(horizontal, Ui.dp(activity, 6), horizontal, Ui.dp(activity, 6));
        return params;
    }

    private static void move(View child, LinearLayout parent, int index,
                             LinearLayout.LayoutParams params) {
        // Already at the right parent and index, only the params are updated; otherwise the view
        // leaves its old parent first, because a view may have only one parent.
        if (child.getParent() == parent && parent.indexOfChild(child) == index) {
            child.setLayoutParams(params);
            return;
        }
        if (child.getParent() instanceof ViewGroup old) {
            old.removeView(child);
        }
        parent.addView(child, index, params);
    }
}
