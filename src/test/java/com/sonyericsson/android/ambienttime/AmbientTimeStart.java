package com.sonyericsson.android.ambienttime;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import com.sonyericsson.android.ambienttime.fundation.BitmapSurface;
import com.sonyericsson.android.ambienttime.view.AmbientView;
import com.sonyericsson.android.ambienttime.view.MainView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs AmbientTimeActivity in Robolectric as a user starts it, supplies the drawing
 * surface that the window would give its AmbientView, lets the timer draw for a few seconds and
 * writes the screen to target/screen.png. Only native graphics draws pixels: the pom's profile
 * native-graphics asks for it where its library exists; elsewhere no picture is written.
 * Run with: mvn test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class AmbientTimeStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AmbientTimeStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ActivityController<AmbientTimeActivity> controller =
                Robolectric.buildActivity(AmbientTimeActivity.class).setup();
        MainView main = controller.get().findViewById(R.id.main_view);
        BitmapSurface surface = BitmapSurface.attach((AmbientView) main.getChildAt(0), 480, 800);
        for (int i = 0; i < 150; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            surface.lock.lock();
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                surface.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                surface.lock.unlock();
            }
            System.out.println("Screen written to target/screen.png");
        } else {
            System.out.println(surface.frames + " frames drawn; no picture written: only native"
                    + " graphics (x86-64 Linux) draws pixels");
        }
        controller.pause().stop().destroy();
    }
}
