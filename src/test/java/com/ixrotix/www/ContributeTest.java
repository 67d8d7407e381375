/*
 * Exercises the contribution form on bottom tab 1 of MainActivity. The first test checks four
 * things: a logged-out user sees a cover over a disabled form, reopening the tab after login
 * enables it, a filled form reaches the server over https and clears the title, and an answer
 * without a result shows the failure dialog. The second test submits with one field wrong at a
 * time. It checks that each refusal names that field and that nothing reaches the server.
 */
package com.ixrotix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import com.ixrotix.www.activity.MainActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Contribute from bottom tab 1. */
public class ContributeTest extends AppTest {

    @Test
    public void loggedOutSeesCoverThenACheckedContributionIsSent() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.layout_activity_main_bottom1);
        EditText title = main.findViewById(R.id.et_fragment_mycon_title);
        assertTrue(shown(main.findViewById(R.id.tv_fragment_mycon_cover)));
        assertFalse(shown(main.findViewById(R.id.tv_fragment_mycon_send)));
        assertFalse(title.isEnabled());

        // Logging in does not change the tab already shown, so the test leaves it for tab 0 and
        // reopens it to get the logged-in form.
        logIn("13900000009");
        click(main, R.id.layout_activity_main_bottom0);
        click(main, R.id.layout_activity_main_bottom1);
        assertFalse(shown(main.findViewById(R.id.tv_fragment_mycon_cover)));
        assertTrue(title.isEnabled());

        title.setText("路灯不亮");
        ((EditText) main.findViewById(R.id.et_fragment_mycon_name)).setText("张三");
        ((EditText) main.findViewById(R.id.et_fragment_mycon_content)).setText("人民街的路灯坏了一周");
        ((EditText) main.findViewById(R.id.et_fragment_mycon_phone)).setText("13900000009");
        List<String> urls = requested();
        click(main, R.id.tv_fragment_mycon_send);
        waitFor(() -> server.contributions().size() == 1);
        assertEquals("路灯不亮", server.contributions().get(0).get("title"));
        // The title clears after the success answer, and only then is the latest dialog the
        // success one.
        waitFor(() -> "".equals(title.getText().toString()));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提交成功!", shadowOf(done).getMessage().toString());
        assertHttps(urls);

        // answerAll repoints the app through the server setting, so the next send goes to the bare
        // server and the per-test server records nothing more.
        HttpServer bare = answerAll("{}"); // neither the result nor a message
        title.setText("路灯又坏了");
        ((EditText) main.findViewById(R.id.et_fragment_mycon_phone)).setText("13900000009");
        click(main, R.id.tv_fragment_mycon_send);
        // The wait passes over both the earlier success dialog and the progress dialog shown while
        // the request is pending, so it stops at the result dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != done
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // The bare server is stopped here because stopServer in AppTest stops only the per-test
        // one.
        bare.stop(0);
        assertEquals("提交失败!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void eachBadFieldShowsItsMessageAndSendsNothing() throws Exception {
        logIn("13900000010");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.layout_activity_main_bottom1);
        EditText title = main.findViewById(R.id.et_fragment_mycon_title);
        EditText name = main.findViewById(R.id.et_fragment_mycon_name);
        EditText contact = main.findViewById(R.id.et_fragment_mycon_phone);

        // With every field empty, the title is the first field refused.
        click(main, R.id.tv_fragment_mycon_send);
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
        title.setText("标题");
        // Seven characters are fewer than 10 yet refused, so the length is measured in bytes, here
        // at least two per character.
        name.setText("一二三四五六七");
        click(main, R.id.tv_fragment_mycon_send);
        assertEquals("姓名长度不能超过10个字节!", ShadowToast.getTextOfLatestToast());
        name.setText("张三");
        // Five digits are neither a mobile number nor an email address.
        contact.setText("12345");
        click(main, R.id.tv_fragment_mycon_send);
        assertEquals("请输入正确的手机号码或邮箱地址!", ShadowToast.getTextOfLatestToast());
        // The sleep and idle give any request sent by mistake time to reach the server before the
        // count is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.contributions().size());
    }
}
