/*
 * Background service that starts continuous high-accuracy AMap location updates as soon as it is
 * created. It hands each usable fix to one callback registered by a bound client. The client
 * binds, casts the binder to PositionLocationBinder, calls getService and then
 * setLocationCallback; until then, fixes are discarded. onStartCommand returns START_STICKY so the
 * system recreates the service after killing it. onDestroy unregisters the listener, stops updates
 * and releases the client.
 */
package com.cyvetix.tourapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.cyvetix.tourapp.global.CyvetixApplication;

/***
 * 后台定位Service
 */
public class PositionLocationService extends Service {
    
    private AMapLocationClient mAMapLocationClient;
    
    /**
     * Fixes whose location type is 0 are dropped, and so are fixes that arrive before a bound
     * client has set mLocationCallback; every other fix goes straight to it.
     */
    private AMapLocationListener mAMapBgLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation.getLocationType() != 0 && mLocationCallback != null) {
                mLocationCallback.onLocationChange(aMapLocation);
            }
        }
    };
    
    /**
     * Holds only one consumer. Each setLocationCallback call replaces the previous one, and
     * passing null stops delivery.
     */
    private LocationCallback mLocationCallback;
    
    /**
     * Returned from onBind so that a client in the same process can reach this service instance
     * directly through getService.
     */
    public class PositionLocationBinder extends Binder{
        public PositionLocationService getService() {
            return PositionLocationService.this;
        }
    }



    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("service", "onCreate");
        // Updates start in onCreate rather than in onStartCommand, so binding alone, without
        // startService, is enough to begin locating.
        startBgLocation();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("service", "onStartCommand");
        return START_STICKY;
    }
    

    @Override
    public IBinder onBind(Intent intent) {
        Log.e("service", "onBind");
        return new PositionLocationBinder();
    }

    @Override
    public void onDestroy() {
        Log.e("service", "onDestroy");
        stopBgLocation();
        super.onDestroy();
    }
    
    
    /***
     * 初始化AMapLocationClient对象
     */
    private void initBgLocationOptionAndListener() {
        // Built from the static context stored by CyvetixApplication, which must have run its
        // onCreate first or this context is null.
        mAMapLocationClient = new AMapLocationClient(CyvetixApplication.mContext);
        AMapLocationClientOption option = new AMapLocationClientOption();
        //定位场景
        option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Sport);
        //定位模式
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //是否单次定位
        option.setOnceLocation(false);
        //是否获取最近一段时间内精度最高的定位结果
        option.setOnceLocationLatest(false);
        //定位频率
        option.setInterval(1000);
        //设置是否返回地址信息（默认返回地址信息）
        //需要获取Address地址信息选择true
        option.setNeedAddress(false);
        //关闭模拟开启（用于测试模拟位置）
        option.setMockEnable(false);
        //关闭缓存定位
        option.setLocationCacheEnable(false);

        // The options are applied before the listener is attached and before startLocation runs.
        // The first fix therefore already uses continuous mode, a 1000 ms interval, no address
        // lookup and no cached fixes.
        mAMapLocationClient.setLocationOption(option);
        mAMapLocationClient.setLocationListener(mAMapBgLocationListener);
    }


    /***
     * 开启后台定位
     */
    private void startBgLocation() {
        initBgLocationOptionAndListener();
        mAMapLocationClient.startLocation();
    }


    /***
     * 停止后台定位
     */
    private void stopBgLocation() {
        // The listener is removed first, then updates are stopped, then the client is destroyed.
        // Nothing rebuilds the client afterwards, so locating resumes only when the service is
        // created again.
        mAMapLocationClient.unRegisterLocationListener(mAMapBgLocationListener);
        mAMapLocationClient.stopLocation();
        mAMapLocationClient.onDestroy();
    }


    public LocationCallback getLocationCallback() {
        return mLocationCallback;
    }

    public void setLocationCallback(LocationCallback locationCallback) {
        this.mLocationCallback = locationCallback;
    }

    public interface LocationCallback{
        void onLocationChange(AMapLocation aMapLocation);
    }
}
