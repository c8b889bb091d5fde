package jp.obretix.lab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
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

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try { Thread.sleep(millis / 2); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}
