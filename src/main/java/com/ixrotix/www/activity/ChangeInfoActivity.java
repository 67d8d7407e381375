/*
 * Lets the signed-in user change their nickname and avatar on the server, and copies the results
 * into the local LitePal UserLoginInfo table. onResume reads the last stored row and fills in the
 * circular avatar and the nickname field. The confirm button sends a signed POST with the edited
 * nickname, and a good reply is written back into that row before the screen closes. Tapping the
 * avatar opens UpLoadHeadImageDialog, and OnChoose, registered with YCLTools in onCreate, shrinks
 * the picked picture, PNG-encodes it, previews it and uploads it as multipart data.
 * onActivityResult passes each activity result on to YCLTools.
 */
package com.ixrotix.www.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.ixrotix.www.R;
import com.ixrotix.www.application.MyApplication;
import com.ixrotix.www.communication.MultipartEntity;
import com.ixrotix.www.communication.MultipartRequest;
import com.ixrotix.www.communication.StringHeaderRequest;
import com.ixrotix.www.communication.StringHeaderResponseItem;
import com.ixrotix.www.entity.UserLoginInfo;
import com.ixrotix.www.fragment.UserFragment;
import com.ixrotix.www.util.DeviceUtil;
import com.ixrotix.www.util.VolleyUtil;
import com.ycl.chooseavatar.library.OnChoosePictureListener;
import com.ycl.chooseavatar.library.UpLoadHeadImageDialog;
import com.ycl.chooseavatar.library.YCLTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 修改用户头像昵称
 */
public class ChangeInfoActivity extends AppCompatActivity implements View.OnClickListener, OnChoosePictureListener {

