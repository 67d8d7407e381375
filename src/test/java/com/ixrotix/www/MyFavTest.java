/*
 * Tests the favourites screen against the local test server. The first test creates favourites
 * over HTTP, reaches the screen through the user tab, and checks that it pages in. It then checks
 * that manage mode removes favourites on the server, and that outside manage mode a tap opens the
 * article. The second test starts the activity directly against bare servers that answer every
 * request, to cover an empty answer and a screen destroyed before its answer arrives. DataServer's
 * favourites list is static, so each test empties it first.
 */
package com.ixrotix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.ixrotix.www.activity.MainActivity;
import com.ixrotix.www.activity.MyFavActivity;
import com.ixrotix.www.activity.PhotoviewActivity;
import com.ixrotix.www.data.DataServer;
import com.ixrotix.www.entity.UserLoginInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** My favourites, with load more and manage mode. */
public class MyFavTest extends AppTest {

    /**
     * Writing a form body to the connection makes it a POST to FavOneArticle; reading the response
     * code waits for the reply, and anything other than 200 fails the test.
     */
    private void favourite(String token, int articleId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + "/app/ArticleProvider/FavOneArticle").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("token=" + token + "&articleid=" + articleId).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void favouritesLoadPageByPageAndManageModeRemovesOnTheServer() throws Exception {
        // The static list keeps rows from earlier tests, so it is emptied before the page counts
        // are checked.
        DataServer.clearMultipleItemListMyFav();
        UserLoginInfo login = logIn("13900000018");
        // Seven favourites, ids 101 to 107, so a first page of five leaves two for load-more.
        for (int id = 101; id <= 107; id++) {
            favourite(login.getToken(), id);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.layout_activity_main_bottom3);
        click(main, R.id.layout_fragment_user_sc);
        List<String> urls = requested();
        MyFavActivity fav = next(main, MyFavActivity.class);
        RecyclerView list = fav.findViewById(R.id.rv_activity_myfav_list);
        waitFor(() -> DataServer.getMultipleItemListMyFav().size() == 5);

        // Scrolling to position 5, just past the first page, and letting two seconds of
        // main-looper time pass triggers load-more, which brings the list to all seven; a second
        // scroll to 7 must add nothing.
        list.scrollToPosition(5);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitFor(() -> DataServer.getMultipleItemListMyFav().size() == 7);
        list.scrollToPosition(7);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(7, list.getAdapter().getItemCount());

        String openid = login.getOpenid();
        // In manage mode a tap on row 0 (article 101) removes it instead of opening it, so the
        // test waits until both the server's list and the adapter hold six.
        click(fav, R.id.tv_activity_myfav_manage);
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        tap(list, 0);
        waitFor(() -> server.favourites().get(openid).size() == 6);
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertEquals(Arrays.asList(102, 103, 104, 105, 106, 107), server.favourites().get(openid));
        assertHttps(urls);

        server.addUser("13900000018", "123456"); // a login elsewhere ends this one
        // The removal now goes out with a token the server no longer accepts, so it ends in the
        // please-log-in toast and the list keeps its six rows.
        tap(list, 0);
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(6, list.getAdapter().getItemCount());

        // A second click leaves manage mode, so tapping row 0, now article 102, opens the gallery
        // instead of removing it.
        click(fav, R.id.tv_activity_myfav_manage);
        tap(list, 0);
        Intent open = shadowOf(fav).getNextStartedActivity();
        assertEquals(PhotoviewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("102", open.getStringExtra("articleid"));
    }

    @Test
    public void noFavouritesShowAnEmptyListAndAScreenLeftEarlyLeavesNoAnswerBehind() throws Exception {
        DataServer.clearMultipleItemListMyFav();
        UserLoginInfo login = logIn("13900000019");
        // The token goes in as an extra because this test starts the activity directly rather than
        // through the user tab.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyFavActivity.class)
                .putExtra("token", login.getToken());
        // The waits below compare this count with the number of screens started so far, one answer
        // for each.
        AtomicInteger answers = answersHandled();
        // A bare server that answers every request with an empty Value array.
        HttpServer bare = answerAll("{\"Value\":[]}");
        ActivityController<MyFavActivity> empty = Robolectric.buildActivity(MyFavActivity.class, intent).setup();
        waitFor(() -> answers.get() == 1);
        bare.stop(0);
        // An empty answer still leaves an adapter on the list.
        assertNotNull(((RecyclerView) empty.get().findViewById(R.id.rv_activity_myfav_list)).getAdapter());
        empty.pause().stop().destroy();

        bare = answerAll("{\"Value\":[{\"Title\":\"t\",\"Vol\":\"1\",\"ArticleType\":\"3\",\"ArticleId\":\"101\"}]}");
        // The screen is torn down while its request is still out.
        Robolectric.buildActivity(MyFavActivity.class, intent).setup().pause().stop().destroy(); // left before its answer
        Robolectric.buildActivity(MyFavActivity.class, intent).setup();
        // After the third answer, the second and third screens have both been answered.
        waitFor(() -> answers.get() == 3);
        bare.stop(0);
        // Only one row is cached, not two, so the answer to the destroyed screen adds nothing.
        assertEquals(1, DataServer.getMultipleItemListMyFav().size());
    }
}
