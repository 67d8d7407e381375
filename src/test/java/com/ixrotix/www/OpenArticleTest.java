/*
 * Checks that tapping a headline row opens the photo gallery for a gallery article and a web page
 * for a single-picture article, and that the first banner page opens its web page too.
 * assertWebIntent checks the implicit web intent's action, category and extras. It also checks
 * that the package manager resolves the intent to WebActivity.
 */
package com.ixrotix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixrotix.www.activity.MainActivity;
import com.ixrotix.www.activity.PhotoviewActivity;
import com.ixrotix.www.activity.WebActivity;
import com.ixrotix.www.data.DataServer;
import com.ixrotix.www.widget.SimpleImageBanner;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A tap on a list item or a banner opens the article. */
public class OpenArticleTest extends AppTest {

    @Test
    public void tapsOpenGalleryOrWebPage() throws Exception {
        // Category 0's cached list and banner are emptied so the tab shows what the server
        // returns.
        DataServer.setMultipleItemData(new ArrayList<>(), "0");
        DataServer.setBannerItemData(new ArrayList<>(), "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = NewsTest.tab(main, "0").getView().findViewById(R.id.rv_fragment_tab_list);
        // Waiting for a holder at position 2 makes sure that row is laid out before it is tapped.
        waitFor(() -> NewsTest.data(rv) == 10 && rv.findViewHolderForAdapterPosition(2) != null);

        // Position 0 is the banner header, so data rows start at position 1.
        tap(rv, 2); // 102, a gallery (type 2)
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoviewActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("102", gallery.getStringExtra("articleid"));

        tap(rv, 1); // 101, one picture (type 3)
        assertWebIntent(main, shadowOf(main).getNextStartedActivity(), "101");

        SimpleImageBanner banner = rv.findViewById(R.id.sib);
        ((View) banner.findViewById(R.id.tv_banner_title).getParent()).performClick(); // first banner: 101
        assertWebIntent(main, shadowOf(main).getNextStartedActivity(), "101");
    }

    /**
     * The web intent names no class, only an action and a category, so resolveActivity shows
     * whether the manifest routes it to WebActivity. Reading isFromFav with a default of -1 tells
     * a missing extra apart from 0.
     */
    private void assertWebIntent(MainActivity main, Intent web, String articleId) {
        assertEquals("jzfb.intent.action.WEB", web.getAction());
        assertTrue(web.hasCategory("jzfb.intent.category.WEB"));
        assertEquals(server.base() + "/home/article?id=" + articleId, web.getStringExtra("url"));
        assertEquals(articleId, web.getStringExtra("articleid"));
        assertEquals(0, web.getIntExtra("isFromFav", -1));
        ResolveInfo target = main.getPackageManager().resolveActivity(web, 0);
        assertEquals(WebActivity.class.getName(), target.activityInfo.name);
    }
}
