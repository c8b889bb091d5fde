/*
 * Builds the main screen as a scrolling column of buttons and hints, and passes the user's audio
 * choices to the playback service held in the inherited `service` field. A picked file list or
 * tree folder is parked in pendingFiles or pendingFolder, and picking one clears the other. Both
 * fields survive recreation through the saved-instance bundle and are handed to the service in
 * onPlaybackConnected. The tone button toggles tone playback directly, and onPlaybackChanged
 * matches that button's label, style and accessibility text to the service state.
 */
package jp.obretix.lab;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public final class MainActivity extends PlayerActivity {
    /**
     * onActivityResult uses these request codes to tell a file pick from a folder pick.
     */
    private static final int PICK_AUDIO = 40;
    private static final int PICK_FOLDER = 41;

    private PlaybackControls controls;
    private Button tone;
    /**
     * Holds the on/off state last applied to the tone button's style, so Ui.style runs only when
     * that state flips.
     */
    private boolean tonePlaying;
    /**
     * Holds a folder or file list that has been chosen but not yet handed to the service.
     */
    private Uri pendingFolder;
    private ArrayList<Uri> pendingFiles;
    private SourceHistory history;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        history = new SourceHistory(this);
        // Restores choices made before the activity was recreated, so a picker result that arrived
        // while it was rebuilt is not lost.
        if (saved != null) {
            pendingFolder = saved.getParcelable("pendingFolder");
            pendingFiles = saved.getParcelableArrayList("pendingFiles");
        }
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.PAPER);
        Ui.insets(this, root);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout content = Ui.column(this);
        int p = Ui.dp(this, 18);
        content.setPadding(p, p, p, p);
        scroll.addView(content);

        Ui.full(content, Ui.text(this, "40Hz Lab", 26, true), WRAP_CONTENT, 0);
        TextView subtitle = Ui.text(this, "好きな音に、40Hzのリズムを。", 13, false);
        subtitle.setTextColor(Ui.MUTED);
        Ui.full(content, subtitle, WRAP_CONTENT, 3);

        Ui.full(content, Ui.text(this, "音源を選ぶ", 14, true), WRAP_CONTENT, 20);
        LinearLayout audioRow = Ui.row(this);
        Button file = Ui.button(this, "ファイルを選ぶ\n（複数可）", this::chooseFile);
        Button folder = Ui.button(this, "フォルダを選ぶ", this::chooseFolder);
        Ui.weighted(audioRow, file, 58); Ui.weighted(audioRow, folder, 58);
        Ui.full(content, audioRow, WRAP_CONTENT, 10);
        Ui.full(content, Ui.button(this, "フォルダ履歴  ›",
                this::showFolderHistory), 44, 7);
        TextView hint = Ui.text(this, "ファイルは長押しで複数選択。フォルダは下位フォルダも含め、名前順に連続再生します。", 11, false);
        hint.setTextColor(Ui.MUTED); Ui.full(content, hint, WRAP_CONTENT, 5);

        tone = Ui.button(this, "40Hz刺激音だけを再生", () -> {
            // Presses made while no service is bound do nothing.
            if (service == null) return;
            // If the tone is the active kind, the same button stops it; otherwise, whether nothing
            // is playing or music is active, it selects and starts the tone. The UI is then
            // refreshed at once.
            if (service.active && "tone".equals(service.kind))
                service.stopPlayback("40Hz刺激音を停止しました。");
            else { service.selectTone(); service.startSelected(); }
            onPlaybackChanged();
        });
        tone.setCompoundDrawablesRelative(new Ui.Icon(this, "tone"), null, null, null);
        Ui.style(tone, true, false);
        Ui.full(content, tone, 64, 10);
        TextView toneHint = Ui.text(this, "音楽なし。440Hzの一定音に40Hzの音量変化を加えます。", 11, false);
        toneHint.setTextColor(Ui.MUTED); Ui.full(content, toneHint, WRAP_CONTENT, 5);

        Button web = Ui.button(this, "音楽サイト・ラジオを開く  ›", () -> startActivity(new Intent(this, WebPlayerActivity.class)));
        web.setCompoundDrawablesRelative(new Ui.Icon(this, "web"), null, null, null);
        Ui.full(content, web, 58, 14);
        TextView sites = Ui.text(this, "YouTube / Amazon Music / radiko / Poolsuite / Jamendo / STOCKVOICE", 10, false);
        sites.setTextColor(Ui.MUTED); Ui.full(content, sites, WRAP_CONTENT, 5);

        controls = new PlaybackControls(this, true);
        Ui.full(content, controls, WRAP_CONTENT, 18);
        TextView background = Ui.text(this, "画面OFFや他のアプリの操作中も再生できます。\n再生中は通知から40Hzの切り替え・停止ができます。", 12, false);
        background.setTextColor(Ui.MUTED); Ui.full(content, background, WRAP_CONTENT, 14);
        Ui.full(content, Ui.button(this, "使い方・端末情報", () -> {
            // This can be null, which is why the message falls back to "不明".
            PackageInfo webView = WebView.getCurrentWebViewPackage();
            new AlertDialog.Builder(this).setTitle("40Hz Lab 0.7.0").setMessage(
            "40Hzの振幅変調を行う音声加工アプリです。認知症の予防・治療効果は検証していません。小さな音量から使用してください。\n\n" +
            "刺激音は同じボタンで再生／停止を切り替えます。音楽の変調OFFは音楽自体を止めません。\n\n" +
            "フォルダ・URL履歴は各20件まで端末内に保存します。×で削除でき、フォルダの読み取り許可も解除します。ファイルそのものは削除しません。\n\n" +
            "Webサイトには配信元の制限が適用されます。『音楽も停止』や別音源への切り替えでWebのCookie等を消去します。URL履歴は×で消すまで残ります。\n\n" +
            Build.MODEL + " / Android " + Build.VERSION.RELEASE + "\nWebView " + (webView == null ? "不明" : webView.versionName)).setPositiveButton("閉じる", null).show();
        }), 48, 12);
        setContentView(root);
    }

    private void chooseFile() {
        // Multiple selection is allowed, so onActivityResult reads several picks from ClipData.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("audio/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // If no picker can handle the intent, a message is set on the service when one is bound;
        // unlike chooseFolder, no toast is shown.
        try { startActivityForResult(i, PICK_AUDIO); } catch (RuntimeException e) { if (service != null) service.message = "ファイル選択画面を開けませんでした。"; }
    }
    private void chooseFolder() {
        // The persistable and prefix grants let history.keepFolder keep read access to the tree
        // and its subfolders.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // Opens the picker at the first folder entry in the history, when there is one.
        if (!history.folders().isEmpty()) i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(history.folders().get(0).key));
        try { startActivityForResult(i, PICK_FOLDER); } catch (RuntimeException e) { Toast.makeText(this, "フォルダ選択画面を開けませんでした。", Toast.LENGTH_LONG).show(); }
    }
    private void showFolderHistory() {
        // The first callback queues the chosen folder and drops any queued file list. The second
        // callback deletes an entry and returns false, removing nothing, while no service is
        // bound.
        HistoryDialog.show(this, true, history::folders, entry -> {
            pendingFolder = Uri.parse(entry.key); pendingFiles = null;
            if (service != null) onPlaybackConnected();
        }, entry -> {
            if (service == null) return false;
            service.forgetFolder(entry.key);
            // Clears a queued folder that matches the deleted entry, so it is not selected after
            // its access has been forgotten.
            if (pendingFolder != null && pendingFolder.toString().equals(entry.key)) pendingFolder = null;
            return history.removeFolder(entry.key);
        });
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or an empty result leaves the pending choices as they were.
        if (result != RESULT_OK || data == null) return;
        if (request == PICK_FOLDER) {
            Uri folder = data.getData();
            if (!SourceHistory.isTree(folder)) return;
            // A failed keepFolder only shows a warning; the folder is still queued for this
            // session.
            if (!history.keepFolder(folder, data.getFlags())) Toast.makeText(this, "このフォルダの許可を記憶できませんでした。次回は再選択してください。", Toast.LENGTH_LONG).show();
            pendingFolder = folder; pendingFiles = null;
        } else if (request == PICK_AUDIO) {
            ArrayList<Uri> selected = new ArrayList<>(); ClipData clip = data.getClipData();
            // Multi-select results arrive in ClipData. At most 10000 items are read, and only
            // content-scheme URIs are kept, so a clip of three items with one file-scheme URI
            // gives two. Single-select results come through getData instead.
            if (clip != null) for (int i=0; i<Math.min(clip.getItemCount(), 10000); i++) {
                Uri uri = clip.getItemAt(i).getUri(); if (uri != null && "content".equals(uri.getScheme())) selected.add(uri); }
            else if (data.getData() != null && "content".equals(data.getData().getScheme())) selected.add(data.getData());
            // If nothing usable was picked, for example only non-content URIs, any earlier pending
            // choice is kept.
            if (selected.isEmpty()) return; pendingFiles = selected; pendingFolder = null;
        } else return;
        // With no service bound, the choice stays in the pending fields until onPlaybackConnected
        // runs.
        if (service != null) onPlaybackConnected();
    }
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingFolder != null) outState.putParcelable("pendingFolder", pendingFolder);
        if (pendingFiles != null) outState.putParcelableArrayList("pendingFiles", pendingFiles);
    }
    @Override void onPlaybackConnected() {
        // Hands over the queued choice once and then clears it, so a later call does not select it
        // again. The folder is checked first.
        if (pendingFolder != null) { service.selectFolder(pendingFolder); pendingFolder = null; }
        else if (pendingFiles != null) { service.selectFiles(pendingFiles); pendingFiles = null; }
    }
    @Override void onPlaybackChanged() {
        // The tone counts as on only while the service is active and its kind is "tone".
        controls.render(); boolean on = service.active && "tone".equals(service.kind);
        tone.setText(on ? "40Hz刺激音を停止" : "40Hz刺激音だけを再生");
        if (on != tonePlaying) { tonePlaying = on; Ui.style(tone, true, on); }
        tone.setContentDescription(on ? "40Hz刺激音を停止。現在再生中。" : "40Hz刺激音だけを再生。現在停止中。");
    }
}
