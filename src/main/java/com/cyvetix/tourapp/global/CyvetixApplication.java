/*
 * Runs once when the process starts. It publishes itself and its application context in static
 * fields, then sets up the LitePal database and the shared preferences file named by FILE_NAME
 * before any activity or service is created.
 */
package com.cyvetix.tourapp.global;

import android.app.Application;
import android.content.Context;

import com.cyvetix.tourapp.manager.SharePreferenceManager;

import org.litepal.LitePal;

/**
 * 应用程序入口点
 * * */
public class CyvetixApplication extends Application {

    public static Context mContext;
    public static final String FILE_NAME = "share_data";
    public static CyvetixApplication mApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
        mContext = getApplicationContext();
        //初始化数据库框架
        LitePal.initialize(mContext);
        //初始化SharePreference
        SharePreferenceManager.init(FILE_NAME, mContext);
    }
}
