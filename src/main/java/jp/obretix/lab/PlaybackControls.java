/*
 * Builds a rounded white playback panel and keeps it in step with the activity's bound
 * PlaybackService. Button, slider and spinner callbacks write into service.config or call service
 * actions, and render() copies the service's state back into every view. Each handler and render()
 * returns early while activity.service is null. The rendering flag is set for the length of
 * render() so spinner callbacks that fire while it runs do not write config back. A collapsible
 * section holds the depth and volume sliders and the timer duration and action spinners.
 */
package jp.obretix.lab;

import static jp.obretix.lab.Ui.GREEN;
import static jp.obretix.lab.Ui.MUTED;
import static jp.obretix.lab.Ui.button;
import static jp.obretix.lab.Ui.column;
import static jp.obretix.lab.Ui.dp;
import static jp.obretix.lab.Ui.full;
import static jp.obretix.lab.Ui.row;
import static jp.obretix.lab.Ui.shape;
import static jp.obretix.lab.Ui.style;
import static jp.obretix.lab.Ui.text;
import static jp.obretix.lab.Ui.weighted;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

final class PlaybackControls extends LinearLayout {
    private final PlayerActivity activity;
    private final TextView status;
    private final TextView remaining;
    private final TextView source;
    private final Button toggle;
    private final Button stop;
    private final LinearLayout queue;
    private final Button previous;
    private final Button next;
    private final SeekBar depth;
    private final TextView depthValue;
    private final SeekBar volume;
    private final TextView volumeValue;
    private final Spinner action;
    private final Spinner timer;
    /**
     * Tracks whether the volume and timer section is shown; only the disclosure button flips it
     * after construction.
     */
    private boolean expanded;
    /**
     * True only while render() is pushing service state into the views, so selection callbacks can
     * tell programmatic changes from user choices.
     */
    private boolean rendering;

