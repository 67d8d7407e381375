// Stand-in for the choose-avatar library's YCLTools: turns a camera or album result into a cache file path.
package com.ycl.chooseavatar.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class YCLTools {

    public static final int REQUEST_CAMERA = 6001;
    public static final int REQUEST_ALBUM = 6002;

    private static YCLTools instance;

    private OnChoosePictureListener listener;
    private Activity activity;

    private YCLTools() {
    }

    public static synchronized YCLTools getInstance() {
        if (instance == null) {
            instance = new YCLTools();
        }
        return instance;
    }

    public void setOnChoosePictureListener(OnChoosePictureListener listener) {
        this.listener = listener;
    }

    void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void upLoadImage(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_ALBUM) {
            return;
        }
        String path = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                if (requestCode == REQUEST_ALBUM) {
                    path = copyAlbumPicture(data.getData());
                } else {
                    path = saveCameraPicture(data);
                }
            } catch (Exception e) {
                path = null;
            }
        }
        if (path == null) {
            listener.OnCancel();
        } else {
            listener.OnChoose(path);
        }
    }

    private String copyAlbumPicture(Uri uri) throws Exception {
        InputStream in = activity.getContentResolver().openInputStream(uri);
        File file = new File(activity.getCacheDir(), "avatar_" + System.currentTimeMillis() + ".img");
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return file.getAbsolutePath();
    }

    private String saveCameraPicture(Intent data) throws Exception {
        Object extra = data.getExtras().get("data");
        File file = new File(activity.getCacheDir(), "avatar_" + System.currentTimeMillis() + ".png");
        OutputStream out = new FileOutputStream(file);
        try {
            ((Bitmap) extra).compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }
}
