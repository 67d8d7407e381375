/*
 * Hosts the app's four bottom tabs, swapping one content fragment in a shared container, and adds
 * a two-press back exit and a runtime permission request. onCreate builds the views, places a news
 * fragment with replace, and on API 23 and above asks for storage, phone and network permissions.
 * Each tab click recolors all four icons and labels, hides every other fragment that exists, and
 * either shows its own fragment or creates and adds it, so each fragment is built once and kept
 * with its state. The back key goes through exitBy2Click, which uses a static flag and a Timer to
 * choose between showing a warning and finishing.
 */
package com.ixrotix.www.activity;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixrotix.www.R;
import com.ixrotix.www.application.MyApplication;
import com.ixrotix.www.fragment.ContributeFragment;
import com.ixrotix.www.fragment.NewsFragment;
import com.ixrotix.www.fragment.ServiceFragment;
import com.ixrotix.www.fragment.UserFragment;

import java.util.Timer;
import java.util.TimerTask;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView iv_activity_main_bottom0;
    private ImageView iv_activity_main_bottom1;
    private ImageView iv_activity_main_bottom2;
    private ImageView iv_activity_main_bottom3;
    private LinearLayout layout_activity_main_bottom0;
    private LinearLayout layout_activity_main_bottom1;
    private LinearLayout layout_activity_main_bottom2;
    private LinearLayout layout_activity_main_bottom3;
    private TextView tv_activity_main_bottom0;
    private TextView tv_activity_main_bottom1;
    private TextView tv_activity_main_bottom2;
    private TextView tv_activity_main_bottom3;
    /**
     * Each of these is null until its tab is first opened, except newsFragment, which onCreate
     * sets; onClick relies on null to mean that the fragment has not been added yet.
     */
    private Fragment newsFragment;
    private Fragment contributeFragment;
    private Fragment userFragment;
    private Fragment serviceFragment;

    /**
     * Static and volatile because the Timer thread clears it while the UI thread reads it; because
     * it is static, it is also shared by every instance of this activity in the process.
     */
    private static volatile Boolean isExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //初始化views
        initViews();
        //设置默认的Fragment
        setDefaultFragment();
        // Runtime permission prompts exist only from Android 6.0 (API 23); on older versions the
        // manifest permissions are granted at install.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            initPermissions();
    }

    /**
     * 初始化Tabs ,本地没有保存的Tab头时写入默认值
     */
    private void initTabs(){
        // Defaults are written only when the Tabs file holds no keys at all, so any stored set,
        // even a partial one, is left untouched; commit writes synchronously, so the values are
        // readable as soon as this returns.
        SharedPreferences sp_Tabs=getSharedPreferences("Tabs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp_Tabs.edit();
        if (sp_Tabs.getAll().size()==0){
            editor.putString("tuijian","推荐");
            editor.putString("jinzhou","锦州");
            editor.putString("zhengqing","政情");
            editor.putString("minsheng","民生");
            editor.putString("wenhua","文化");
            editor.putString("zhuanti","专题");
            editor.putString("fuwu","服务");
            editor.commit();
        }
    }

    /**完成默认Fragment的设置,此处为newsFragment*/
    private void setDefaultFragment(){
        FragmentManager fragmentManager=getSupportFragmentManager();
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        newsFragment= NewsFragment.newInstance(null);
        // replace clears whatever the container held; later tab switches use hide and show on top
        // of this fragment.
        fragmentTransaction.replace(R.id.layout_activity_main_fragment_container,newsFragment);
        fragmentTransaction.commit();
    }

    private void initViews(){
        //四个选项框
        layout_activity_main_bottom0=(LinearLayout)findViewById(R.id.layout_activity_main_bottom0);
        layout_activity_main_bottom1=(LinearLayout)findViewById(R.id.layout_activity_main_bottom1);
        layout_activity_main_bottom2=(LinearLayout)findViewById(R.id.layout_activity_main_bottom2);
        layout_activity_main_bottom3=(LinearLayout)findViewById(R.id.layout_activity_main_bottom3);
        //四个选项的图片
        iv_activity_main_bottom0=(ImageView)findViewById(R.id.iv_activity_main_bottom0);
        iv_activity_main_bottom1=(ImageView)findViewById(R.id.iv_activity_main_bottom1);
        iv_activity_main_bottom2=(ImageView)findViewById(R.id.iv_activity_main_bottom2);
        iv_activity_main_bottom3=(ImageView)findViewById(R.id.iv_activity_main_bottom3);
        //四个选项的小标题
        tv_activity_main_bottom0=(TextView)findViewById(R.id.tv_activity_main_bottom0);
        tv_activity_main_bottom1=(TextView)findViewById(R.id.tv_activity_main_bottom1);
        tv_activity_main_bottom2=(TextView)findViewById(R.id.tv_activity_main_bottom2);
        tv_activity_main_bottom3=(TextView)findViewById(R.id.tv_activity_main_bottom3);
        //设置监听
        layout_activity_main_bottom0.setOnClickListener(this);
        layout_activity_main_bottom1.setOnClickListener(this);
        layout_activity_main_bottom2.setOnClickListener(this);
        layout_activity_main_bottom3.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        FragmentManager fragmentManager=getSupportFragmentManager();
        // One transaction per click collects all the hide, show and add steps and is committed
        // once at the end, so the switch appears as a single change.
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        switch (v.getId()){
            case R.id.layout_activity_main_bottom0:
                // Each case sets all four icons and label colors, not only the chosen one, because
                // the previously selected tab is not tracked; going from tab 3 to tab 0, for
                // example, resets wo1 back to wo.
                iv_activity_main_bottom0.setImageResource(R.mipmap.news1);
                iv_activity_main_bottom1.setImageResource(R.mipmap.wytg);
                iv_activity_main_bottom2.setImageResource(R.mipmap.fw);
                iv_activity_main_bottom3.setImageResource(R.mipmap.wo);
                tv_activity_main_bottom0.setTextColor(getResources().getColor(R.color.jzfbTheme));
                tv_activity_main_bottom1.setTextColor(getResources().getColor(R.color.grey_600));
                tv_activity_main_bottom2.setTextColor(getResources().getColor(R.color.grey_600));
                tv_activity_main_bottom3.setTextColor(getResources().getColor(R.color.grey_600));
                // Fragments are hidden rather than removed, so their views and scroll state
                // survive a tab switch.
                if (contributeFragment!=null){
                    fragmentTransaction.hide(contributeFragment);
                }
                if (serviceFragment!=null){
                    fragmentTransaction.hide(serviceFragment);
                }
                if (userFragment!=null){
                    fragmentTransaction.hide(userFragment);
                }
                if (newsFragment!=null){
                    fragmentTransaction.show(newsFragment);
                }else {
                    //设置默认的fragment
                    newsFragment=new NewsFragment();
                    fragmentTransaction.add(R.id.layout_activity_main_fragment_container,newsFragment);
                }
                break;
            case R.id.layout_activity_main_bottom1:
                iv_activity_main_bottom0.setImageResource(R.mipmap.news);
                iv_activity_main_bottom1.setImageResource(R.mipmap.wytg1);
                iv_activity_main_bottom2.setImageResource(R.mipmap.fw);
                iv_activity_main_bottom3.setImageResource(R.mipmap.wo);
                tv_activity_main_bottom1.setTextColor(getResources().getColor(R.color.jzfbTheme));
                tv_activity_main_bottom0.setTextColor(getResources().getColor(R.color.grey_600));
                tv_activity_main_bottom2.setTextColor(getResources().getColor(R.color.grey_600));
                tv_activity_main_bottom3.setTextColor(getResources().getColor(R.color.grey_600));
                if (newsFragment!=null){
                    fragmentTransaction.hide(newsFragment);
                }
                if (serviceFragment!=null){
                    fragmentTransaction.hide(serviceFragment);
                }
                if (userFragment!=null){
                    fragmentTransaction.hide(userFragment);
                }
                if (contributeFragment!=null){
                    fragmentTransaction.show(contributeFragment);
                }else {
                    //设置默认的fragment
                    contributeFragment=ContributeFragment.newInstance(null);
                    fragmentTransaction.add(R.id.layout_activity_main_fragment_container,contributeFragment);
                }
                break;
            case R.id.layout_activity_main_bottom2:
                iv_activity_main_bottom0.setImageResource(R.mipmap.news);
                iv_activity_main_bottom1.setImageResource(R.mipmap.wytg);
                iv_activity_main_bottom2.setImageResource(R.mipmap.fw1);
                iv_activity_main_bottom3.setImageResource(R.mipmap.wo);
                tv_activity_main_bottom2.setTextColor(getResources().getColor(R.color.jzfbTheme));
                tv_activity_main_bottom1.setTextColor(getResources().getColor(R.color.grey_600));
                tv_activity_main_bottom0.setTextColor(getResources().getColor(R.color.grey_600));
                tv_activity_main_bottom3.setTextColor(getResources().getColor(R.color.grey_600));
                if (contributeFragment!=null){
                    fragmentTransaction.hide(contributeFragment);
                }
                if (newsFragment!=null){
                    fragmentTransaction.hide(newsFragment);
                }
                if (userFragment!=null){
                    fragmentTransaction.hide(userFragment);
                }
                if (serviceFragment!=null){
                    fragmentTransaction.show(serviceFragment);
                }else {
                    //设置默认的fragment
                    serviceFragment=ServiceFragment.newInstance(null);
                    fragmentTransaction.add(R.id.layout_activity_main_fragment_container,serviceFragment);
                }
                break;
            case R.id.layout_activity_main_bottom3:
                iv_activity_main_bottom0.setImageResource(R.mipmap.news);
                iv_activity_main_bottom1.setImageResource(R.mipmap.wytg);
                iv_activity_main_bottom2.setImageResource(R.mipmap.fw);
                iv_activity_main_bottom3.setImageResource(R.mipmap.wo1);
                tv_activity_main_bottom3.setTextColor(getResources().getColor(R.color.jzfbTheme));
                tv_activity_main_bottom1.setTextColor(getResources().getColor(R.color.grey_600));
                tv_activity_main_bottom2.setTextColor(getResources().getColor(R.color.grey_600));
                tv_activity_main_bottom0.setTextColor(getResources().getColor(R.color.grey_600));
                if (contributeFragment!=null){
                    fragmentTransaction.hide(contributeFragment);
                }
                if (serviceFragment!=null){
                    fragmentTransaction.hide(serviceFragment);
                }
                if (newsFragment!=null){
                    fragmentTransaction.hide(newsFragment);
                }
                if (userFragment!=null){
                    fragmentTransaction.show(userFragment);
                }else {
                    //设置默认的fragment
                    userFragment=UserFragment.newInstance(null);
                    fragmentTransaction.add(R.id.layout_activity_main_fragment_container,userFragment);
                }
                break;
            default:
                break;
        }
        // Committed in every case, including the default one, where the transaction has no steps.
        fragmentTransaction.commit();
    }



    //用Timer判断两次按返回键的间隔是否少于2S，若少于2S退出程序，否则提示再按一次退出程序
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here, and every key, back or not, returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            exitBy2Click();      //调用双击退出函数
            return false;
        }
        return false;
    }

    /**
     * 双击退出函数
     */
    private void exitBy2Click() {
        // A new Timer is created on each first press; its task runs once, 2000 ms later, on the
        // timer's own thread.
        Timer tExit = null;
        // Trace: a back press at 0 s sets isExit and shows the hint; a second press at 1.5 s finds
        // it true and finishes; a second press at 2.5 s finds it already reset by the timer, so
        // the hint shows again.
        if (isExit == false) {
            isExit = true;        // 准备退出
            Toast.makeText(this,"再按一次退出程序",Toast.LENGTH_SHORT).show();
            tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;    //取消退出
                }
            }, 2000); // 2秒后取消退出状态
        } else {
            //清除glide的缓存
            Glide.get(MyApplication.getContext()).clearMemory();
            finish();
        }
    }

    /**申请应用需要的权限信息*/
    private void initPermissions(){
        // Request code 100 ties this request to the @PermissionSuccess and @PermissionFail methods below.
        PermissionGen.with(this)
                .addRequestCode(100)
                .permissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS)
                .request();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // PermissionGen matches requestCode to the @PermissionSuccess and @PermissionFail methods
        // with the same code; without this forwarding, neither would run.
        PermissionGen.onRequestPermissionsResult(this,requestCode,permissions,grantResults);
    }

    /**
     * Both handlers are empty, so the user's answer to the prompt changes nothing in this
     * activity.
     */
    @PermissionSuccess(requestCode = 100)
    public void successGetPermission(){
    }

    @PermissionFail(requestCode = 100)
    public void failGetPermission(){

    }

}
