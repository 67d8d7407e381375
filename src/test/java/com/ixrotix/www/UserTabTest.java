/*
 * One walk through the user tab with a stored login. The saved nickname shows. The font-size
 * dialog and the Wi-Fi picture switch write to the "user_preference" shared preferences. Clearing
 * the cache shows one toast at once and another after a delay, and the about dialog opens. Logging
 * out resets the name and leaves no stored login row.
 */
package com.ixrotix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.ixrotix.www.activity.MainActivity;
import com.ixrotix.www.entity.UserLoginInfo;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The user tab. */
public class UserTabTest extends AppTest {

    @Test
    public void showsStoredLoginKeepsSettingsAndLogsOut() throws Exception {
        UserLoginInfo login = logIn("13900000011");
        login.setNickName("锦州小王");
        // The nickname is saved to the local row before MainActivity is built.
        login.save();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.layout_activity_main_bottom3);
        TextView name = main.findViewById(R.id.tv_fragment_user_name);
        assertEquals("锦州小王", name.getText().toString());
        SharedPreferences prefs = main.getSharedPreferences("user_preference", Context.MODE_PRIVATE);

        click(main, R.id.layout_fragment_user_zwzh);
        AlertDialog fontSize = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing item 2 in the font-size dialog and confirming with the positive button sets the
        // large size; idling the main looper lets the label update.
        shadowOf(fontSize).clickOnItem(2);
        fontSize.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("大", ((TextView) main.findViewById(R.id.tv_fragment_user_fontsize)).getText().toString());
        assertEquals("大", prefs.getString("font_size", ""));

        click(main, R.id.sw_fragment_user_switch);
        // The switch stores its state as the string "true", not as a boolean.
        assertEquals("true", prefs.getString("wifi_pic", ""));

        click(main, R.id.layout_fragment_user_qchc);
        assertEquals("后台清除中...", ShadowToast.getTextOfLatestToast());
        // Four seconds of main-looper time pass, so the delayed success toast has been posted.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("缓存清除成功", ShadowToast.getTextOfLatestToast());

        click(main, R.id.layout_fragment_user_gywm);
        assertEquals("关于我们", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        click(main, R.id.layout_fragment_user_logout);
        assertEquals("立即登录", name.getText().toString());
        // Logging out deletes every UserLoginInfo row, not just the current one.
        assertTrue(DataSupport.findAll(UserLoginInfo.class).isEmpty());
    }
}
