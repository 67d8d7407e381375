/*
 * Starts the app from its launcher intent. It checks that BeginActivity waits before starting
 * MainActivity, which asks for permissions with request code 100 and shows the news fragment once
 * they are granted. The second test visits the four bottom tabs out of order. For each visit it
 * checks that only the chosen tab has its selected icon, the theme text colour and a visible
 * fragment. It then checks that the first back press only warns and the second finishes.
 */
package com.ixrotix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrotix.www.activity.BeginActivity;
import com.ixrotix.www.activity.MainActivity;
import com.ixrotix.www.fragment.ContributeFragment;
import com.ixrotix.www.fragment.NewsFragment;
import com.ixrotix.www.fragment.ServiceFragment;
import com.ixrotix.www.fragment.UserFragment;

import android.support.v4.app.Fragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Launch, bottom tabs and the double back. */
public class LaunchTest extends AppTest {

    @Test
    public void launcherShowsSplashThenMainWithPermissionsAnswered() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixrotix.www");
        BeginActivity begin = Robolectric.buildActivity(BeginActivity.class, launch).setup().get();
        // The launcher intent resolves to BeginActivity.
        assertEquals(BeginActivity.class.getName(), launch.getComponent().getClassName());
        // After 2 seconds nothing has started yet; one more second, 3 in all, and MainActivity has
        // been started, so the splash delay lies between 2 and 3 seconds.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(null, shadowOf(begin).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        MainActivity main = next(begin, MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        // A new int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so every
        // requested permission is answered as granted.
        int[] granted = new int[request.requestedPermissions.length];
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertTrue(fragment(main, NewsFragment.class).isVisible());
    }

    @Test
    public void bottomTabsShowTheirFragmentAndBackTwiceExits() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] tabs = {R.id.layout_activity_main_bottom0, R.id.layout_activity_main_bottom1,
                R.id.layout_activity_main_bottom2, R.id.layout_activity_main_bottom3};
        int[] icons = {R.id.iv_activity_main_bottom0, R.id.iv_activity_main_bottom1,
                R.id.iv_activity_main_bottom2, R.id.iv_activity_main_bottom3};
        int[] texts = {R.id.tv_activity_main_bottom0, R.id.tv_activity_main_bottom1,
                R.id.tv_activity_main_bottom2, R.id.tv_activity_main_bottom3};
        int[] selected = {R.mipmap.news1, R.mipmap.wytg1, R.mipmap.fw1, R.mipmap.wo1};
        Class<?>[] fragments = {NewsFragment.class, ContributeFragment.class, ServiceFragment.class, UserFragment.class};
        int theme = main.getResources().getColor(R.color.jzfbTheme);
        // In the order 3, 1, 2, 0, each tab is entered from a different one, and the starting tab
        // 0 is checked last, after it has been left.
        for (int tab : new int[]{3, 1, 2, 0}) {
            click(main, tabs[tab]);
            for (int i = 0; i < 4; i++) {
                ImageView icon = main.findViewById(icons[i]);
                TextView text = main.findViewById(texts[i]);
                Fragment f = fragment(main, fragments[i]);
                // Compares the resource the icon was created from with that tab's selected mipmap;
                // only the clicked tab may match.
                assertEquals(i == tab, shadowOf(icon.getDrawable()).getCreatedFromResId() == selected[i]);
                assertEquals(i == tab, text.getCurrentTextColor() == theme);
                // A tab not yet opened may have no fragment; null counts as not visible.
                assertEquals(i == tab, f != null && f.isVisible());
            }
        }

        // onKeyDown is called directly, and no time passes between the two presses.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    /**
     * Returns the first support fragment of the given type that MainActivity has added, or null
     * when none has been added yet.
     */
    static Fragment fragment(MainActivity main, Class<?> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }
}
