package jp.obretix.lab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Android's part, as the start and the tests need it: the real PlaybackService, served to bindService. */
final class Harness {
    static PlaybackService service() {
        Application app = RuntimeEnvironment.getApplication();
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlaybackService.class),
                new ComponentName(app, PlaybackService.class), service.onBind(null));
        return service;
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        idle(0);
        return controller;
    }

    /** Runs the main looper in short steps while the player's thread works, until the condition holds. */
    static boolean until(BooleanSupplier condition, long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; idle(10))
            if (condition.getAsBoolean()) return true;
        return condition.getAsBoolean();
    }

    /** The PCM that the audio sink writes to its AudioTrack from now on. */
    static List<Short> pcm() {
        List<Short> pcm = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
            while (buffer.remaining() >= 2) pcm.add(buffer.getShort());
        });
        return pcm;
    }

    /** The least and the greatest peak level of the windows of that many samples, from sample from on. */
    static int[] peaks(List<Short> pcm, int from, int window) {
        int low = Integer.MAX_VALUE, high = 0;
        synchronized (pcm) {
            for (int start = from; start + window <= pcm.size(); start += window) {
                int peak = 0;
                for (int i = start; i < start + window; i++) peak = Math.max(peak, Math.abs(pcm.get(i)));
                low = Math.min(low, peak); high = Math.max(high, peak);
            }
        }
        return new int[]{low, high};
    }

    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    static View find(View root, String text) {
        for (TextView view : views(root, TextView.class)) if (text.equals(view.getText().toString())) return view;
        throw new AssertionError("No view shows " + text);
    }

    static void tap(Activity activity, String text) {
        find(activity.getWindow().getDecorView(), text).performClick();
        idle(0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try { Thread.sleep(millis / 2); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}
