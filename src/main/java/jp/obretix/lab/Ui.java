/*
 * Gives the app's programmatically built screens a shared look: a small color palette, density
 * conversion, factories for text, layouts and buttons, helpers that attach children with layout
 * parameters, window-inset padding for the root view, and a vector badge icon. Sizes passed to
 * these helpers are in dp, text sizes in sp, and dp() converts them against the context's display
 * density. Buttons get their background from style(), which records the current look in the
 * button's tag, so that tag belongs to style(). Icon draws on a fixed 32-by-32 grid scaled to its
 * bounds.
 */
package jp.obretix.lab;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
    /**
     * PAPER is also the system bar color set in insets(), which pairs it with light-bar flags.
     */
    static final int PAPER = Color.rgb(244, 247, 244);
    static final int INK = Color.rgb(30, 51, 44);
    static final int MUTED = Color.rgb(91, 112, 102);
    /**
     * GREEN fills primary buttons that are not destructive and is the badge color for icon kinds
     * that are not recognised.
     */
    static final int GREEN = Color.rgb(34, 103, 77);
    static final int RED = Color.rgb(175, 68, 62);
    /**
     * LINE is the 1dp outline that shape() adds to every background it builds.
     */
    static final int LINE = Color.rgb(212, 224, 214);
    private Ui() {}

    static int dp(Context context, int value) {
        // Rounds to the nearest pixel: 30dp at density 2.75 is 82.5, which becomes 83.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable shape(Context context, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The radius argument is in dp and is converted here, like the 1dp stroke below.
        drawable.setCornerRadius(dp(context, radius));
        drawable.setStroke(dp(context, 1), LINE);
        return drawable;
    }

    static TextView text(Context context, String value, int sp, boolean strong) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(INK);
        view.setTextSize(sp);
        // The "tnum" feature asks the font for tabular digits, so changing numbers keep the same
        // width.
        view.setFontFeatureSettings("tnum");
        if (strong) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Children are centred vertically, so text and buttons of different heights line up in the
        // row.
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    static Button button(Context context, String value, Runnable action) {
        Button button = new Button(context);
        button.setAllCaps(false); button.setText(value); button.setTextSize(13); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Both minimum-width setters are cleared so the text decides the width, while the 48dp
        // minimum height keeps a usable touch target.
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(dp(context, 48));
        button.setPadding(dp(context, 10), dp(context, 5), dp(context, 10), dp(context, 5));
        // Removing the state list animator drops the pressed elevation change, leaving the ripple
        // from style() as the press feedback; the action runs on each click.
        button.setStateListAnimator(null); button.setOnClickListener(view -> action.run());
        // New buttons start as secondary, with a white fill and INK text.
        style(button, false, false); return button;
    }

    static void style(Button button, boolean primary, boolean destructive) {
        // The tag records the last primary/destructive pair so repeated calls with the same style
        // do not rebuild the background.
        Context context = button.getContext(); String key = primary + ":" + destructive;
        // For example, style(b, true, false) stores "true:false", a second identical call returns
        // here, and style(b, true, true) rebuilds the background.
        if (key.equals(button.getTag())) return; button.setTag(key);
        // destructive only matters for primary buttons; a secondary button is white whatever
        // destructive is.
        int fill = primary ? (destructive ? RED : GREEN) : Color.WHITE;
        // With no mask layer the ripple is clipped to the 13dp-rounded fill from shape(), so it
        // follows the button's corners.
        button.setTextColor(primary ? Color.WHITE : INK); button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22407050), shape(context, fill, 13), null));
    }

    static void full(LinearLayout parent, View child, int height, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                height >= 0 ? dp(parent.getContext(), height) : height);
        params.topMargin = dp(parent.getContext(), top); parent.addView(child, params);
    }

    static void weighted(LinearLayout parent, View child, int height) {
        // Zero width with weight 1 makes weighted children share the row's width equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(parent.getContext(), height), 1);
        // Any child already present, weighted or not, gives the new child a 6dp left gap, so only
        // the first child in the row has none.
        if (parent.getChildCount() > 0) params.leftMargin = dp(parent.getContext(), 6); parent.addView(child, params);
    }

    static void insets(Activity activity, View root) {
        // Padding the root by the insets keeps its content clear of the system bars and of
        // whatever else the insets cover.
        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                // From API 30 the typed insets combine system bars, display cutout and the
                // on-screen keyboard into one padding.
                Insets combined = windowInsets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(combined.left, combined.top, combined.right, combined.bottom);
                // The insets are returned unconsumed, so child views still receive them.
                return windowInsets;
            }
            // Before API 30 the padding comes from the system-window insets instead.
            view.setPadding(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
                    windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
            return windowInsets;
        });
        activity.getWindow().setStatusBarColor(PAPER); activity.getWindow().setNavigationBarColor(PAPER);
        // The light-bar flags make the bar icons dark so they stay visible on the pale PAPER bars.
        root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    static final class Icon extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final String kind; private final int size;
        /**
         * Bounds are set here so the icon draws at 30dp even if its holder never calls setBounds.
         */
        Icon(Context context, String kind) { this.kind = kind; size = dp(context, 30); setBounds(0, 0, size, size); }
        /**
         * The intrinsic size is the same 30dp, so wrap-content holders size themselves to it.
         */
        public int getIntrinsicWidth() { return size; }
        public int getIntrinsicHeight() { return size; }
        private void fill(int color) { paint.setStyle(Paint.Style.FILL); paint.setColor(color); }
        /**
         * line() leaves the shared paint in stroke style, so in each glyph branch the filled
         * shapes must be drawn before the first line() call or the style must be reset.
         */
        private void line(Canvas c, float x1, float y1, float x2, float y2, int color, float w) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(w); paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(color); c.drawLine(x1, y1, x2, y2, paint); }
        @Override public void draw(Canvas canvas) {
            // Translate and scale map the 32-unit design grid onto the bounds. A 60px-wide bound,
            // for example, scales by 60/32 = 1.875.
            canvas.save(); canvas.translate(getBounds().left, getBounds().top); canvas.scale(getBounds().width() / 32f, getBounds().height() / 32f);
            // Each recognised kind gets its own badge color. Any other kind, null included, falls
            // back to GREEN and the five-bar glyph in the last branch.
            int badge = "youtube".equals(kind) ? 0xffed2828 : "radiko".equals(kind) ? 0xff127bb5 : "poolsuite".equals(kind) ? 0xffdc7897 : "amazon".equals(kind) ? 0xff117e9c : "jamendo".equals(kind) ? 0xffda4778 : "stockvoice".equals(kind) ? 0xff245389 : GREEN;
            // The badge is a rounded square inset one unit from the grid edge, and fill(WHITE)
            // then prepares the paint for the glyph.
            fill(badge); canvas.drawRoundRect(new RectF(1, 1, 31, 31), 8, 8, paint); fill(Color.WHITE);
            // Glyphs are white apart from a few accent strokes. Branches that mix shapes draw
            // their filled parts first and then switch to stroke for arcs and waves. The fallback
            // draws bars at x = 7, 11, 15, 19 and 23 centred on y = 16; the middle bar of height
            // 14 runs from 9 to 23.
            if ("youtube".equals(kind)) { Path play = new Path(); play.moveTo(12, 9); play.lineTo(23, 16); play.lineTo(12, 23); play.close(); canvas.drawPath(play, paint); }
            else if ("radiko".equals(kind)) { canvas.drawCircle(16, 17, 2, paint); line(canvas, 16, 20, 16, 26, Color.WHITE, 2); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); canvas.drawArc(new RectF(10, 11, 22, 23), 200, 140, false, paint); canvas.drawArc(new RectF(6, 7, 26, 27), 200, 140, false, paint); }
            else if ("poolsuite".equals(kind)) { canvas.drawCircle(23, 9, 4, paint); for (int waveY : new int[] {17, 23}) { Path wave = new Path(); wave.moveTo(5, waveY); wave.cubicTo(10, waveY - 4, 12, waveY + 4, 17, waveY); wave.cubicTo(22, waveY - 4, 23, waveY + 4, 28, waveY); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); canvas.drawPath(wave, paint); } }
            else if ("amazon".equals(kind) || "jamendo".equals(kind)) { canvas.drawOval(new RectF(8, 18, 16, 23), paint); line(canvas, 15, 8, 15, 20, Color.WHITE, 2.5f); line(canvas, 15, 8, 23, 6, Color.WHITE, 3); if ("amazon".equals(kind)) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); paint.setColor(0xffffd17c); canvas.drawArc(new RectF(6, 17, 27, 28), 25, 125, false, paint); } }
            else if ("stockvoice".equals(kind)) { line(canvas, 7, 25, 7, 19, Color.WHITE, 3); line(canvas, 13, 25, 13, 16, Color.WHITE, 3); line(canvas, 19, 25, 19, 12, Color.WHITE, 3); line(canvas, 25, 25, 25, 7, Color.WHITE, 3); line(canvas, 7, 13, 15, 8, 0xffffce73, 2); line(canvas, 15, 8, 20, 10, 0xffffce73, 2); line(canvas, 20, 10, 26, 5, 0xffffce73, 2); }
            else if ("file".equals(kind)) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); canvas.drawRoundRect(new RectF(9, 6, 24, 27), 2, 2, paint); line(canvas, 13, 12, 20, 12, Color.WHITE, 2); line(canvas, 13, 17, 20, 17, Color.WHITE, 2); line(canvas, 13, 22, 18, 22, Color.WHITE, 2); }
            else if ("web".equals(kind)) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.7f); canvas.drawCircle(16, 16, 10, paint); canvas.drawOval(new RectF(12, 6, 20, 26), paint); line(canvas, 6, 16, 26, 16, Color.WHITE, 1.7f); }
            else { int[] heights = {5, 10, 14, 9, 5}; for (int i = 0; i < 5; i++) line(canvas, 7 + i * 4, 16 - heights[i] / 2f, 7 + i * 4, 16 + heights[i] / 2f, Color.WHITE, 2); }
            // This pairs with the save() at the top of draw(); without it, later drawing on the
            // same canvas would stay translated and scaled.
            canvas.restore();
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        /**
         * Translucent, since the rounded badge corners leave transparent pixels.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
