package jp.obretix.lab;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * The web screen's site panels: a tap opens the site's start page; a long press picks a panel up and
 * a drag moves it along the bar. The order is kept in the web screen's preferences.
 */
final class SitePanelBar {
    private static final List<String> KINDS = Arrays.asList("youtube", "amazon", "radiko", "poolsuite", "jamendo", "stockvoice");
    private static final List<String> NAMES = Arrays.asList("YouTube", "Amazon Music", "radiko", "Poolsuite", "Jamendo", "STOCKVOICE");
    private static final String[] URLS = {"https://m.youtube.com/", "https://music.amazon.co.jp/", "https://radiko.jp/",
            "https://poolsuite.net/", "https://www.jamendo.com/", "https://www.stockvoice.jp/"};
    final HorizontalScrollView view;
    private final LinearLayout row;
    private final SharedPreferences preferences;
    private View moving;

    SitePanelBar(Activity activity, Consumer<String> open) {
        preferences = activity.getSharedPreferences("jp.obretix.lab.web-ui", Context.MODE_PRIVATE);
        view = new HorizontalScrollView(activity);
        view.setHorizontalScrollBarEnabled(false);
        row = Ui.row(activity);
        view.addView(row);
        // Stored kinds come first in their stored order; unknown ones are dropped and missing ones follow.
        ArrayList<String> order = new ArrayList<>();
        for (String kind : preferences.getString("sitePanels", "").split(","))
            if (KINDS.contains(kind) && !order.contains(kind)) order.add(kind);
        for (String kind : KINDS) if (!order.contains(kind)) order.add(kind);
        for (String kind : order) {
            int index = KINDS.indexOf(kind);
            Button panel = Ui.button(activity, NAMES.get(index), () -> open.accept(URLS[index]));
            panel.setTextSize(10);
            panel.setCompoundDrawablesRelative(null, new Ui.Icon(activity, kind), null, null);
            panel.setOnLongClickListener(v -> {
                cancelMove();
                moving = v;
                v.setAlpha(0.55f);
                view.requestDisallowInterceptTouchEvent(true);
                return true;
            });
            panel.setOnTouchListener(this::drag);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.dp(activity, 84), Ui.dp(activity, 68));
            params.rightMargin = Ui.dp(activity, 6);
            row.addView(panel, params);
        }
    }

    /** Moves the neighbours rather than the held panel, so the panel keeps receiving the gesture. */
    private boolean drag(View panel, MotionEvent event) {
        if (panel != moving) return false;
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_MOVE) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) cancelMove();
            return false;
        }
        float x = panel.getLeft() + event.getX();
        int index = row.indexOfChild(panel), target = index;
        for (int i = 0; i < row.getChildCount(); i++)
            if (x >= row.getChildAt(i).getLeft() && x < row.getChildAt(i).getRight()) target = i;
        for (; index < target; index++) { View next = row.getChildAt(index + 1); row.removeView(next); row.addView(next, index); }
        for (; index > target; index--) { View previous = row.getChildAt(index - 1); row.removeView(previous); row.addView(previous, index); }
        return true;
    }

    /** Lets go of a panel being moved where it stands, keeping the order; no site opens. */
    void cancelMove() {
        if (moving == null) return;
        moving.setAlpha(1f);
        moving = null;
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) order.append(i == 0 ? "" : ",")
                .append(KINDS.get(NAMES.indexOf(((Button) row.getChildAt(i)).getText().toString())));
        preferences.edit().putString("sitePanels", order.toString()).apply();
    }
}
