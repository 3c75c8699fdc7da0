/*
 * Process-wide singleton around one Tencent SDK instance, created with the app id from the first
 * getInstance call. It shares a web link with a title, summary and image to either a QQ chat or
 * QZone. Both share methods rebuild the Tencent instance if it is missing and pack the content
 * into a Bundle under the SDK's key names. They then hand the Bundle to the SDK, which reports the
 * outcome through the given IUiListener on the given activity.
 */
package com.cyvetix.tourapp.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

/**
 * QQ分享的封装工具类
 */
public class QQShareUtil {


    private Tencent mTencent = null;
    private Context mContext;
    private static volatile QQShareUtil mQQShareUtil;
    private String mQQId = "";

    private QQShareUtil(Context context, String qqid) {
        this.mContext = context;
        this.mQQId = qqid;
        mTencent = Tencent.createInstance(qqid, context);
    }

    /**
     * Later calls ignore both arguments, so passing a different qqid after the first call has no
     * effect.
     */
    public static QQShareUtil getInstance(Context context, String qqid) {
        if (mQQShareUtil == null) {
            synchronized (QQShareUtil.class) {
                if (mQQShareUtil == null) {
                    mQQShareUtil = new QQShareUtil(context, qqid);
                }
            }
        }
        return mQQShareUtil;
    }

    /**
     * 分享链接到QQ
     *
     * @param title     标题
     * @param summary   摘要
     * @param imageUrl  图片链接
     * @param targetUrl 链接
     */
    public void shareWebpageToQQ(String title, String summary, String imageUrl, String targetUrl, Activity activity, IUiListener listener) {
        // Re-creates the Tencent instance from the id and context kept by the constructor whenever
        // the field is null.
        if (mTencent == null) {
            mTencent = Tencent.createInstance(mQQId, mContext);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        // 和分享内容一一对应
        bundle.putString("title", title);
        // 这条分享消息被好友点击后的跳转URL。
        bundle.putString("targetUrl", targetUrl);
        // 分享的摘要
        bundle.putString("summary", summary);
        // 图片链接
        bundle.putString("imageUrl", imageUrl);
        mTencent.shareToQQ(activity, bundle, listener);
    }

    /**
     * 分享链接到QQ空间
     *
     * @param title     标题
     * @param summary   摘要
     * @param imageUrl  图片链接列表
     * @param targetUrl 链接
     */
    public void shareWebpageToQZone(String title, String summary, ArrayList imageUrl, String targetUrl, Activity activity, IUiListener listener) {
        if (mTencent == null) {
            mTencent = Tencent.createInstance(mQQId, mContext);
        }
        // 分享类型
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        // 标题,在QQ空间分享界面显示
        params.putString("title", title);
        // 摘要，在QQ空间分享界面显示
        params.putString("summary", summary);
        // 内容地址
        params.putString("targetUrl", targetUrl);
        // 分享图片的URL或者本地路径（作为上传图片显示在QQ空间）
        params.putStringArrayList("imageUrl", imageUrl);
        // imageUrl is a raw ArrayList passed where ArrayList<String> is expected, so its elements
        // must be strings. Unlike the QQ chat share, which takes one image URL, QZone takes a list
        // of image URLs or local paths.
        mTencent.shareToQzone(activity, params, listener);
    }
}
