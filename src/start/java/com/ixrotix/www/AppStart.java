/*
 * Drives the app under Robolectric as a device would. It starts an AppServer, points
 * MyApplication.mapUrl at it through the server property, launches BeginActivity and follows the
 * activity that it starts into MainActivity. It then waits for the article list to get its
 * adapter, draws the window into a PNG and prints the activity name and each listed title. The
 * server is stopped in finally even if a step fails.
 */
package com.ixrotix.www;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixrotix.www.activity.BeginActivity;
import com.ixrotix.www.activity.MainActivity;
import com.ixrotix.www.adapter.MultiItemQuickAdapter;
import com.ixrotix.www.entity.MultipleItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.AppServer;

/**
 * The start: runs the app under Robolectric as a device does, against the stand-in server, writes
 * the screen to target/start-screen.png and prints what it shows. Not part of the test run; start
 * it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        AppServer server = AppServer.start();
        // Set before any request is sent; mapUrl reads the property on each request, so every
        // Volley call of the app goes to this server.
        System.setProperty("server", server.base());
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("com.ixrotix.www");
            BeginActivity begin = Robolectric.buildActivity(BeginActivity.class, launch).setup().get();
            // Advances the main looper by 3 s of simulated time, so tasks posted or delayed within
            // that span run, including the start of the next activity.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            Intent next = shadowOf(begin).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

            RecyclerView list = null;
            long end = System.currentTimeMillis() + 15000;
            // Waits up to 15 s of real time, because replies arrive on background threads. Each
            // pass drains the main looper, looks the list up again because the tab fragment
            // creates it later, and sleeps 50 ms.
            while (System.currentTimeMillis() < end && (list == null || list.getAdapter() == null)) {
                shadowOf(Looper.getMainLooper()).idle();
                list = (RecyclerView) main.findViewById(R.id.rv_fragment_tab_list);
                Thread.sleep(50);
            }
            // Extra simulated and real time lets the remaining replies and image loads settle
            // before the screenshot.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }

            View root = main.getWindow().getDecorView();
            // Native graphics mode, set on the class, makes drawing produce real pixels. The
            // bitmap takes the decor view's laid-out size for the configured 320x533dp hdpi
            // screen.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            System.out.println("Activity shown: " + main.getClass().getSimpleName());
            if (list != null && list.getAdapter() != null) {
                // getData holds the items the adapter shows, each one a MultipleItem.
                for (Object item : ((MultiItemQuickAdapter) list.getAdapter()).getData()) {
                    System.out.println("  " + ((MultipleItem) item).getTitle());
                }
            }
            System.out.println("Screen written to " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
