/*
 * Opens the services tab and clicks each of the eight tiles, checking that every click starts
 * WebActivity by class name. The url extras are collected in a set, and a size of eight shows that
 * no two tiles share an address.
 */
package com.ixrotix.www;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.ixrotix.www.activity.MainActivity;
import com.ixrotix.www.activity.WebActivity;
import com.ixrotix.www.fragment.ServiceFragment;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Each service tile opens WebActivity on its own address. */
public class ServicesTest extends AppTest {

    @Test
    public void eachTileOpensItsPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.layout_activity_main_bottom2);
        // LaunchTest.fragment finds the ServiceFragment attached to the main screen.
        View services = LaunchTest.fragment(main, ServiceFragment.class).getView();
        int[] tiles = {R.id.iv_fragment_service_traffic, R.id.iv_fragment_service_weather,
                R.id.iv_fragment_service_flight, R.id.iv_fragment_service_train, R.id.iv_fragment_service_road,
                R.id.iv_fragment_service_packages, R.id.iv_fragment_service_fund, R.id.iv_fragment_service_toilet};
        Set<String> urls = new HashSet<>();
        for (int tile : tiles) {
            services.findViewById(tile).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass reads the intent
            // its own click started.
            Intent web = shadowOf(main).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            urls.add(web.getStringExtra("url"));
        }
        assertEquals(8, urls.size());
    }
}
