/*
 * Shares a web page through the WeChat SDK, with a thumbnail that must first be downloaded from
 * the thumbData URL. The constructor registers the app, stores the page fields and queues a Volley
 * image request. The request's success callback shrinks the image if needed into bmp, then posts a
 * message whose code is the target. The handler answers by calling wxWebpageShare with that
 * target, so the share is sent only after a successful download.
 */
package com.ixrotix.www.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.ixrotix.www.application.MyApplication;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class WXShare {

    /**
     * Each of these two values is both a sendTo target that callers pass in and a handler message
     * code: 0 means a chat session, 1 the timeline.
     */
    private static final int GET_BMP_TOSB = 0;
    private static final int GET_BMP_TOPYQ = 1;
    /**
     * Byte limit for the thumbnail, checked first against the decoded bitmap's byte count and then
     * against the JPEG byte length.
     */
    public static final int IMAGE_SIZE = 32768;
    private int sendTo;
    private IWXAPI iwxapi;
    private String webpageUrl;
    private String title;
    private String description;
    private String thumbData;
    private Bitmap bmp;


    /**
     * Built with no Looper argument, so it binds to the thread that constructs WXShare; that
     * thread needs a Looper, and the share runs on it.
     */
    Handler handler=new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case GET_BMP_TOSB:
                    wxWebpageShare(GET_BMP_TOSB);
                    break;
                case GET_BMP_TOPYQ:
                    wxWebpageShare(GET_BMP_TOPYQ);
                    break;
            }
        }
    };

    /**
     * As a field initializer this is assigned before the constructor body runs, so regToWx already
     * sees it.
     */
    private String wxid = "YOUR_WX_APP_ID";

    /**
     * Constructing the object starts the whole share and no further call is needed; description
     * may be null.
     */
    public WXShare(String webpageUrl,String title,@Nullable String description, String thumbData,int sendTo)
    {
        regToWx();
        this.webpageUrl=webpageUrl;
        this.title=title;
        this.description=description;
        this.thumbData=thumbData;
        this.sendTo=sendTo;
        downloadBmp(this.sendTo);
    }

    private void regToWx(){
        iwxapi = WXAPIFactory.createWXAPI(MyApplication.getContext(), wxid, true);
        iwxapi.registerApp(wxid);
    }

    public void wxWebpageShare(int sendTo) {
        WXWebpageObject wxWebpageObject =new WXWebpageObject();
        wxWebpageObject.webpageUrl=webpageUrl;
        WXMediaMessage wxMediaMessage =new WXMediaMessage(wxWebpageObject);
        if (sendTo==GET_BMP_TOSB){wxMediaMessage.title= title;}else {
            wxMediaMessage.title = title;
        }
        wxMediaMessage.description=description;
        wxMediaMessage.setThumbImage(bmp);
        SendMessageToWX.Req req =new SendMessageToWX.Req();
        req.transaction =String.valueOf(System.currentTimeMillis());
        req.message = wxMediaMessage;
        // Only 0 picks the chat session; any other value sends to the timeline.
        req.scene=(sendTo==GET_BMP_TOSB?SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline);
        iwxapi.sendReq(req);
    }

    private Bitmap getBitmapFromUri(Uri uri){
        Bitmap bmp=null;
        try {
            Uri myuri = Uri.fromFile(new File(uri + ""));
            bmp = MediaStore.Images.Media.getBitmap(MyApplication.getContext().getContentResolver(), myuri);
        }catch (Exception e){
            Log.e("[Android]", e.getMessage());
            Log.e("[Android]", "目录为：" +uri );
            e.printStackTrace();
        }
        return bmp;
    }
    //根据uri获得bitmap

    private void downloadBmp(final int sendTo){

        // Volley decodes the image to fit within 175 by 175 pixels in RGB_565, which uses two
        // bytes per pixel.
        ImageRequest imageRequest = new ImageRequest(
                thumbData, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {

                // A 120x120 result is 120*120*2 = 28800 bytes, under 32768, so it is kept as is; a
                // full 175x175 one is 61250 bytes and goes to JPEG compression.
                if (response.getByteCount() < IMAGE_SIZE) {
                    bmp = response;
                } else {
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int options = 100;
                        response.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                        // Tries qualities from 100 down to 20 in steps of 10 and stops at the
                        // first output within IMAGE_SIZE; if quality 20 is still too large, that
                        // output is used anyway.
                        while (baos.toByteArray().length > IMAGE_SIZE && options!=10) {
                            baos.reset();
                            response.compress(Bitmap.CompressFormat.JPEG, options, baos);
                            options -= 10;

                        }
                        // Only the JPEG bytes are needed from here, so the downloaded bitmap is
                        // released and bmp becomes a decode of those bytes.
                        response.recycle();
                        byte[] array = baos.toByteArray();
                        baos.close();
                        bmp = BitmapFactory.decodeByteArray(array, 0, array.length);
                    } catch (IOException e) {
                        // If this path fails, bmp keeps its earlier value and the share below
                        // still goes ahead.
                        e.printStackTrace();
                    }
                }

                Log.d("从server下载bmp - Success", "Success!");
                // Only targets 0 and 1 post a message; any other value logs success but never
                // shares.
                switch (sendTo)
                {
                    case GET_BMP_TOSB:
                        Message s = new Message();
                        s.what = GET_BMP_TOSB;
                        handler.sendMessage(s);
                        break;
                    case GET_BMP_TOPYQ:
                        Message p = new Message();
                        p.what = GET_BMP_TOPYQ;
                        handler.sendMessage(p);
                        break;
                }
            }
        },175 , 175 , Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed download posts no message, so no share is sent.
                Log.d("从server下载bmp - Error", error.toString());
                Toast.makeText(MyApplication.getContext(), "分享失败", Toast.LENGTH_SHORT).show();
            }
        });
        imageRequest.setTag("getBmpRequest");
        MyApplication.getQueue().add(imageRequest);
    }

}
