package com.ixrotix.www;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.ixrotix.www.application.MyApplication;
import com.ixrotix.www.entity.UserLoginInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AppServer;

/**
 * Runs each test against a fresh stand-in server, which the app reaches through the "server"
 * setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected AppServer server;

    @Before
    public void startServer() {
        server = AppServer.start();
        System.setProperty("server", server.base());
    }

    @After
    public void stopServer() {
        System.clearProperty("server");
        server.stop();
    }

    /** Runs the main looper until the condition holds; answers come from the server's threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Stores the login the server gives a new account, as a login screen does. */
    protected UserLoginInfo logIn(String phone) {
        UserLoginInfo u = new Gson().fromJson(server.addUser(phone, "123456"), UserLoginInfo.class);
        u.save();
        return u;
    }

    /** The body that the address answers, as text. */
    protected static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(AppServer.readAll(in), StandardCharsets.UTF_8);
        }
    }

    /**
     * Points the app at a server that answers every request with this body and no header of its
     * own, 300 ms late, so that a screen can be left before its answer comes.
     */
    protected static HttpServer answerAll(String body) throws IOException {
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", ex -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        bare.start();
        System.setProperty("server", "http://127.0.0.1:" + bare.getAddress().getPort());
        return bare;
    }

    /** Counts the app's requests whose answers have been handled. */
    protected static AtomicInteger answersHandled() {
        AtomicInteger n = new AtomicInteger();
        MyApplication.getQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                n.incrementAndGet();
            }
        });
        return n;
    }

    /** The addresses of the requests that the app queues from now on, as the app wrote them. */
    protected static List<String> requested() {
        List<String> urls = new CopyOnWriteArrayList<>();
        MyApplication.getQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                urls.add(request.getUrl());
            }
        });
        return urls;
    }

    /** There were requests, and each went over https. */
    protected static void assertHttps(List<String> urls) {
        assertFalse(urls.isEmpty());
        for (String url : urls) {
            assertTrue(url, url.startsWith("https://"));
        }
    }

    /** Builds the activity that the given one started last, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A single tap on the list row at that adapter position, as a finger gives it. */
    protected static void tap(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
