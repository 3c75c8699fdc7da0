/*
 * Loads images with Glide for PictureSelector. createGlideEngine hands out one shared instance.
 * Each load method starts a Glide request tied to the given context and fills the ImageView, and
 * folder covers and grid cells are center-cropped.
 */
package com.cyvetix.tourapp.engine;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * Glide behind PictureSelector's ImageEngine, shared by the picker and the app's own image views.
 */
public class GlideEngine implements ImageEngine {

    private static volatile GlideEngine mGlideEngine;

    private GlideEngine() {
    }

    /**
     * Double-checked locking on the volatile field yields a single instance across threads.
     */
    public static GlideEngine createGlideEngine() {
        if (mGlideEngine == null) {
            synchronized (GlideEngine.class) {
                if (mGlideEngine == null) {
                    mGlideEngine = new GlideEngine();
                }
            }
        }
        return mGlideEngine;
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView,
                          SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {
        loadImage(context, url, imageView);
    }

    @Override
    public void loadFolderImage(Context context, String url, ImageView imageView) {
        // asBitmap decodes to a still bitmap, so an animated source shows a single frame as the
        // folder cover.
        Glide.with(context).asBitmap().load(url).centerCrop().into(imageView);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        // centerCrop fills the whole grid cell and trims whatever overflows it.
        Glide.with(context).load(url).centerCrop().into(imageView);
    }
}
