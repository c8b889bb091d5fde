/*
 * Startup smoke run with real native drawing, so the bitmap holds actual pixels. The playback
 * service is obtained before the main activity is opened, and the decor view's laid-out size at
 * the fixed 411×891 dp xhdpi qualifiers sets the bitmap size.
 */
package jp.obretix.lab;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app under Robolectric, draws the main screen to target/start.png and prints its status line. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {
    @Test public void start() throws Exception {
        PlaybackService service = Harness.service();
        View root = Harness.open(MainActivity.class).get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // PNG is lossless, so the quality value 100 has no effect on the file.
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println(png.getAbsolutePath() + "\n" + service.statusText());
    }
}
