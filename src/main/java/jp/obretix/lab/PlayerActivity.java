/*
 * Base class for screens that bind to PlaybackService while started. onStart binds with
 * auto-create and starts a main-thread loop that calls onPlaybackChanged every 400 ms once a
 * service is attached. On connection the service comes from the local binder, attachUi runs, and
 * then the subclass gets onPlaybackConnected followed by an immediate onPlaybackChanged. onStop
 * stops the loop, lets the subclass detach, calls detachUi and unbinds, in that order.
 */
package jp.obretix.lab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/** Common service attachment for screens that control playback. */
abstract class PlayerActivity extends Activity {
    PlaybackService service;
    private boolean bound;
    private final Handler refresh = new Handler(Looper.getMainLooper());
    private final Runnable paint = new Runnable() {
        public void run() {
            if (service != null) {
                onPlaybackChanged();
            }
            // The loop reposts even while the service is null, so painting begins as soon as the
            // connection arrives.
            refresh.postDelayed(this, 400);
        }
    };
    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((PlaybackService.LocalBinder) binder).service();
            service.attachUi();
            onPlaybackConnected();
            onPlaybackChanged();
        }

        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        bound = bindService(new Intent(this, PlaybackService.class), connection, BIND_AUTO_CREATE);
        refresh.post(paint);
    }

    @Override
    protected void onStop() {
        refresh.removeCallbacks(paint);
        if (service != null) {
            onPlaybackDetached();
            service.detachUi();
        }
        // Unbinds only when bindService reported success, and clears the flag so a repeated stop
        // does not unbind twice.
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        service = null;
        super.onStop();
    }

    abstract void onPlaybackChanged();

    void onPlaybackConnected() {
    }

    void onPlaybackDetached() {
    }
}
