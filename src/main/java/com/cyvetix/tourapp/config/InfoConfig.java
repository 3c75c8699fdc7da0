/*
 * Holds app-wide constants: the saved APK file name, the file upload URL, and the QQ and WeChat
 * app keys.
 */
package com.cyvetix.tourapp.config;

public class InfoConfig {

    public static final String SAVE_NAME = "TourApp.apk";

    //文件上传URL
    public static final String FILE_UPLOAD_URL = "http://fileapi.example/bo/api/v1/file/upload";

    //qq appid
    public static final String QQ_APPID = "YOUR_QQ_APPID";

    //weixin key
    public static final String WX_APPKEY = "YOUR_WX_APPKEY";

}
