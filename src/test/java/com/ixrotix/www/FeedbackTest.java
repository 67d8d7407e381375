/*
 * Tests the feedback screen reached from the user tab. openFeedback stores a login, opens the user
 * tab, taps the feedback row and builds the FeedbackActivity that was started. One test sends
 * valid text and an email, then checks the server record, the use of https, and that the positive
 * button on the success dialog finishes the screen. The other test checks the refusals for a
 * too-short text and for a contact without an at sign.
 */
package com.ixrotix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.ixrotix.www.activity.FeedbackActivity;
import com.ixrotix.www.activity.MainActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Feedback from the user tab. */
public class FeedbackTest extends AppTest {

    /**
     * The login is stored before MainActivity is built, so the user tab opens in its logged-in
     * state.
     */
    private FeedbackActivity openFeedback() {
        logIn("13900000020");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.layout_activity_main_bottom3);
        click(main, R.id.layout_fragment_user_yjfk);
        return next(main, FeedbackActivity.class);
    }

    @Test
    public void checkedFeedbackIsSentAndConfirmed() throws Exception {
        FeedbackActivity feedback = openFeedback();
        ((EditText) feedback.findViewById(R.id.et_activity_feedback_et0)).setText("希望增加更多县区的新闻报道");
        ((EditText) feedback.findViewById(R.id.et_activity_feedback_et1)).setText("reader@example.com");
        // Recording starts once the screen is open, so only the commit's request is checked.
        List<String> urls = requested();
        click(feedback, R.id.tv_activity_feedback_commit);
        waitFor(() -> server.feedbacks().size() == 1);
        assertHttps(urls);
        assertEquals("reader@example.com", server.feedbacks().get(0).get("contact"));
        // The success text is in the dialog's title, not its message; String.valueOf turns a
        // missing title into "null" so the wait keeps polling instead of failing.
        waitFor(() -> "反馈成功!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void tooShortTextOrContactWithoutAtSendsNothing() throws Exception {
        FeedbackActivity feedback = openFeedback();
        EditText content = feedback.findViewById(R.id.et_activity_feedback_et0);
        EditText contact = feedback.findViewById(R.id.et_activity_feedback_et1);
        // Three characters fall below the 10-byte minimum that the message names.
        content.setText("太短了");
        contact.setText("reader@example.com");
        click(feedback, R.id.tv_activity_feedback_commit);
        assertEquals("意见反馈内容最大字节长度为255最小为10，请正确填写!", ShadowToast.getTextOfLatestToast());
        content.setText("希望增加更多县区的新闻报道");
        // A contact with no at sign is refused as an email address.
        contact.setText("reader.example.com");
        click(feedback, R.id.tv_activity_feedback_commit);
        assertEquals("意见反馈的联系邮箱地址格式不正确!", ShadowToast.getTextOfLatestToast());
        // The sleep and idle give a request sent by mistake time to land before the count is
        // checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.feedbacks().size());
    }
}
