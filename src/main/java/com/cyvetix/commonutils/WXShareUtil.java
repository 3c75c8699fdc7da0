/*
 * Shares a web page to WeChat. getInstance creates the one IWXAPI and registers it with the given
 * app id. shareWebpage builds a web-page message, downloads and shrinks its thumbnail through
 * fetchThumb, then sends the message to the chat or Moments scene. The thumbnail download blocks
 * the calling thread until the whole response has been read.
 */
package com.cyvetix.commonutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * WeChat web-page sharing; shareWebpage fetches the thumbnail, so call it off the main thread.
 */
public class WXShareUtil {

    /**
     * Thumbnails are scaled to this many pixels on each side.
     */
    private static final int THUMB_SIZE = 150;
    private static volatile WXShareUtil mWXShareUtil;
    private final IWXAPI mWXAPI;

    private WXShareUtil(Context context, String appId) {
        mWXAPI = WXAPIFactory.createWXAPI(context, appId, false);
        mWXAPI.registerApp(appId);
    }

    /**
     * Uses double-checked locking on the volatile field. Only the first call's context and appId
     * are used; arguments passed on later calls are ignored.
     */
    public static WXShareUtil getInstance(Context context, String appId) {
        if (mWXShareUtil == null) {
            synchronized (WXShareUtil.class) {
                if (mWXShareUtil == null) {
                    mWXShareUtil = new WXShareUtil(context, appId);
                }
            }
        }
        return mWXShareUtil;
    }

    /**
     * @param scene 0 a chat (SendMessageToWX.Req.WXSceneSession), 1 Moments (WXSceneTimeline)
     */
    public void shareWebpage(String title, String desc, String imgUrl, String url, int scene) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        // This is null when the thumbnail could not be fetched or decoded.
        msg.thumbData = fetchThumb(imgUrl);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The timestamp suffix gives each request its own transaction string.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        mWXAPI.sendReq(req);
    }

    private byte[] fetchThumb(String imgUrl) {
        Request request = new Request.Builder().url(imgUrl).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // decodeStream returns null when the body is not a decodable image, and that case ends
            // here with null.
            Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
            if (bitmap == null) {
                return null;
            }
            // Scales to 150 by 150 regardless of the source's aspect ratio. A 600 × 300 picture
            // shrinks four times across but only twice down.
            Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Encodes as JPEG at quality 85.
            thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
            return out.toByteArray();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }
}
