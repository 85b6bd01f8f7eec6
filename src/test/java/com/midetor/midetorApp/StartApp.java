/*
 * Walks the app screen by screen. It builds the launcher activity, runs its main looper and saves
 * a PNG of its window, then starts any services it asked for and follows the next activity it
 * opened. Robolectric only records started activities and services, so the loop launches each one
 * itself.
 */
package com.midetor.midetorApp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app as its host would, under Robolectric, against the
 * backend and SIP stand-ins on this machine, and saves a PNG of each screen it shows under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Stops after five screens, or when a screen starts no activity or one without a component, so
     * screens that keep opening each other cannot loop forever.
     */
    @Test
    public void start() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> screen = Class.forName(intent.getComponent().getClassName());
        for (int shown = 0; screen != null && shown < 5; shown++) {
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
            // Runs the main-thread tasks queued during setup before the window is drawn into the
            // bitmap.
            shadowOf(Looper.getMainLooper()).idle();
            save(activity);
            // Moves the clock four seconds so delayed callbacks fire before the next started
            // activity is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // getNextStartedService is asked again after each start, so a service started while
            // another is being created is handled on the same pass.
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                        .asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
            }
            intent = shadowOf(activity).getNextStartedActivity();
            screen = intent == null || intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
        }
    }

    private static void save(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window that is not laid out reports 0 by 0, and createBitmap throws for zero sizes,
        // hence the floor of 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Files are named by activity class, so a screen shown twice overwrites its own PNG, and
        // screens.dir overrides the folder.
        File file = new File(System.getProperty("screens.dir", "target/screens"), activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }
}
