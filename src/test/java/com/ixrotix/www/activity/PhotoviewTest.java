/*
 * Opens the gallery for article 102, first logged out and then logged in. The counter, title and
 * description follow the pager. Logged out, the comments button leads to LoginActivity. Logged in,
 * the heart favourites the article on the server and changes icon, and the comments button opens
 * CommentsActivity with the comments address, article id and token. An unknown article id ends in
 * the article-not-found toast.
 */
package com.ixrotix.www.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrotix.www.AppTest;
import com.ixrotix.www.R;
import com.ixrotix.www.entity.UserLoginInfo;
import com.ixrotix.www.widget.HackerViewPager;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The photo gallery of a type-2 article. */
public class PhotoviewTest extends AppTest {

    /** The intent a tap on a gallery item builds. */
    private static PhotoviewActivity open(String articleId) throws Exception {
        // open waits until the counter has text, so callers can read the gallery's texts at once.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoviewActivity.class)
                .putExtra("articleid", articleId);
        PhotoviewActivity p = Robolectric.buildActivity(PhotoviewActivity.class, intent).setup().get();
        TextView count = p.findViewById(R.id.tv_activity_photoview_count);
        waitFor(() -> count.getText().length() > 0);
        return p;
    }

    private static String text(PhotoviewActivity p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    @Test
    public void galleryPagesThroughAndHeartAndCommentsNeedTheLogin() throws Exception {
        List<String> urls = requested();
        PhotoviewActivity p = open("102");
        // The counter is one-based: the first of three pictures.
        assertEquals("1/3", text(p, R.id.tv_activity_photoview_count));
        assertEquals("图集：初冬时节古镇美景", text(p, R.id.tv_activity_photoview_title));
        assertEquals("清晨的古镇石桥笼罩在薄雾中", text(p, R.id.tv_activity_photoview_description));

        HackerViewPager pager = p.findViewById(R.id.pv_activity_photoview_vp);
        // Page index 1 shows as 2/3, and the description changes with it.
        pager.setCurrentItem(1);
        assertEquals("2/3", text(p, R.id.tv_activity_photoview_count));
        assertEquals("老街两旁的店铺陆续开门迎客", text(p, R.id.tv_activity_photoview_description));

        // Logged out, the comments button leads to the login screen instead.
        p.findViewById(R.id.iv_activity_photoview_comments).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(p).getNextStartedActivity().getComponent().getClassName());

        UserLoginInfo login = logIn("13800000002");
        // A new gallery screen is opened after logging in rather than reusing the first one.
        PhotoviewActivity q = open("102");
        ImageView heart = q.findViewById(R.id.iv_activity_photoview_heart);
        heart.performClick();
        // The wait holds until the server has the favourite and the heart has been redrawn from
        // R.mipmap.ic_heart1.
        waitFor(() -> !server.favourites().get(login.getOpenid()).isEmpty()
                && shadowOf(heart.getDrawable()).getCreatedFromResId() == R.mipmap.ic_heart1);
        assertEquals(Collections.singletonList(102), server.favourites().get(login.getOpenid()));

        q.findViewById(R.id.iv_activity_photoview_comments).performClick();
        Intent comments = shadowOf(q).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        // The address carries the article id as "detils" and iscomment=1.
        assertEquals(server.base() + "/home/articlecomments?detils=102&iscomment=1", comments.getStringExtra("uri"));
        assertEquals("102", comments.getStringExtra("articleid"));
        assertEquals(login.getToken(), comments.getStringExtra("token"));
        assertHttps(urls);

        // The server has no article 999.
        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), PhotoviewActivity.class)
                .putExtra("articleid", "999");
        Robolectric.buildActivity(PhotoviewActivity.class, unknown).setup();
        waitFor(() -> "文章不存在".equals(ShadowToast.getTextOfLatestToast()));
    }
}