    PlaybackControls(PlayerActivity activity, boolean expandedInitially) {
        super(activity);
        this.activity = activity;
        expanded = expandedInitially;

        setOrientation(VERTICAL);
        setBackground(shape(activity, Color.WHITE, 17));
        int pad = dp(activity, 12);
        setPadding(pad, pad, pad, pad);

        LinearLayout top = row(activity);
        status = text(activity, "準備中…", 13, true);
        status.setMaxLines(2);
        top.addView(status, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        remaining = text(activity, "—", 16, true);
        remaining.setTextColor(GREEN);
        top.addView(remaining);
        addView(top);

        source = text(activity, "", 11, false);
        source.setSingleLine();
        source.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        source.setTextColor(MUTED);
        full(this, source, LayoutParams.WRAP_CONTENT, 4);

        LinearLayout primary = row(activity);
        // render() runs straight after the toggle so the label and style change at once instead of
        // on a later refresh.
        toggle = button(activity, "40Hz変調をONにする", () -> {
            if (activity.service != null) {
                activity.service.toggleCurrent();
                render();
            }
        });
        stop = button(activity, "■ 音楽も停止", () -> {
            if (activity.service != null) {
                // The message depends on what is being stopped: an in-progress library load is
                // reported as cancelled, otherwise music playback as stopped.
                activity.service.stopPlayback(activity.service.loadingLibrary
                        ? "音源の読み込みを中止しました。"
                        : "音楽の再生を停止しました。");
                render();
            }
        });
        weighted(primary, toggle, 50);
        weighted(primary, stop, 50);
        full(this, primary, LayoutParams.WRAP_CONTENT, 9);

        queue = row(activity);
        // Unlike toggle and stop, these buttons do not call render() themselves.
        previous = button(activity, "‹ 前の曲", () -> {
            if (activity.service != null) {
                activity.service.previousTrack();
            }
        });
        next = button(activity, "次の曲 ›", () -> {
            if (activity.service != null) {
                activity.service.nextTrack();
            }
        });
        weighted(queue, previous, 44);
        weighted(queue, next, 44);
        full(this, queue, LayoutParams.WRAP_CONTENT, 6);

        LinearLayout advanced = column(activity);
        Button disclosure = button(activity,
                expandedInitially ? "音量・タイマー  ▴" : "音量・タイマー  ▾",
                () -> {
                    expanded = !expanded;
                    advanced.setVisibility(expanded ? VISIBLE : GONE);
                });
        // This listener also swaps the arrow glyph, ▴ when expanded and ▾ when collapsed, to match
        // the new visibility.
        disclosure.setOnClickListener(ignored -> {
            expanded = !expanded;
            advanced.setVisibility(expanded ? VISIBLE : GONE);
            disclosure.setText(expanded ? "音量・タイマー  ▴" : "音量・タイマー  ▾");
        });
        disclosure.setTextSize(12);
        full(this, disclosure, 40, 7);

        LinearLayout depthRow = row(activity);
        depthValue = text(activity, "強さ 35%", 12, false);
        depthRow.addView(depthValue, new LayoutParams(dp(activity, 82), dp(activity, 36)));
        depth = new SeekBar(activity);
        // A maximum of 100 lets progress read directly as a percent of the 0–1 config value, e.g.
        // 35 for depth 0.35.
        depth.setMax(100);
        depthRow.addView(depth, new LayoutParams(0, dp(activity, 36), 1));
        advanced.addView(depthRow);

        LinearLayout volumeRow = row(activity);
        volumeValue = text(activity, "音量 70%", 12, false);
        volumeRow.addView(volumeValue, new LayoutParams(dp(activity, 82), dp(activity, 36)));
        volume = new SeekBar(activity);
        volume.setMax(100);
        volumeRow.addView(volume, new LayoutParams(0, dp(activity, 36), 1));
        advanced.addView(volumeRow);

        // The flag chooses the config field: true writes depth, false writes volume.
        depth.setOnSeekBarChangeListener(slider(true));
        volume.setOnSeekBarChangeListener(slider(false));

        LinearLayout timerRow = row(activity);
        timer = new Spinner(activity);
        // Entries must stay in the same order as PlaybackSettings.DURATIONS, because the selection
        // listener indexes that array by position: index 2, "30分", stores 30.
        timer.setAdapter(adapter(activity, new String[]{
                "10分", "15分", "30分", "60分", "90分", "120分", "180分"
        }));
        action = new Spinner(activity);
        // Position 1 maps to timerAction "stop" and position 0 to "modulation" in both the
        // listener and render().
        action.setAdapter(adapter(activity, new String[]{"変調だけ停止", "音楽も停止"}));
        timerRow.addView(text(activity, "OFF", 12, true));
        weighted(timerRow, timer, 44);
        weighted(timerRow, action, 44);
        advanced.addView(timerRow);

        timer.setOnItemSelectedListener(selection(true));
        action.setOnItemSelectedListener(selection(false));

        TextView hint = text(activity,
                "刺激音はタイマーで音を停止。設定は自動保存します。", 10, false);
        hint.setTextColor(MUTED);
        advanced.addView(hint);

        // The initial visibility must match expandedInitially, which also chose the disclosure
        // label above.
        advanced.setVisibility(expandedInitially ? VISIBLE : GONE);
        addView(advanced);
    }

    /**
     * Uses the platform's stock spinner item and dropdown layouts for the string values.
     */
    private ArrayAdapter<String> adapter(Context context, String[] values) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                context, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Ignores selections while the service is absent, while render() is running, or while the
     * timer is running, when render() also disables both spinners. Otherwise it updates minutes or
     * timerAction and saves the config at once.
     */
    private AdapterView.OnItemSelectedListener selection(boolean duration) {
        return new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                PlaybackService service = activity.service;
                if (service == null || rendering || service.timer.running()) {
                    return;
                }
                if (duration) {
                    service.config.minutes = PlaybackSettings.DURATIONS[index];
                } else {
                    service.config.timerAction = index == 1 ? "stop" : "modulation";
                }
                service.saveConfig();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    /**
     * Only user drags change config; setProgress calls from render() arrive with fromUser false
     * and are ignored. Each drag step updates the config value and label and reapplies processing
     * live, but the config is saved only once, on release. Example: progress 42 sets 0.42 and
     * shows "42%".
     */
    private SeekBar.OnSeekBarChangeListener slider(boolean isDepth) {
        return new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                PlaybackService service = activity.service;
                if (!fromUser || service == null) {
                    return;
                }
                if (isDepth) {
                    service.config.depth = progress / 100.0;
                    depthValue.setText("強さ " + progress + "%");
                } else {
                    service.config.volume = progress / 100.0;
                    volumeValue.setText("音量 " + progress + "%");
                }
                service.applyProcessing();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (activity.service != null) {
                    activity.service.saveConfig();
                }
            }
        };
    }

