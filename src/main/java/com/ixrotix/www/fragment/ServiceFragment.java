/*
 * Shows eight image tiles, and each tap opens WebActivity on a fixed web page passed in the "url"
 * extra. newInstance stores a string in the arguments bundle, and onCreate reads it back.
 * onCreateView inflates the layout, then initViews finds all eight tiles and registers this
 * fragment as their one shared click listener. onClick tells the tiles apart by view ID.
 */
package com.ixrotix.www.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixrotix.www.R;
import com.ixrotix.www.activity.WebActivity;
import com.ixrotix.www.application.MyApplication;

public class ServiceFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle key that newInstance writes and onCreate reads, so both sides must use this same
     * constant.
     */
    private static final String ARGUMENT = "argument";
    //fragment log tag
    private static final String TAG = ServiceFragment.class.getSimpleName();
    /**
     * Stays null when the fragment was created without an arguments bundle.
     */
    private String mArgument;
    private ImageView iv_fragment_service_traffic;
    private ImageView iv_fragment_service_weather;
    private ImageView iv_fragment_service_flight;
    private ImageView iv_fragment_service_train;
    private ImageView iv_fragment_service_road;
    private ImageView iv_fragment_service_packages;
    private ImageView iv_fragment_service_fund;
    private ImageView iv_fragment_service_toilet;


    /**
     * Arguments set through setArguments are kept by the framework when it recreates the fragment,
     * so reading them here also restores the value after recreation.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null){
            mArgument = bundle.getString(ARGUMENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here as well would add it twice.
        View view = inflater.inflate(R.layout.fragment_service_test,container,false);
        initViews(view);
        return view;
    }

    /**
     * Each lookup casts to ImageView, so the layout must declare all eight IDs as ImageViews; a
     * missing ID leaves a field null, and the matching setOnClickListener call then throws a
     * NullPointerException.
     */
    private void initViews(View v) {
        iv_fragment_service_traffic = (ImageView) v.findViewById(R.id.iv_fragment_service_traffic);
        iv_fragment_service_weather = (ImageView) v.findViewById(R.id.iv_fragment_service_weather);
        iv_fragment_service_flight = (ImageView) v.findViewById(R.id.iv_fragment_service_flight);
        iv_fragment_service_train = (ImageView) v.findViewById(R.id.iv_fragment_service_train);
        iv_fragment_service_road = (ImageView) v.findViewById(R.id.iv_fragment_service_road);
        iv_fragment_service_packages = (ImageView) v.findViewById(R.id.iv_fragment_service_packages);
        iv_fragment_service_fund = (ImageView) v.findViewById(R.id.iv_fragment_service_fund);
        iv_fragment_service_toilet = (ImageView) v.findViewById(R.id.iv_fragment_service_toilet);

        // One listener serves every tile, so adding a tile means registering it here and adding a
        // case in onClick.
        iv_fragment_service_traffic.setOnClickListener(this);
        iv_fragment_service_weather.setOnClickListener(this);
        iv_fragment_service_flight.setOnClickListener(this);
        iv_fragment_service_train.setOnClickListener(this);
        iv_fragment_service_road.setOnClickListener(this);
        iv_fragment_service_packages.setOnClickListener(this);
        iv_fragment_service_fund.setOnClickListener(this);
        iv_fragment_service_toilet.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case builds an explicit intent for WebActivity that carries only the page address
        // under the "url" key, then starts it; the braces give each case its own intent variable.
        switch (v.getId()){
            case R.id.iv_fragment_service_flight:{
                Intent fligntIntent = new Intent(getActivity(),WebActivity.class);
                fligntIntent.putExtra("url","http://m.ctrip.com/html5/flight/");
                startActivity(fligntIntent);
                break;
            }
            case R.id.iv_fragment_service_traffic:{
                Intent trafficIntent = new Intent(getActivity(),WebActivity.class);
                trafficIntent.putExtra("url","http://m.weizhang8.cn");
                startActivity(trafficIntent);
                break;
            }
            case R.id.iv_fragment_service_train:{
                Intent trainIntent = new Intent(getActivity(),WebActivity.class);
                trainIntent.putExtra("url","http://m.ctrip.com/webapp/train/v2/index.html#!/index");
                startActivity(trainIntent);
                break;
            }
            case R.id.iv_fragment_service_weather:{
                Intent weatherIntent = new Intent(getActivity(),WebActivity.class);
                weatherIntent.putExtra("url","http://waptianqi.2345.com/jinzhou-54337.htm");
                startActivity(weatherIntent);
                break;
            }
            case R.id.iv_fragment_service_fund:{
                Intent fundIntent = new Intent(getActivity(),WebActivity.class);
                fundIntent.putExtra("url","http://www.jzgjj.cn/personal_searchnew.jsp?from=timeline&isappinstalled=0");
                startActivity(fundIntent);
                break;
            }
            case R.id.iv_fragment_service_road:{
                Intent roadIntent = new Intent(getActivity(),WebActivity.class);
                roadIntent.putExtra("url","http://road.partner.example:9009/wechat/APP/");
                startActivity(roadIntent);
                break;
            }
            case R.id.iv_fragment_service_packages:{
                Intent packagesIntent = new Intent(getActivity(),WebActivity.class);
                packagesIntent.putExtra("url","http://m.kuaidi100.com/index.jsp");
                startActivity(packagesIntent);
                break;
            }
            case R.id.iv_fragment_service_toilet:{
                Intent toiletIntent = new Intent(getActivity(),WebActivity.class);
                toiletIntent.putExtra("url","http://yuntu.amap.com/share/MriuUr");
                startActivity(toiletIntent);
                break;
            }
            // Reached only by a view that uses this listener but has none of the eight IDs; the
            // toast uses the application context rather than the activity.
            default:
                Toast.makeText(MyApplication.getContext(),"service module error",Toast.LENGTH_SHORT).show();break;
        }
    }

    /**
     * Values go into the arguments bundle rather than a constructor, because the framework
     * recreates fragments through the no-argument constructor and keeps only the bundle.
     */
    public static ServiceFragment newInstance(String argument){
        Bundle bundle = new Bundle();
        bundle.putString(ARGUMENT,argument);
        ServiceFragment serviceFragment = new ServiceFragment();
        serviceFragment.setArguments(bundle);
        return serviceFragment;
    }
}
