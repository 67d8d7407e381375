/*
 * Creates a comment and a repair submission for each of two users, then opens "my comments" and
 * "my contributions" from the user tab. The page each WebView was asked to load is fetched from
 * the test server, and it must list only the logged-in user's entries. MyCommentsActivity, given
 * the openid, must load the same comments. With the "server" property cleared, both screens load
 * https addresses.
 */
package com.ixrotix.www.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixrotix.www.AppTest;
import com.ixrotix.www.R;
import com.ixrotix.www.entity.UserLoginInfo;
import com.ixrotix.www.fragment.UserFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The pages of my comments and my contributions. */
public class MyPagesTest extends AppTest {

    @Test
    public void userRowsOpenTheUsersCommentsAndContributions() throws Exception {
        // The flag is static on UserFragment and is reset so a value from another test has no
        // effect.
        UserFragment.isFromChangeInfoActivity = 0;
        UserLoginInfo me = logIn("13800000003");
        String openid = me.getOpenid();
        send("SendOneComments?articleid=103&content=mine&token=" + me.getToken());
        send("SendOneMessageRepair?title=lamp&content=dark&token=" + me.getToken());
        // addUser returns the new user's login as JSON; Gson reads it to get that user's token.
        String other = new Gson().fromJson(server.addUser("13800000004", "123456"), UserLoginInfo.class).getToken();
        send("SendOneComments?articleid=104&content=theirs&token=" + other);
        send("SendOneMessageRepair?title=bench&content=broken&token=" + other);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.layout_activity_main_bottom3);

        click(main, R.id.layout_fragment_user_pl);
        WebTitleActivity comments = next(main, WebTitleActivity.class);
        assertEquals("我的评论", ((TextView) comments.findViewById(R.id.tv_activity_web_title)).getText().toString());
        // The page itself is fetched from the address the WebView was last asked to load, so its
        // content can be checked.
        String page = fetch(loaded(comments, R.id.wv_activity_web_content));
        // The heading is the title of article 103 and the paragraph is the first user's comment;
        // the other user's comment and the repair text must not appear.
        assertTrue(page.contains("<h2>地铁三号线南延段年底通车</h2><p>mine</p>"));
        assertFalse(page.contains("theirs") || page.contains("dark"));

        click(main, R.id.layout_fragment_user_wdtg);
        WebTitleActivity contributions = next(main, WebTitleActivity.class);
        assertEquals("我的投稿", ((TextView) contributions.findViewById(R.id.tv_activity_web_title)).getText().toString());
        page = fetch(loaded(contributions, R.id.wv_activity_web_content));
        assertTrue(page.contains("<h2>lamp</h2><p>dark</p>"));
        assertFalse(page.contains("bench") || page.contains("mine"));

        Intent mine = new Intent(RuntimeEnvironment.getApplication(), MyCommentsActivity.class).putExtra("openid", openid);
        MyCommentsActivity my = Robolectric.buildActivity(MyCommentsActivity.class, mine).setup().get();
        assertTrue(fetch(loaded(my, R.id.wv_activity_mycom_web)).contains("<p>mine</p>"));

        System.clearProperty("server"); // the addresses as the app writes them
        click(main, R.id.layout_fragment_user_wdtg);
        // The contributions page is opened again, this time with the property cleared.
        assertTrue(loaded(next(main, WebTitleActivity.class), R.id.wv_activity_web_content).startsWith("https://"));
        my = Robolectric.buildActivity(MyCommentsActivity.class, mine).setup().get();
        assertTrue(loaded(my, R.id.wv_activity_mycom_web).startsWith("https://"));
    }

    /**
     * Calls an ArticleProvider endpoint on the test server through fetch, with the arguments in
     * the query string.
     */
    private void send(String call) throws Exception {
        fetch(server.base() + "/app/ArticleProvider/" + call);
    }

    /**
     * Returns the URL the WebView was last asked to load, read through its Robolectric shadow.
     */
    private static String loaded(android.app.Activity a, int webViewId) {
        return shadowOf((WebView) a.findViewById(webViewId)).getLastLoadedUrl();
    }
}
