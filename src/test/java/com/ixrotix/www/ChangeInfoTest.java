/*
 * Drives the profile edit flow from start to finish. It logs in an account on the test server,
 * opens ChangeInfoActivity from the avatar on the user tab, and picks a generated PNG through the
 * gallery result path. It then checks that the server and the stored LitePal login both receive
 * the new face icon and nickname. The main activity is paused and stopped while the edit screen is
 * in front, so the final restart checks that the user tab takes up the new name only when it comes
 * back.
 */
package com.ixrotix.www;

import static com.ixrotix.www.LoginTest.nameShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;

import com.ixrotix.www.activity.ChangeInfoActivity;
import com.ixrotix.www.activity.MainActivity;
import com.ixrotix.www.entity.UserLoginInfo;
import com.ixrotix.www.fragment.UserFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Change the nickname and the avatar. */
public class ChangeInfoTest extends AppTest {

    @Test
    public void newAvatarIsUploadedAndNewNicknameShownOnTheUserTab() throws Exception {
        // The static flag is reset first, so a value left by an earlier test in the same run
        // cannot change how the user tab refreshes.
        UserFragment.isFromChangeInfoActivity = 0;
        UserLoginInfo login = logIn("13600000001");
        ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainCtl.get();
        click(main, R.id.layout_activity_main_bottom3);
        click(main, R.id.iv_fragment_user_avatar);
        ChangeInfoActivity change = next(main, ChangeInfoActivity.class);
        // Pausing and stopping main is what the system does when another screen covers it, so its
        // return path runs only at the restart at the end.
        mainCtl.pause().stop();
        // Recording starts after the navigation, so only the edit screen's requests are checked
        // for https.
        List<String> urls = requested();

        click(change, R.id.iv_activity_changeinfo_avatar);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1); // 从相册选择
        ShadowActivity.IntentForResult pick = shadowOf(change).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File png = new File(change.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(change).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The upload counts as done once this openid's faceIcon on the server is no longer empty.
        waitFor(() -> !"".equals(server.users().get(login.getOpenid()).get("faceIcon")));

        String face = server.users().get(login.getOpenid()).get("faceIcon");
        // The app also writes the new icon address into its local login row, which can lag behind
        // the server, so this waits until the latest row carries the same address.
        waitFor(() -> face.equals(DataSupport.findLast(UserLoginInfo.class).getFaceIcon()));
        try (InputStream in = new URL(face).openStream()) {
            assertEquals(240, BitmapFactory.decodeStream(in).getWidth()); // 600 scaled by 0.4
        }

        ((EditText) change.findViewById(R.id.et_activity_changeinfo_edit)).setText("新昵称");
        click(change, R.id.btn_activity_changeinfo_confirm);
        // The server and the stored row are checked only after the edit screen has finished.
        waitFor(change::isFinishing);
        Map<String, String> user = server.users().get(login.getOpenid());
        assertEquals("新昵称", user.get("nickname"));
        assertEquals("新昵称", DataSupport.findLast(UserLoginInfo.class).getNickName());
        assertHttps(urls);

        // The name on the user tab is still the old one while main is stopped; only
        // restart().resume() brings the new nickname onto it.
        assertNotEquals("新昵称", nameShown(main));
        mainCtl.restart().resume();
        assertEquals("新昵称", nameShown(main));
    }
}
