/*
 * Walks registration from the login screen. The register screen is started for a result with
 * request code 2, and a verification code is requested only once within the 30-second window. The
 * code the test server issued is entered with a password. When the screen finishes, the user
 * exists on the server, the login is stored locally, and the result is OK. Fed back to the login
 * screen, that result makes it finish with result code 1.
 */
package com.ixrotix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.ixrotix.www.activity.LoginActivity;
import com.ixrotix.www.activity.RegisterActivity;
import com.ixrotix.www.entity.UserLoginInfo;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Register a new mobile with the code the server sends. */
public class RegisterTest extends AppTest {

    @Test
    public void newMobileIsRegisteredLoggedInAndLoginReturnsOne() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_activity_login_register);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        // Robolectric records started activities without launching them, so the register screen is
        // built from the recorded intent.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started.intent).setup().get();

        String mobile = "13900000001";
        AtomicInteger answers = answersHandled();
        List<String> urls = requested();
        ((EditText) register.findViewById(R.id.et_activity_register_account)).setText(mobile);
        // The code button reacts to ACTION_UP events sent directly. The second event comes 50 ms
        // after the first, well inside the 30-second window.
        long now = SystemClock.uptimeMillis();
        register.findViewById(R.id.tv_activity_register_vcode)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> answers.get() == 1);
        register.findViewById(R.id.tv_activity_register_vcode)
                .dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(1, urls.size()); // no second code within the 30 s
        ((EditText) register.findViewById(R.id.et_activity_register_vcode)).setText(server.codeFor(mobile));
        ((EditText) register.findViewById(R.id.et_activity_register_password)).setText("secret1");
        click(register, R.id.btn_activity_register_register);
        // The screen finishes once registration and login have completed.
        waitFor(register::isFinishing);

        String openid = server.openidOf(mobile);
        assertNotNull(openid);
        assertEquals("secret1", server.users().get(openid).get("password"));
        // findLast returns the most recently stored login row.
        UserLoginInfo stored = DataSupport.findLast(UserLoginInfo.class);
        assertEquals(server.users().get(openid).get("token"), stored.getToken());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // Two requests in all: the code request and the registration.
        assertEquals(2, urls.size());
        assertHttps(urls);

        // receiveResult delivers the register screen's result to the login screen's
        // onActivityResult.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        assertTrue(login.isFinishing());
        assertEquals(1, shadowOf(login).getResultCode());
    }
}
