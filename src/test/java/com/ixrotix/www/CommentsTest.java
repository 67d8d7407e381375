/*
 * Opens CommentsActivity with a page address, an article id and a token, and checks that its web
 * view loads that address. It then sends comments through the input box and checks them on the
 * server and in the page HTML. A second account's comment on another article is posted straight
 * over HTTP, to check that the page lists only article 103's comments and escapes markup in the
 * comment text.
 */
package com.ixrotix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.ixrotix.www.activity.CommentsActivity;
import com.ixrotix.www.entity.UserLoginInfo;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The comments page and sending a comment. */
public class CommentsTest extends AppTest {

    @Test
    public void loggedInUserSendsACommentWhoseSignedAnswerIsChecked() throws Exception {
        UserLoginInfo login = logIn("13900000007");
        // The same address goes into the intent and must come back unchanged as the web view's
        // last loaded URL.
        String uri = server.base() + "/home/articlecomments?detils=103&iscomment=1";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("uri", uri).putExtra("articleid", "103").putExtra("token", login.getToken());
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        WebView page = comments.findViewById(R.id.wv_activity_comment_page);
        assertEquals(uri, shadowOf(page).getLastLoadedUrl());

        EditText input = comments.findViewById(R.id.et_activity_comment_input);
        input.setText("公园环境真不错");
        // Recording starts just before the send, so only the comment request is checked for https.
        List<String> urls = requested();
        click(comments, R.id.tv_activity_comment_send);
        waitFor(() -> "发表成功,请等待审核".equals(ShadowToast.getTextOfLatestToast()));
        // A successful send clears the input box.
        assertEquals("", input.getText().toString());
        assertEquals("公园环境真不错", server.comments().get(0).get("content"));
        assertEquals("103", server.comments().get(0).get("articleid"));
        assertHttps(urls);

        String other = logIn("13900000008").getToken();
        // This comment goes straight to the server, bypassing the app, and it belongs to article
        // 104, so its text must not appear on article 103's page.
        fetch(server.base() + "/app/ArticleProvider/SendOneComments?articleid=104&content=%E5%A4%A9%E5%86%B7&token=" + other);
        input.setText("<期待>通车");
        click(comments, R.id.tv_activity_comment_send);
        // Three comments: the first one sent by the app, the one posted directly, and this one.
        waitFor(() -> server.comments().size() == 3);
        String html = fetch(shadowOf(page).getLastLoadedUrl());
        // The angle brackets come back as entities, so the page shows them as text and not as a
        // tag.
        assertTrue(html.contains("<p>公园环境真不错</p>") && html.contains("<p>&lt;期待&gt;通车</p>"));
        assertFalse(html.contains("天冷"));
    }
}