    private static final String TAG = ChangeInfoActivity.class.getSimpleName();
    private ImageView iv_activity_changeinfo_back;
    private ImageView iv_activity_changeinfo_avatar;
    private EditText et_activity_changeinfo_edit;
    private Button btn_activity_changeinfo_confirm;
    /**
     * Copies of the last stored row's face icon, nickname and token, refreshed in onResume and
     * again before each request; token is read later by the anonymous request's getHeaders and
     * getParams and by the multipart parts.
     */
    private String avatar;
    private String nickname;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changeinfo);

        // Registers this activity as the YCLTools picture listener, whose callbacks are OnChoose
        // and OnCancel below.
        YCLTools.getInstance().setOnChoosePictureListener(this);

        initViews();
    }

    private void initViews() {
        iv_activity_changeinfo_back = (ImageView) findViewById(R.id.iv_activity_changeinfo_back);
        iv_activity_changeinfo_avatar = (ImageView) findViewById(R.id.iv_activity_changeinfo_avatar);
        et_activity_changeinfo_edit = (EditText) findViewById(R.id.et_activity_changeinfo_edit);
        btn_activity_changeinfo_confirm = (Button) findViewById(R.id.btn_activity_changeinfo_confirm);

        iv_activity_changeinfo_back.setOnClickListener(this);
        iv_activity_changeinfo_avatar.setOnClickListener(this);
        btn_activity_changeinfo_confirm.setOnClickListener(this);
    }


    /**
     * 利用Glide显示原头像
     * 显示原昵称
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume rather than once in onCreate, so the fields follow the latest
        // stored row; a stored row is expected, because its getters are called on it directly.
        UserLoginInfo userLoginInfo = DataSupport.findLast(UserLoginInfo.class);
        avatar = userLoginInfo.getFaceIcon();
        nickname = userLoginInfo.getNickName();
        token = userLoginInfo.getToken();
        // 展示头像
        Glide.with(this).
                load(avatar)
                .placeholder(R.mipmap.ic_default_avatar)
                .bitmapTransform(new CropCircleTransformation(MyApplication.getContext())) //圆形头像
                .into(iv_activity_changeinfo_avatar);
        // 显示昵称
        et_activity_changeinfo_edit.setText(nickname);
        // Puts the cursor after the last character, so a stored name of 5 characters gives
        // selection 5; nickname must not be null here.
        et_activity_changeinfo_edit.setSelection(nickname.length());
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_activity_changeinfo_back:
                finish();
                break;
            case R.id.iv_activity_changeinfo_avatar: //显示 upload dialog
                UpLoadHeadImageDialog upLoadHeadImageDialog = new UpLoadHeadImageDialog(this);
                upLoadHeadImageDialog.show();
                break;
            case R.id.btn_activity_changeinfo_confirm:
                changeUserNicknameRequest();
                break;
        }
    }

    /**
     * Sends the edited nickname as a POST to SaveNickName and reads NickName and FaceIcon from the
     * JSON reply. The field text is read when Volley builds the headers and params, not when this
     * method runs.
     */
    private void changeUserNicknameRequest() {
        Log.d(TAG, "changeUserNicknameRequest() executed");
        // The token is refreshed from storage so that getHeaders and getParams use the current
        // one.
        UserLoginInfo userLoginInfo = DataSupport.findLast(UserLoginInfo.class);
        avatar = userLoginInfo.getFaceIcon();
        nickname = userLoginInfo.getNickName();
        token = userLoginInfo.getToken();
        Log.d(TAG, "avatar,nickname:" + avatar + " " + nickname);
        String url = "https://www.app-host.example//app/UserAuthorProvider/SaveNickName";
        StringHeaderRequest nicknameRequest = new StringHeaderRequest(Request.Method.POST, url,
                new Response.Listener<StringHeaderResponseItem>() {
                    @Override
                    public void onResponse(StringHeaderResponseItem stringHeaderResponseItem) {
                        final Map<String, String> header = stringHeaderResponseItem.GetHeaders();
                        String body = stringHeaderResponseItem.GetBody();
                        Log.d(TAG, "修改头像信息: header "+header);
                        Log.d(TAG, "修改头像信息: body "+body);
                        // A failure reported in an errmsg response header is shown as a long
                        // toast, and nothing is stored; only when it is absent is the body parsed.
                        if (header.containsKey("errmsg")){
                            Toast.makeText(ChangeInfoActivity.this, header.get("errmsg"), Toast.LENGTH_LONG).show();
                        }else{
                            // 修改用户信息
                            try {
                                // optString yields an empty string for a missing key, so a reply
                                // without NickName or FaceIcon still saves, storing empty values.
                                JSONObject json = new JSONObject(body);
                                String newname = json.optString("NickName");
                                String newavatar = json.optString("FaceIcon");

                                //保存到用户登录表单
                                UserLoginInfo u = DataSupport.findLast(UserLoginInfo.class);
                                // Updates only the last row, the same one onResume reads.
                                u.setNickName(newname);
                                u.setFaceIcon(newavatar);
                                u.save();

                                // Static flag on UserFragment, set to 1 before finish so that it
                                // is already in place when the user screen comes back.
                                UserFragment.isFromChangeInfoActivity = 1; //表示从有修改的地方跳转至用户界面
                                finish();
                            } catch (Exception e) {
                                // Any exception while parsing the body or saving the row ends
                                // here: a failure toast is shown and the screen stays open.
                                e.printStackTrace();
                                Toast.makeText(ChangeInfoActivity.this, "修改失败", Toast.LENGTH_LONG).show();
                            }

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Volley errors are only logged; the user sees no message and the screen
                        // stays open.
                        Log.d(TAG, "修改用户昵称失败: " + volleyError);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // TreeMap keeps its keys sorted, so the map handed to VolleyUtil.signHeader
                // iterates as deviceid, nickname, timespan, token; the map it returns becomes the
                // request headers.
                Map<String, String> map = new TreeMap<>();
                map.put("token", token);
                map.put("nickname", et_activity_changeinfo_edit.getText().toString());
                map.put("deviceid", DeviceUtil.getMac());
                map.put("timespan", DeviceUtil.getTime());
                return VolleyUtil.signHeader(map);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The same four values as the headers, sent again as unsigned form parameters.
                Map<String, String> map = new TreeMap<>();
                map.put("token", token);
                map.put("nickname", et_activity_changeinfo_edit.getText().toString());
                map.put("deviceid", DeviceUtil.getMac());
                map.put("timespan", DeviceUtil.getTime());
                return map;
            }
        };
        nicknameRequest.setTag("nicknameRequest");
        MyApplication.getQueue().add(nicknameRequest);
    }

    /**
     * 选择照片的回调结果
     *
     * @param filePath
     */
    @Override
    public void OnChoose(String filePath) {
        // Receives the path of the picked picture; if no file exists there, nothing happens and
        // the old avatar stays.
        Log.d(TAG, "onChoose executed" + filePath);
        final File file = new File(filePath); //filepath是传进来的文件的绝对路径
        if (file.exists()) {              // 若文件存在
            // Decodes at full size before shrinking; the file must be a decodable image, because
            // the bitmap is used directly.
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);

            Log.d("bitmapZ width", String.valueOf(bitmap.getWidth()));
            Log.d("bitmapZ height", String.valueOf(bitmap.getHeight()));

            // 接下来传输之前的一步是对图片进行resize，由于图片可来自手机拍摄照片，所以有可能内存很大，为了省去传输过程中占用流量，必须先进行压缩操作
            Bitmap nb = reSize(bitmap);

            // 得到要传入的二进制bytes
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect; these same bytes feed
            // the preview and the uploaded image part.
            nb.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] bytes = baos.toByteArray();

            // 改变圆形头像
            Glide.with(MyApplication.getContext())
                    .load(bytes) //加载二进制文件
                    .bitmapTransform(new CropCircleTransformation(this)) //圆形头像
                    .into(iv_activity_changeinfo_avatar);

            // The token is refreshed from storage for the multipart parts and the signed header.
            UserLoginInfo userLoginInfo = DataSupport.findLast(UserLoginInfo.class);
            avatar = userLoginInfo.getFaceIcon();
            nickname = userLoginInfo.getNickName();
            token = userLoginInfo.getToken();
            Log.d(TAG, "avatar, nickname: "+ avatar + " " + nickname );

            String url = "https://www.app-host.example//app/UserAuthorProvider/UpdateUserImage";
            // Multipart upload to UpdateUserImage; only a success listener is passed, and its
            // reply is JSON that carries FaceIcon.
            MultipartRequest request = new MultipartRequest(url, new Response.Listener<StringHeaderResponseItem>() {
                @Override
                public void onResponse(StringHeaderResponseItem stringHeaderResponseItem) {
                    Log.d("onResopnse executed", "onResponse executed");
                    final Map<String, String> headers = stringHeaderResponseItem.GetHeaders();
                    String body = stringHeaderResponseItem.GetBody();
                    Log.d("volley_body_result?", body);
                    Log.d("voley_header_result?", headers.toString());
                    try {
                        JSONObject json = new JSONObject(body);
                        // getString throws if FaceIcon is absent, which lands in the catch and
                        // leaves storage unchanged.
                        String faceIcon = json.getString("FaceIcon");
                        // 更新LitePal数据库
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("FaceIcon", faceIcon);
                        // updateAll with no condition writes the new FaceIcon into every
                        // UserLoginInfo row, not only the last one; the nickname and the
                        // UserFragment flag are left alone.
                        DataSupport.updateAll(UserLoginInfo.class, contentValues);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("修改头像信息 Error", headers.toString());
                    }
                }
            });
            // Parts sent: token, deviceid and timespan as strings, and the PNG bytes under Img
            // with the file name FaceIcon.png and the type image/png.
            MultipartEntity multipartEntity = request.getMultiPartEntity();
            multipartEntity.addStringPart("token", token);
            multipartEntity.addStringPart("deviceid", DeviceUtil.getMac());
            multipartEntity.addStringPart("timespan", DeviceUtil.getTime());
            multipartEntity.addBinaryPart("Img", bytes, "image/png", "FaceIcon.png");
            request.setTag("MultipartRequest");
            // 计算sign
            final Map<String, String> headermap = new TreeMap<>();
            // The signature covers token, deviceid and timespan in TreeMap's sorted key order, but
            // not the image bytes; the result goes out as the magpiesign header.
            headermap.put("token", token);
            headermap.put("deviceid", DeviceUtil.getMac());
            headermap.put("timespan", DeviceUtil.getTime());
            request.addHeader("magpiesign", VolleyUtil.sign(headermap));
            MyApplication.getQueue().add(request);
            request.setTag("FaceIcon");
        }
    }

    @Override
    public void OnCancel() {
        Log.d(TAG, "choose pic onCancel() executed");
    }

    /* compress the bitmap
    * return bitmap
    * **/
    private static Bitmap reSize(Bitmap bitmap) {
        // Picks one uniform scale from fixed bands on the larger side, checked from the biggest
        // down so that the first match wins: 3000x2000 scales by 0.1 to 300x200, 1200x800 by 0.2
        // to 240x160, 600x400 by 0.4 to 240x160, and anything under 500 on both sides keeps its
        // size.
        Matrix matrix = new Matrix();

        int bmp_Width = bitmap.getWidth();
        int bmp_Height = bitmap.getHeight();

        if (bmp_Width >= 2000 || bmp_Height >= 2000) {
            matrix.postScale(0.1f, 0.1f); // scale width and height to .1
        } else if (bmp_Width >= 1500 || bmp_Height >= 1500) {
            matrix.postScale(0.14f, 0.14f);
        } else if (bmp_Width >= 1000 || bmp_Height >= 1000) {
            matrix.postScale(0.2f, 0.2f);
        } else if (bmp_Width >= 500 || bmp_Height >= 500) {
            matrix.postScale(0.4f, 0.4f);
        } else matrix.postScale(1f, 1f);

        // Passing true asks for filtering while the matrix scales the whole source bitmap.
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        Log.d("width", String.valueOf(resizedBitmap.getWidth()));
        return resizedBitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands every activity result, with its request and result codes, to YCLTools.upLoadImage.
        YCLTools.getInstance().upLoadImage(requestCode, resultCode, data);
    }

}
