/*
 * Splash screen: it shows the activity_begin layout, makes the window translucent through
 * TranslucentUtil, paints begin_img as the root background, and posts a MainActivity launch to the
 * handler to run 3000 ms later.
 */
package com.ixrotix.www.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixrotix.www.R;
import com.ixrotix.www.util.TranslucentUtil;

/**
 * 启动页
 */
public class BeginActivity extends AppCompatActivity {

    private static final String TAG = BeginActivity.class.getSimpleName();
    private ImageView iv_activity_begin_bg;
    private ViewGroup vg_activity_begin_rootview;
    /**
     * Created with the activity on the main thread, so the delayed launch runs on the main looper,
     * and onDestroy can drop it.
     */
    private Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_begin);
        TranslucentUtil.setTranslucent(this);
        initViews();
    }

    private void initViews() {
        vg_activity_begin_rootview = (ViewGroup) findViewById(R.id.vg_activity_begin_rootview);
        vg_activity_begin_rootview.setBackground((getResources().getDrawable(R.drawable.begin_img)));

        //利用Handler延迟3秒后执行
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BeginActivity.this, MainActivity.class);
                startActivity(intent);
            }
        },3000);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop takes the splash off the back stack once MainActivity covers it, and
        // also when the user leaves before the delay is over.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending launch, so leaving early opens no MainActivity.
        handler.removeCallbacksAndMessages(null);
    }
}
