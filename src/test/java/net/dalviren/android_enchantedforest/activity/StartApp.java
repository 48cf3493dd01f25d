package net.dalviren.android_enchantedforest.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The start command (not a test): runs the app under Robolectric against the stand-in server from
 * LoadingActivity to HomeActivity and writes a screenshot of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(new File("stubs/storage"));
        // Before any app class is touched: Config reads these once.
        System.setProperty("STORAGE_URL", server.storageUrl());
        System.setProperty("SERVER_URL", server.serverUrl());

        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        screenshot(loading, "01_loading.png");
        Intent home = null;
        for (int i = 0; i < 100 && home == null; i++) {
            Thread.sleep(100); // OkHttp answers on its own threads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            home = shadowOf(loading).getNextStartedActivity();
        }
        assertNotNull("HomeActivity was not started", home);
        screenshot(Robolectric.buildActivity(HomeActivity.class, home).setup().get(), "02_home.png");
        server.stop();
    }

    private static void screenshot(Activity activity, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