    /**
     * Reads every displayed value from the service. It is safe to call repeatedly, because
     * selections are only changed when they differ from the config.
     */
    void render() {
        PlaybackService service = activity.service;
        if (service == null) {
            return;
        }
        rendering = true;
        status.setText(service.statusText());
        remaining.setText(service.remainingText());
        source.setText(service.title);
        // Tone mode applies when the current kind is "tone", or when nothing is loaded (empty
        // kind) and the configured source mode is "tone".
        boolean tone = "tone".equals(service.kind)
                || (service.kind.isEmpty() && "tone".equals(service.config.sourceMode));
        // The toggle is hidden for tone on MainActivity. It is disabled while the library loads,
        // and on WebPlayerActivity until a kind is set; disabled buttons are dimmed to 0.45 alpha.
        toggle.setVisibility(tone && activity instanceof MainActivity ? GONE : VISIBLE);
        toggle.setEnabled(!service.loadingLibrary
                && (!(activity instanceof WebPlayerActivity) || !service.kind.isEmpty()));
        toggle.setAlpha(toggle.isEnabled() ? 1f : 0.45f);
        toggle.setText("tone".equals(service.kind) ? "40Hz刺激音を停止"
                : service.enabled ? "40Hz変調をOFFにする" : "40Hz変調をONにする");
        style(toggle, true, service.enabled);
        // Stop is shown only outside tone mode, and only while loading, while active, or for web
        // content.
        stop.setVisibility(!tone && (service.loadingLibrary || service.active || "web".equals(service.kind))
                ? VISIBLE : GONE);
        stop.setText(service.loadingLibrary ? "読み込みを中止" : "■ 音楽も停止");

        // Previous and next appear only when the queue holds more than one item.
        queue.setVisibility(service.queueSize() > 1 && !tone ? VISIBLE : GONE);
        previous.setEnabled(service.canPrevious());
        next.setEnabled(service.canNext());
        previous.setAlpha(previous.isEnabled() ? 1f : 0.45f);
        next.setAlpha(next.isEnabled() ? 1f : 0.45f);

        // A slider under the user's finger is left alone so the drag is not overridden. Example:
        // config depth 0.346 gives round(34.6) = 35.
        if (!depth.isPressed()) {
            depth.setProgress((int) Math.round(service.config.depth * 100));
        }
        if (!volume.isPressed()) {
            volume.setProgress((int) Math.round(service.config.volume * 100));
        }
        // Labels read the sliders' actual progress, so a pressed slider keeps showing its dragged
        // value.
        depthValue.setText("強さ " + depth.getProgress() + "%");
        volumeValue.setText("音量 " + volume.getProgress() + "%");
        // Selects the spinner item whose minutes match the config; if no entry matches, the
        // current selection is kept.
        for (int index = 0; index < PlaybackSettings.DURATIONS.length; index++) {
            if (service.config.minutes == PlaybackSettings.DURATIONS[index]
                    && timer.getSelectedItemPosition() != index) {
                timer.setSelection(index);
            }
        }
        int actionIndex = "stop".equals(service.config.timerAction) ? 1 : 0;
        if (action.getSelectedItemPosition() != actionIndex) {
            action.setSelection(actionIndex);
        }
        // Spinners are locked while a timer runs, matching the guard in the selection listener.
        timer.setEnabled(!service.timer.running());
        action.setEnabled(!service.timer.running());
        rendering = false;
    }
}
