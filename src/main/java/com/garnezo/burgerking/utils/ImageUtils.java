package com.garnezo.burgerking.utils;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Image loading through Universal Image Loader, which Singleton_appController initialises.
 */
public class ImageUtils {

    /**
     * A string of digits is taken as a drawable resource id; anything else as an image URL. Null
     * options use the loader's defaults.
     */
    public static void loadImage(ImageView imageView, String url, DisplayImageOptions options) {
        String uri = url;
        if (url != null && url.matches("\\d+")) {
            uri = "drawable://" + url;
        }
        ImageLoader.getInstance().displayImage(uri, imageView, options);
    }
}
