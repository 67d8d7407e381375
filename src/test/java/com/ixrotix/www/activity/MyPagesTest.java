package com.ixrotix.www.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixrotix.www.AppTest;
import com.ixrotix.www.R;
import com.ixrotix.www.fragment.UserFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** JOBS.md 19: the pages of my comments and my contributions. */
public class MyPagesTest extends AppTest {

    @Test
    public void userRowsOpenTheUsersCommentsAndContributions() throws Exception {
        UserFragment.isFromChangeInfoActivity = 0;
        String openid = logIn("13800000003").getOpenid();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.layout_activity_main_bottom3);

        click(main, R.id.layout_fragment_user_pl);
        WebTitleActivity comments = next(main, WebTitleActivity.class);
        assertEquals("我的评论", ((TextView) comments.findViewById(R.id.tv_activity_web_title)).getText().toString());
        assertEquals("http://www.publisher.example/home/MyComments?openid=" + openid, loaded(comments, R.id.wv_activity_web_content));

        click(main, R.id.layout_fragment_user_wdtg);
        WebTitleActivity contributions = next(main, WebTitleActivity.class);
        assertEquals("我的投稿", ((TextView) contributions.findViewById(R.id.tv_activity_web_title)).getText().toString());
        assertEquals("http://www.publisher.example/home/MyRepairMessage?openid=" + openid, loaded(contributions, R.id.wv_activity_web_content));

        Intent mine = new Intent(RuntimeEnvironment.getApplication(), MyCommentsActivity.class).putExtra("openid", openid);
        MyCommentsActivity my = Robolectric.buildActivity(MyCommentsActivity.class, mine).setup().get();
        assertEquals("http://www.publisher.example/home/MyComments?openid=" + openid, loaded(my, R.id.wv_activity_mycom_web));
    }

    private static String loaded(android.app.Activity a, int webViewId) {
        return shadowOf((WebView) a.findViewById(webViewId)).getLastLoadedUrl();
    }
}
