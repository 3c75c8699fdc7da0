/*
 * Downloads a URL into dirPath/fileName through one shared OkHttp client. download queues the
 * call, and OkHttp's worker thread writes the body to disk in 8192-byte reads. Every outcome is
 * posted to the listener through a Handler on the main looper. A successful run sends
 * onDownloading updates first and then onDownloadSuccess; error paths send onDownloadFailed.
 */
package com.cyvetix.tourapp.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import me.jessyan.progressmanager.body.ProgressInfo;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Streams a URL into a file; every callback arrives on the main thread.
 */
public class DownloadUtil {

    private static volatile DownloadUtil mDownloadUtil;
    private final OkHttpClient mOkHttpClient = new OkHttpClient();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static DownloadUtil getInstance() {
        if (mDownloadUtil == null) {
            synchronized (DownloadUtil.class) {
                if (mDownloadUtil == null) {
                    mDownloadUtil = new DownloadUtil();
                }
            }
        }
        return mDownloadUtil;
    }

    /**
     * Returns at once, because enqueue runs the request on OkHttp's own threads.
     */
    public void download(String url, String dirPath, String fileName, OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mMainHandler.post(listener::onDownloadFailed);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // An HTTP error status such as 404 closes the response and reports failure before
                // any file is created.
                if (!response.isSuccessful()) {
                    response.close();
                    mMainHandler.post(listener::onDownloadFailed);
                    return;
                }
                File dir = new File(dirPath);
                // The mkdirs result is not checked. If the directory is still missing, the
                // FileOutputStream throws and the catch below reports failure.
                dir.mkdirs();
                ProgressInfo progress = new ProgressInfo(response.body().contentLength());
                try (InputStream in = response.body().byteStream();
                     OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        // progress is reassigned here, so a lambda cannot capture it. current is
                        // the effectively final copy that Java requires for capture.
                        progress = progress.add(len);
                        ProgressInfo current = progress;
                        // Posts once per read, so a 1 MiB body read in full 8192-byte chunks posts
                        // 128 updates.
                        mMainHandler.post(() -> listener.onDownloading(current));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mMainHandler.post(listener::onDownloadFailed);
                    return;
                }
                // Reached only after both streams have closed, so the file is complete by the time
                // the listener hears of success.
                mMainHandler.post(listener::onDownloadSuccess);
            }
        });
    }

    public interface OnDownloadListener {
        void onDownloadSuccess();

        void onDownloading(ProgressInfo progress);

        void onDownloadFailed();
    }
}
