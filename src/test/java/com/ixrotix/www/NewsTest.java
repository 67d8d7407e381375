/*
 * Tests the category tabs of the news page. The headline tab loads a banner and ten items, pages
 * in three more on scroll and goes back to ten on refresh. Its last page ends load-more, and a
 * category the server has emptied shows the empty view. The static helpers tab, data, scrollToEnd
 * and texts are also used by other tests in the package.
 */
package com.ixrotix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.ixrotix.www.activity.MainActivity;
import com.ixrotix.www.data.DataServer;
import com.ixrotix.www.fragment.TabFragment;
import com.ixrotix.www.widget.SimpleImageBanner;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The news lists of NewsFragment's category tabs. */
public class NewsTest extends AppTest {

    /**
     * DataServer's list and banner data are static for each of the category ids 0 to 7; replacing
     * them with empty lists keeps results from earlier tests out of the counts.
     */
    @Before
    public void clearCaches() {
        for (int ct = 0; ct < 8; ct++) {
            DataServer.setMultipleItemData(new ArrayList<>(), String.valueOf(ct));
            DataServer.setBannerItemData(new ArrayList<>(), String.valueOf(ct));
        }
    }

    @Test
    public void headlinesLoadBannerAndPagesAndRefreshReloads() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabFragment tab = tab(main, "0");
        RecyclerView rv = tab.getView().findViewById(R.id.rv_fragment_tab_list);
        // data counts only adapter data, so the banner header is not included: 10 is the first
        // page.
        waitFor(() -> data(rv) == 10);

        SimpleImageBanner banner = rv.findViewById(R.id.sib);
        assertNotNull(banner);
        assertEquals("市区新建滨江公园正式开园", ((TextView) banner.findViewById(R.id.tv_banner_title)).getText().toString());
        assertTrue(texts(rv).contains("图集：初冬时节古镇美景"));

        // The second page adds three rows, 10 + 3 = 13.
        scrollToEnd(rv);
        waitFor(() -> data(rv) == 13);
        scrollToEnd(rv);
        assertTrue(texts(rv).contains("新建停车场缓解医院周边停车难"));

        // A refresh loads the first page again and replaces the longer list.
        tab.onRefresh(); // as a pull does
        waitFor(() -> data(rv) == 10);
    }

    @Test
    public void lastPageEndsLoadMoreAndEmptyCategoryShowsEmptyView() throws Exception {
        // clearCategory leaves category 2 with no articles on the server.
        server.clearCategory("2"); // the second tab, built beside the first
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = tab(main, "0").getView().findViewById(R.id.rv_fragment_tab_list);
        RecyclerView empty = tab(main, "2").getView().findViewById(R.id.rv_fragment_tab_list);
        waitFor(() -> data(rv) == 10 && empty.getAdapter() != null);

        scrollToEnd(rv);
        waitFor(() -> data(rv) == 13);
        scrollToEnd(rv); // the server has no page after this one
        // After the last page the adapter holds 14 rows, one banner and 13 items.
        waitFor(() -> rv.getAdapter().getItemCount() == 1 + 13); // banner + items, no load-more row

        // The empty tab's single row is its empty view.
        assertEquals(1, empty.getAdapter().getItemCount());
        assertTrue(texts(empty).contains(main.getString(R.string.empty_content)));
    }

    /**
     * Tabs are matched by the "argument" string in their fragment arguments; when none matches, an
     * AssertionError naming the id fails the test.
     */
    static TabFragment tab(MainActivity main, String classtype) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TabFragment && classtype.equals(f.getArguments().getString("argument"))) {
                return (TabFragment) f;
            }
        }
        throw new AssertionError("no tab " + classtype);
    }

    /**
     * Returns -1 until an adapter is set, so a wait for a size cannot pass early. Otherwise it
     * returns the size of the data list, which unlike getItemCount leaves out header and footer
     * rows.
     */
    static int data(RecyclerView rv) {
        return rv.getAdapter() == null ? -1 : ((BaseQuickAdapter<?>) rv.getAdapter()).getData().size();
    }

    /** Scrolls as a finger does to the top and down until the last row shows, then lets the 1 s load-more delay pass. */
    static void scrollToEnd(RecyclerView rv) {
        // Each loop stops after 20 steps of 400 px even if the list can still scroll. Idling after
        // each step lets the scroll listeners run.
        for (int i = 0; i < 20 && rv.canScrollVertically(-1); i++) {
            rv.scrollBy(0, -400);
            ShadowLooper.idleMainLooper();
        }
        for (int i = 0; i < 20 && rv.canScrollVertically(1); i++) {
            rv.scrollBy(0, 400);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Depth-first, in child order. isShown also checks every ancestor, so text under a hidden
     * group is left out.
     */
    static ArrayList<String> texts(View root) {
        ArrayList<String> out = new ArrayList<>();
        if (root instanceof TextView && root.isShown()) {
            out.add(((TextView) root).getText().toString());
        } else if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.addAll(texts(g.getChildAt(i)));
            }
        }
        return out;
    }
}
