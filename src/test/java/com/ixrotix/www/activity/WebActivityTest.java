/*
 * Opens WebActivity on an article address as a logged-in user, then calls each JavaScript bridge
 * method in turn and checks its visible result. These results are the returned openid, a toast,
 * started activities with their extras, a script call back into the page, a favourite stored by
 * the test server, and the activity finishing. A single activity serves every step, so all the
 * steps share the login and Robolectric's queue of started intents.
 */
package com.ixrotix.www.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.ixrotix.www.AppTest;
import com.ixrotix.www.R;
import com.ixrotix.www.entity.UserLoginInfo;

import com.sun.net.httpserver.HttpServer;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The article page and its JavaScript bridge. */
public class WebActivityTest extends AppTest {

    /** The intent a tap on a list item builds. */
    static Intent articleIntent(String url, String articleId) {
        // ShareTest builds its activity from this too, so both tests open the page with the same
        // extras.
        return new Intent("jzfb.intent.action.WEB").addCategory("jzfb.intent.category.WEB")
                .putExtra("url", url).putExtra("articleid", articleId).putExtra("isFromFav", 0);
    }

    @Test
    public void pageLoadsAndBridgeServesThePage() throws Exception {
        UserLoginInfo login = logIn("13800000001");
        String url = server.base() + "/home/article?id=101";
        WebActivity web = Robolectric.buildActivity(WebActivity.class, articleIntent(url, "101")).setup().get();
        WebView view = web.findViewById(R.id.wv_activity_web_content);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        WebActivity.JavaScriptInterface bridge =
                (WebActivity.JavaScriptInterface) shadowOf(view).getJavascriptInterface("YwapiObject");

        assertEquals(login.getOpenid(), bridge.sendOpenid2Web());

        bridge.toast("已复制");
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());

        // getNextStartedActivity takes the intent off Robolectric's queue, so the later call sees
        // only the comments intent.
        bridge.notifyLogin();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(web).getNextStartedActivity().getComponent().getClassName());

        List<String> urls = requested();
        bridge.sendFav2Server(101);
        // A successful favourite is reported into the page as javascript:showFavResult(1); the
        // test waits because that answer comes back later.
        waitFor(() -> "javascript:showFavResult(1)".equals(shadowOf(view).getLastLoadedUrl()));
        assertEquals(Collections.singletonList(101), server.favourites().get(login.getOpenid()));
        assertHttps(urls);

        // answerAll starts a server that answers with {}; with no IsFav in the answer, the same
        // call must end in the 收藏失败 toast instead of a page callback.
        HttpServer bare = answerAll("{}"); // an answer without IsFav
        bridge.sendFav2Server(101);
        waitFor(() -> "收藏失败".equals(ShadowToast.getTextOfLatestToast()));
        bare.stop(0);
        System.setProperty("server", server.base());

        String comments = server.base() + "/home/articlecomments?detils=101&iscomment=1";
        bridge.toCommentsActivity(comments);
        Intent toComments = shadowOf(web).getNextStartedActivity();
        // The intent must carry the address given to the bridge, the article id from the opening
        // intent (101) and the token of the login.
        assertEquals(CommentsActivity.class.getName(), toComments.getComponent().getClassName());
        assertEquals(comments, toComments.getStringExtra("uri"));
        assertEquals("101", toComments.getStringExtra("articleid"));
        assertEquals(login.getToken(), toComments.getStringExtra("token"));

        bridge.wvdestroy();
        assertTrue(web.isFinishing());
    }
}
