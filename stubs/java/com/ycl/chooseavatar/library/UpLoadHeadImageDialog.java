// Stand-in for the choose-avatar library's dialog: offers camera, album or cancel and starts the chosen request.
package com.ycl.chooseavatar.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;

public class UpLoadHeadImageDialog {

    private final Context context;

    public UpLoadHeadImageDialog(Context context) {
        this.context = context;
    }

    public void show() {
        String[] items = {"拍照", "从相册选择", "取消"};
        new AlertDialog.Builder(context)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Activity activity = (Activity) context;
                        if (which == 0) {
                            YCLTools.getInstance().setActivity(activity);
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            activity.startActivityForResult(intent, YCLTools.REQUEST_CAMERA);
                        } else if (which == 1) {
                            YCLTools.getInstance().setActivity(activity);
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            activity.startActivityForResult(intent, YCLTools.REQUEST_ALBUM);
                        }
                    }
                })
                .show();
    }
}
