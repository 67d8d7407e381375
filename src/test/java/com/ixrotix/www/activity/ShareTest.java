/*
 * Drives WebActivity's JavaScript bridge the way an article page's share button would, and checks
 * what reaches each share target. One activity opens the share dialog three times: the first two
 * items must each send a WeChat request with the page address, title and a thumbnail, and the
 * third hands a Bundle to QQ.
 */
package com.ixrotix.www.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.webkit.WebView;

import com.ixrotix.www.AppTest;
import com.ixrotix.www.R;
import com.ixrotix.www.application.MyApplication;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sharing an article page to WeChat friends, Moments and QQ. */
public class ShareTest extends AppTest {

    @Test
    public void shareDialogHandsTheArticleToWeChatAndQQ() throws Exception {
        // Both targets are static or application-wide and keep state across tests, so they are
        // emptied first; the size checks below count from zero.
        WXAPIFactory.sentRequests.clear();
        MyApplication.getmTencent().lastShareParams = null;
        String page = server.base() + "/home/article?id=101";
        String image = server.base() + "/img/a/101/1.png";
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                WebActivityTest.articleIntent(page, "101")).setup().get();
        WebView view = web.findViewById(R.id.wv_activity_web_content);
        WebActivity.JavaScriptInterface bridge =
                (WebActivity.JavaScriptInterface) shadowOf(view).getJavascriptInterface("YwapiObject");

        // The dialog's item index doubles as the WeChat scene: item 0 is a chat (WXSceneSession,
        // 0) and item 1 the timeline (WXSceneTimeline, 1).
        for (int scene = 0; scene < 2; scene++) { // 微信分享, 分享到朋友圈
            bridge.shareFunction(page, "市区新建滨江公园正式开园", image);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(scene == 0 ? "微信分享" : "分享到朋友圈", dialog.getListView().getAdapter().getItem(scene));
            shadowOf(dialog).clickOnItem(scene);
            final int sent = scene + 1;
            // The request arrives later, so the test waits until the list holds scene + 1
            // requests, for example 2 after the timeline item.
            waitFor(() -> WXAPIFactory.sentRequests.size() == sent);
            SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(scene);
            assertEquals(scene, req.scene);
            assertEquals(page, req.message.mediaObject.webpageUrl);
            assertEquals("市区新建滨江公园正式开园", req.message.title);
            // The stub's setThumbImage leaves thumbData null only for a null bitmap, so a non-null
            // value shows a picture was attached.
            assertNotNull(req.message.thumbData);
        }

        bridge.shareFunction(page, "市区新建滨江公园正式开园", image);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // QQ分享
        // Read without waiting, because the stub's shareToQQ stores the Bundle as soon as it is
        // called.
        Bundle qq = MyApplication.getmTencent().lastShareParams;
        assertEquals(1, qq.getInt("req_type"));
        assertEquals("市区新建滨江公园正式开园", qq.getString("title"));
        assertEquals(page, qq.getString("targetUrl"));
        assertEquals(image, qq.getString("imageUrl"));
    }
}
