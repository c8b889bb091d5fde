package jp.obretix.lab;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The folder or URL history: a tap reopens an entry, × removes it and the list is read again. */
final class HistoryDialog {
    private HistoryDialog() {}

    static void show(Activity activity, boolean folders, Supplier<List<RecentHistory.Entry>> entries,
                     Consumer<RecentHistory.Entry> open, Predicate<RecentHistory.Entry> remove) {
        LinearLayout list = Ui.column(activity);
        int pad = Ui.dp(activity, 16);
        list.setPadding(pad, Ui.dp(activity, 6), pad, 0);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(folders ? "フォルダ履歴" : "URL履歴")
                .setView(scroll).setPositiveButton("閉じる", null).create();
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            list.removeAllViews();
            List<RecentHistory.Entry> current = entries.get();
            if (current.isEmpty()) {
                TextView empty = Ui.text(activity, folders ? "フォルダ履歴はありません。" : "URL履歴はありません。", 13, false);
                empty.setTextColor(Ui.MUTED);
                Ui.full(list, empty, WRAP_CONTENT, 8);
            }
            for (RecentHistory.Entry entry : current) {
                LinearLayout row = Ui.row(activity);
                LinearLayout texts = Ui.column(activity);
                TextView label = Ui.text(activity, entry.label, 14, true);
                label.setSingleLine();
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setCompoundDrawablePadding(Ui.dp(activity, 8));
                label.setCompoundDrawablesRelative(new Ui.Icon(activity, folders ? "file" : "web"), null, null, null);
                texts.addView(label);
                // The key tells entries with the same label apart.
                TextView key = Ui.text(activity, entry.key, 10, false);
                key.setTextColor(Ui.MUTED);
                key.setSingleLine();
                key.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                texts.addView(key);
                texts.setOnClickListener(view -> {
                    dialog.dismiss();
                    open.accept(entry);
                });
                row.addView(texts, new LinearLayout.LayoutParams(0, Ui.dp(activity, 56), 1));
                Button delete = Ui.button(activity, "×", () -> {
                    if (remove.test(entry)) render[0].run();
                    else Toast.makeText(activity, "履歴を削除できませんでした。", Toast.LENGTH_SHORT).show();
                });
                delete.setContentDescription(entry.label + "を履歴から削除");
                row.addView(delete, new LinearLayout.LayoutParams(Ui.dp(activity, 48), Ui.dp(activity, 48)));
                Ui.full(list, row, WRAP_CONTENT, 4);
            }
        };
        render[0].run();
        dialog.show();
    }
}
