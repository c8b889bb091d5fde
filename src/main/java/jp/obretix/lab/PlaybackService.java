/*
 * Plays either a long silent source or a queue of content and https tracks through ExoPlayer, with
 * decoded audio routed through a GammaAudioProcessor, or drives a WebPlaybackSession for audio
 * played inside a page. Bound UI clients reach the service through LocalBinder and call the
 * select, start and toggle methods, which all share plain fields such as kind, active, enabled,
 * title and message. A 250 ms tick on the main Handler runs the timer, polls the web session,
 * refreshes the wake lock and reposts the notification. Library scans run on one worker thread and
 * post results back to the main handler, where a generation counter drops stale results.
 * enterForeground takes the foreground state, media session and wake lock together, and
 * leaveForeground, reached from every stopPlayback, drops them together.
 */
package jp.obretix.lab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.SilenceMediaSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PlaybackService extends Service {
    private static final String CHANNEL = "playback";
    /**
     * Notification actions send these action strings through command(), and onStartCommand
     * dispatches on them.
     */
    static final String STOP = "jp.obretix.lab.STOP", TOGGLE = "jp.obretix.lab.TOGGLE";
    /**
     * One id serves both startForeground and later notify calls, so each update replaces the same
     * notification.
     */
    private static final int NOTIFICATION = 40;
    final Handler handler = new Handler(Looper.getMainLooper());
    final PlaybackTimer timer = new PlaybackTimer();
    PlaybackConfig config;
    SourceHistory history;
    WebPlaybackSession webSession;
    /**
     * kind is "", "tone", "music" or "web", and empty means no source. title and message feed
     * statusText and the notification.
     */
    String kind = "", title = "音源を選んでください", message = "";
    /**
     * active means a source is playing, and for web the page reports it. enabled means modulation
     * is on. loadingLibrary makes startSelected do nothing until a scan finishes.
     */
    boolean active, enabled, loadingLibrary;
    private List<AudioLibrary.Track> selectedTracks = Collections.emptyList();
    private String selectedFolder = "";
    private final ExecutorService libraryWorker = Executors.newSingleThreadExecutor();
    private CancellationSignal librarySignal;
    /**
     * Each load and each cancel increments this counter, and a posted scan result is applied only
     * if its captured generation still matches.
     */
    private int libraryGeneration;
    private ExoPlayer player; private GammaAudioProcessor processor; private MediaSession mediaSession;
    /**
     * closing is set only in onDestroy, so listener callbacks and posted results arriving
     * afterwards return early.
     */
    private PowerManager.WakeLock wakeLock; private boolean foreground, closing;
    /**
     * Holds the last notified state string. leaveForeground clears it so the next foreground entry
     * posts again.
     */
    private String notificationKey = "";
    /**
     * idleSince is 0 while the web source is not idle, and otherwise holds the moment idling
     * began.
     */
    private long wakeRefreshed, idleSince;
    private int visibleClients;
    private final Binder binder = new LocalBinder();
    /**
     * When audio is about to become noisy, such as a headset disconnecting, everything stops
     * rather than pausing.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() { public void onReceive(Context context, Intent intent) { stopPlayback("イヤホンの接続が切れたため停止しました。"); }};
    /**
     * The tick is posted once in onCreate and reposts itself every 250 ms until onDestroy removes
     * all handler callbacks.
     */
    private final Runnable tick = new Runnable() { public void run() {
        // The wake lock is acquired with a 60 s timeout, so renewing it once it is more than 30 s
        // old keeps it held while ticks keep running.
        if (closing) return; if (foreground && SystemClock.elapsedRealtime() - wakeRefreshed > 30000) renewWakeLock();
        if (timer.expire(SystemClock.elapsedRealtime())) {
            // When the timer expires, tone playback, or a timerAction of "stop", ends playback.
            // Otherwise only modulation is switched off and the music keeps playing.
            if ("tone".equals(kind) || "stop".equals(config.timerAction)) stopPlayback("タイマー終了・再生を停止しました。");
            else { enabled = false; applyProcessing(); message = "タイマー終了・音楽はそのまま、40Hz変調をOFFにしました。"; }
        }
        if ("web".equals(kind) && webSession != null) webSession.poll();
        // A foreground web session that is neither playing nor modulating gives up the foreground
        // after 120 s. For example, idleSince is set at 10 s and the first tick after 130 s
        // leaves. Any other state resets the idle start.
        if (foreground && "web".equals(kind) && !active && !enabled) {
            if (idleSince == 0) idleSince = SystemClock.elapsedRealtime();
            if (SystemClock.elapsedRealtime() - idleSince > 120_000) leaveForeground();
        } else idleSince = 0;
        updateNotification(); handler.postDelayed(this, 250); }};

    @Override public void onCreate() {
        // processor is created before the renderers factory because buildAudioSink reads that
        // field when the player builds its sink.
        super.onCreate(); config = PlaybackConfig.load(this); history = new SourceHistory(this); processor = new GammaAudioProcessor();
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this) {
            protected AudioSink buildAudioSink(Context context, boolean encodedFloat, boolean offload) {
                // The sink has float output off and the processor in its processor chain, so
                // renderer PCM passes through it before output.
                return new DefaultAudioSink.Builder(context).setEnableFloatOutput(false)
                        .setAudioProcessors(new AudioProcessor[]{processor}).build();
            }};
        // Cross-protocol redirects are refused, so an https track cannot be redirected to http.
        // Slow servers fail after a 10 s connect timeout or a 15 s read timeout.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(false).setConnectTimeoutMs(10_000).setReadTimeoutMs(15_000);
        player = new ExoPlayer.Builder(this, renderers)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, http))).build();
        // Passing true makes ExoPlayer manage audio focus, and a focus loss shows up in
        // onPlayWhenReadyChanged. Video tracks are disabled, and offload is disabled so audio
        // keeps going through the processor chain.
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true); player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                .setAudioOffloadPreferences(new TrackSelectionParameters.AudioOffloadPreferences.Builder()
                        .setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED).build())
                .build());
        // Every callback ignores the web kind because web audio does not play through this player.
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (!closing && active && !"web".equals(kind) && state == Player.STATE_ENDED) stopPlayback("音源の再生が終了しました。");
            }
            @Override public void onPlayerError(PlaybackException error) {
                if (closing || !active || "web".equals(kind)) return;
                // Only a music queue with a further item skips ahead. A failing last track, a
                // single direct track or the tone stops playback. An error leaves the player idle,
                // which is why prepare and play are needed again.
                if ("music".equals(kind) && player.hasNextMediaItem()) {
                    // Skip the failing track and continue with the next one.
                    message = "再生できない音源をスキップしました。";
                    player.seekToNextMediaItem();
                    player.prepare();
                    player.play();
                } else stopPlayback("この音源を再生できませんでした。形式や通信状態を確認してください。");
            }
            // Each track change rewrites the title as "index/total · name".
            @Override public void onMediaItemTransition(MediaItem item, int reason) {
                if (closing || !active || !"music".equals(kind)) return;
                updateTrackTitle();
            }
            @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // Only a pause caused by losing audio focus stops playback, and other
                // playWhenReady changes are ignored.
                if (!closing && active && !"web".equals(kind) && !playWhenReady
                        && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) stopPlayback("通話や別の音声再生に合わせて停止しました。");
            }});
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock is not reference counted, so repeated timed acquires from renewWakeLock extend
        // one hold and a single release frees it.
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ObreTix:playback"); wakeLock.setReferenceCounted(false);
        mediaSession = new MediaSession(this, "40Hz Lab");
        // System pause and stop both map to a full stop, and the session offers no play action to
        // resume.
        mediaSession.setCallback(new MediaSession.Callback() { public void onStop() { stopPlayback("再生を停止しました。"); }
            public void onPause() { stopPlayback("再生を停止しました。"); }}, handler);
        // A low-importance channel with sound and vibration off keeps the ongoing notification
        // silent.
        NotificationChannel channel = new NotificationChannel(CHANNEL, "音楽と40Hzの再生", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("再生中に40Hz変調を切り替えたり、音を停止できます。"); channel.setSound(null, null); channel.enableVibration(false);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        // From API 33 the receiver is registered with the not-exported flag, which only exists
        // from that level.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        handler.post(tick);
    }

    @Override public IBinder onBind(Intent intent) { return binder; }
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // TOGGLE is acted on only while something plays or a web source is loaded, so a stale
        // notification tap cannot start new playback.
        if (intent != null && STOP.equals(intent.getAction())) stopPlayback("通知から再生を停止しました。");
        else if (intent != null && TOGGLE.equals(intent.getAction()) && (active || "web".equals(kind))) toggleCurrent();
        // A command that did not leave the service in the foreground stops this start, and
        // START_NOT_STICKY keeps the system from restarting it after a kill.
        if (!foreground) stopSelf(id);
        return START_NOT_STICKY;
    }

    void attachUi() { visibleClients++; }
    /**
     * The count is clamped at zero, and the last UI leaving a non-foreground service stops it.
     */
    void detachUi() { visibleClients = Math.max(0, visibleClients - 1); if (!foreground && visibleClients == 0) stopSelf(); }

    /**
     * The URI list is copied before it reaches the worker thread.
     */
    void selectFiles(List<Uri> uris) { loadLibrary(null, new ArrayList<>(uris)); }
    void selectFolder(Uri folder) {
        // A URI that is not a document tree is ignored without any message.
        if (SourceHistory.isTree(folder)) loadLibrary(folder, Collections.emptyList());
    }

    private void loadLibrary(Uri folder, List<Uri> files) {
        // stopPlayback("") also cancels any earlier scan, bumping the generation before this load
        // takes the next one.
        stopPlayback(""); selectedTracks = Collections.emptyList();
        selectedFolder = folder == null ? "" : folder.toString(); config.sourceMode = "music"; saveConfig(); loadingLibrary = true;
        title = "音源を読み込み中…"; message = "読み込み中です。停止ボタンで取り消せます。";
        CancellationSignal signal = new CancellationSignal(); librarySignal = signal;
        // The lambda captures both signal and generation, so a later load or cancel makes this
        // result stale.
        int generation = ++libraryGeneration;
        libraryWorker.execute(() -> {
            try {
                AudioLibrary.Result result = folder == null
                        ? AndroidAudioLibrary.files(getContentResolver(), files, signal)
                        : AndroidAudioLibrary.folder(getContentResolver(), folder, signal);
                handler.post(() -> {
                    // The result is dropped if the service is closing, the scan was cancelled, or
                    // a newer load has started.
                    if (closing || signal.isCanceled() || generation != libraryGeneration) return;
                    loadingLibrary = false; librarySignal = null; selectedTracks = result.tracks;
                    // Only folders already in the history get their stored name refreshed, so a
                    // plain load does not add an entry.
                    if (folder != null && history.containsFolder(folder)) history.rememberFolder(folder, result.name);
                    // The title is the library name followed by the track count, or a not-found
                    // text when the scan returned no tracks.
                    title = result.tracks.isEmpty() ? "音源が見つかりませんでした" : result.name + " · " + result.tracks.size() + "曲";
                    message = result.tracks.isEmpty() ? "音楽ファイルのあるフォルダ・ファイルを選び直してください。"
                            : result.incomplete ? "一部を読み込めませんでした。読み込めた音源をファイル名順に再生します。"
                            : "ファイル名順に読み込みました。40Hz変調をONにすると連続再生します。";
                });
            } catch (Exception e) {
                // Any exception from the scan clears the selection, with the same staleness guards
                // as success.
                handler.post(() -> {
                    if (closing || signal.isCanceled() || generation != libraryGeneration) return;
                    loadingLibrary = false; librarySignal = null; selectedTracks = Collections.emptyList();
                    title = "音源を選んでください";
                    message = "音源を読み込めません。移動・削除・アクセス許可を確認し、選び直してください。";
                });
            }
        });
    }

    private void cancelLibraryLoad() {
        // The generation is bumped even when no signal is pending, so a result already queued on
        // the handler is still discarded.
        libraryGeneration++;
        if (librarySignal != null) librarySignal.cancel();
        librarySignal = null; loadingLibrary = false;
    }

    void forgetFolder(String uri) {
        // Only forgetting the currently selected folder stops playback, and other folders leave
        // state untouched.
        if (!selectedFolder.equals(uri)) return;
        stopPlayback("フォルダ履歴を削除し、このフォルダの再生を停止しました。");
        selectedFolder = ""; selectedTracks = Collections.emptyList(); title = "音源を選んでください";
    }

    /**
     * Tone and web sources report an empty queue even when the tracks list has not been cleared.
     */
    int queueSize() { return "tone".equals(kind) || "web".equals(kind) ? 0 : selectedTracks.size(); }
    boolean canPrevious() { return active && "music".equals(kind) && player.hasPreviousMediaItem(); }
    boolean canNext() { return active && "music".equals(kind) && player.hasNextMediaItem(); }
    /**
     * The message is cleared here, and the title follows later through onMediaItemTransition.
     */
    void previousTrack() { if (canPrevious()) { message = ""; player.seekToPreviousMediaItem(); } }
    void nextTrack() { if (canNext()) { message = ""; player.seekToNextMediaItem(); } }
    private void updateTrackTitle() {
        int index = player.getCurrentMediaItemIndex();
        // The guard skips indexes outside the track list, such as the -1 an empty timeline can
        // report.
        if (index < 0 || index >= selectedTracks.size()) return;
        title = (index + 1) + "/" + selectedTracks.size() + " · " + selectedTracks.get(index).name;
        updateNotification();
    }

    /**
     * Switching to tone drops any selected tracks and folder and saves the mode, which also
     * reapplies processing.
     */
    void selectTone() { stopPlayback(""); selectedTracks = Collections.emptyList(); selectedFolder = ""; config.sourceMode = "tone"; title = "40Hz刺激音・音楽なし"; saveConfig(); }
    void startSelected() {
        // Tone mode wins over a track list, and nothing starts while a scan is running.
        if (loadingLibrary) return;
        if ("tone".equals(config.sourceMode)) { startNative(true); return; }
        if (!selectedTracks.isEmpty()) { startNative(false); return; }
        message = "先にファイル・フォルダから音源を選んでください。";
    }
    void startDirect(Uri uri) {
        // Rejected URLs are ignored silently, and an accepted one becomes a one-track queue titled
        // with its host.
        if (!WebPlaybackSession.safeUrl(uri.toString())) return;
        stopPlayback(""); selectedFolder = ""; selectedTracks = Collections.singletonList(new AudioLibrary.Track(uri.toString(), "配信音源 · " + uri.getHost(), ""));
        config.sourceMode = "music"; saveConfig(); startNative(false);
    }
    private void startNative(boolean tone) {
        if (!tone && selectedTracks.isEmpty()) return;
        // The initial title is "1/total · first name", and later transitions keep it in step.
        stopPlayback(""); kind = tone ? "tone" : "music"; title = tone ? "40Hz刺激音・音楽なし" : "1/" + selectedTracks.size() + " · " + selectedTracks.get(0).name; active = true; enabled = true;
        // The timer starts before enterForeground. If that fails, its stopPlayback has already
        // cleared the timer and state, so the method returns. Processing is configured before any
        // media is set.
        message = ""; timer.start(SystemClock.elapsedRealtime(), config.minutes); if (!enterForeground()) return; applyProcessing();
        try {
            // 4 h is 4 × 60 × 60 × 1,000,000 = 14,400,000,000 µs of silence, and the sound heard
            // depends on the processor configured in tone mode.
            if (tone) player.setMediaSource(new SilenceMediaSource.Factory().setDurationUs(4 * 60 * 60_000_000L).createMediaSource());
            else {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (AudioLibrary.Track track : selectedTracks) {
                    Uri uri = Uri.parse(track.uri); String scheme = uri.getScheme();
                    // One track with a scheme other than content or https throws, and the catch
                    // below abandons the whole queue.
                    if (!"content".equals(scheme) && !"https".equals(scheme)) throw new IllegalArgumentException("Unsupported URI");
                    items.add(new MediaItem.Builder().setUri(uri).setMediaId(track.uri).build());
                }
                player.setMediaItems(items);
            }
            player.prepare(); player.play();
        } catch (RuntimeException exception) { stopPlayback("再生を開始できませんでした。音源を選び直してください。"); }
    }
    /**
     * A new session is made when none exists or its view is gone.
     */
    WebPlaybackSession browser() { if (webSession == null || webSession.view == null) webSession = new WebPlaybackSession(this); return webSession; }
    void openWeb(String url) {
        if (!WebPlaybackSession.safeUrl(url)) { message = "https://で始まるURLを入力してください。"; return; }
        history.rememberUrl(url);
        // Direct audio URLs go through the native player, while other pages open in the web
        // session.
        if (WebPlaybackSession.directAudio(Uri.parse(url))) { startDirect(Uri.parse(url)); return; }
        stopPlayback(""); selectedTracks = Collections.emptyList(); selectedFolder = ""; kind = "web"; title = "Web音源 · " + Uri.parse(url).getHost();
        // The foreground is entered before the page opens, and on failure the page is never
        // loaded.
        if (!enterForeground()) return; browser().open(url); message = "ページ内で再生して、40HzをONにしてください。";
    }

    void toggleCurrent() {
        if ("web".equals(kind) && webSession != null) {
            // Nothing toggles before the page is ready. Turning modulation on first secures the
            // foreground and starts the timer only if it is not already running.
            if (!webSession.ready) { message = "音楽サイトを開き、ページの読み込みを待ってください。"; return; }
            if (!enabled) { if (!enterForeground()) return; timer.startIfNeeded(SystemClock.elapsedRealtime(), config.minutes); }
            enabled = !enabled; message = ""; applyProcessing();
        } else if (active) {
            // For the tone, switching modulation off means stopping, because silence alone would
            // be all that is left.
            if ("tone".equals(kind) && enabled) { stopPlayback("40Hz刺激音を停止しました。"); return; }
            enabled = !enabled; if (enabled) timer.startIfNeeded(SystemClock.elapsedRealtime(), config.minutes); message = ""; applyProcessing();
        } else startSelected();
        updateNotification();
    }
    /**
     * Modulation settings go to the processor for native playback and, for web sources, also to
     * the page session.
     */
    void applyProcessing() { processor.dsp.configure(config.depth, config.volume, enabled, "tone".equals(kind));
        if ("web".equals(kind) && webSession != null) webSession.configure(enabled); }
    /**
     * A failed save only sets a message, and processing is reapplied either way.
     */
    void saveConfig() { if (!config.save(this)) message = "設定を保存できませんでした。"; applyProcessing(); }
    void onWebState(boolean sourceActive, boolean currentEnabled, String nextMessage) {
        // The page's playing state drives active. The foreground is entered only while a UI is
        // attached, so the call is made while the app is visible.
        if (!"web".equals(kind)) return; active = sourceActive; if (sourceActive && !foreground && visibleClients > 0) enterForeground(); if (!nextMessage.isEmpty()) message = nextMessage; }
    /**
     * A page navigation clears playing and modulation state and the timer, but keeps the web kind
     * and session.
     */
    void webNavigation() { if (!"web".equals(kind)) return; active = enabled = false; timer.clear(); message = "ページを読み込み中…"; }
    void webFailed(String nextMessage) { stopPlayback(nextMessage); }
    void stopPlayback(String nextMessage) {
        // The web kind is read before kind is cleared so the web session is still stopped. The
        // player is emptied and processing reset before the foreground is dropped.
        cancelLibraryLoad();
        boolean stopWeb = "web".equals(kind); active = enabled = false; kind = ""; timer.clear();
        message = nextMessage; if (player != null) { player.stop(); player.clearMediaItems(); } if (stopWeb && webSession != null) webSession.stop();
        applyProcessing(); leaveForeground();
    }
    private boolean enterForeground() {
        if (foreground) return true;
        // Starting itself first makes the service started as well as bound, then startForeground
        // posts the media-playback notification. Any runtime failure stops everything and returns
        // false so callers abort.
        try { startForegroundService(new Intent(this, PlaybackService.class)); mediaSession.setActive(true);
            startForeground(NOTIFICATION, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK); foreground = true; renewWakeLock(); return true;
        } catch (RuntimeException exception) { stopPlayback("バックグラウンド再生を開始できませんでした。アプリを開いて再度操作してください。"); return false; }
    }
    private void renewWakeLock() { wakeLock.acquire(60_000); wakeRefreshed = SystemClock.elapsedRealtime(); }
    private void leaveForeground() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); if (mediaSession != null) mediaSession.setActive(false);
        // stopSelf here does not end a service that still has bound clients. It only ends the
        // started state.
        if (foreground) { stopForeground(STOP_FOREGROUND_REMOVE); foreground = false; } notificationKey = ""; stopSelf();
    }
    /**
     * A pending message takes priority over the computed status text.
     */
    String statusText() { if (!message.isEmpty()) return message; if (active) return enabled ? "40Hz変調 ON · 再生中" : "40Hz変調 OFF · 音楽は再生中";
        if ("web".equals(kind)) return enabled ? "音声待ち · ページ内で再生してください" : "ページ内で音楽を再生してください";
        return "40Hz OFF · 再生の準備ができました"; }
    /**
     * remaining is formatted as minutes and zero-padded seconds, so 125 becomes "2:05", and "—"
     * shows when no timer runs.
     */
    String remainingText() { long left = timer.remaining(SystemClock.elapsedRealtime()); return timer.running() ? String.format(Locale.ROOT, "%d:%02d", left / 60, left % 60) : "—"; }
    /**
     * Distinct request codes, 1 for toggle and 2 for stop, keep the two service PendingIntents
     * from replacing each other.
     */
    private PendingIntent command(String action, int request) { return PendingIntent.getService(this, request,
            new Intent(this, PlaybackService.class).setAction(action), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); }
    private Notification notification() {
        // Tapping the notification reopens the web player for web sources and the main screen
        // otherwise.
        Class<?> opener = "web".equals(kind) ? WebPlayerActivity.class : MainActivity.class;
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, opener).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        mediaSession.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).putString(MediaMetadata.METADATA_KEY_ARTIST, "40Hz Lab").build());
        // The session reports playing while either a source plays or modulation is on, and offers
        // only pause and stop.
        mediaSession.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP)
                .setState(active || enabled ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f).build());
        boolean tone = "tone".equals(kind);
        String modulation = enabled ? "40Hz変調をOFFにする" : "40Hz変調をONにする";
        Notification.Builder builder = new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("40Hz Lab · " + (enabled ? "40Hz ON" : "40Hz OFF")).setContentText(title)
                .setContentIntent(open).setOnlyAlertOnce(true).setOngoing(true).setCategory(Notification.CATEGORY_TRANSPORT)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        if (tone) {
            // The stimulation tone only offers a stop action.
            return builder
                    .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
                            "40Hz刺激音を停止", command(STOP, 2)).build())
                    .setStyle(new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0))
                    .build();
        }
        // Non-tone sources get a modulation toggle and a stop action, and both show in the compact
        // view.
        return builder
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_play, modulation, command(TOGGLE, 1)).build())
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "音楽も停止", command(STOP, 2)).build())
                .setStyle(new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0, 1))
                .build();
    }
    private void updateNotification() {
        if (!foreground) return;
        // The key joins kind, title, enabled and active, so the notification is rebuilt only when
        // one of them changes rather than on every tick.
        String next = kind + title + enabled + active;
        if (!next.equals(notificationKey)) { notificationKey = next; ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION, notification()); }
    }
    /**
     * Swiping the task away ends the service only when it is not in the foreground.
     */
    @Override public void onTaskRemoved(Intent rootIntent) { if (!foreground) stopSelf(); }
    /**
     * closing is set and callbacks removed first so no tick or posted scan result runs during
     * teardown. Then the worker, receiver, web session, player, session and wake lock are
     * released.
     */
    @Override public void onDestroy() { closing = true; handler.removeCallbacksAndMessages(null); cancelLibraryLoad(); libraryWorker.shutdownNow(); unregisterReceiver(noisy);
        if (webSession != null) { webSession.destroy(); webSession = null; } player.release(); mediaSession.release(); if (wakeLock.isHeld()) wakeLock.release(); super.onDestroy(); }
    /**
     * Bound clients call service() to get this instance directly within the same process.
     */
    public final class LocalBinder extends Binder { PlaybackService service() { return PlaybackService.this; } }
}
