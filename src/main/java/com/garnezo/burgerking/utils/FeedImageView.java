/*
 * Shows a picture fetched through a caller-supplied Volley ImageLoader and reports the outcome to
 * an optional ResponseObserver. setImageUrl cancels this view's pending request, starts a new one
 * and keeps its container. The listener sets the bitmap and notifies the observer read at callback
 * time, so an observer set after setImageUrl still hears the result.
 */
package com.garnezo.burgerking.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * ImageView that loads its picture from a URL through Volley's ImageLoader and tells its
 * ResponseObserver whether the load worked.
 */
public class FeedImageView extends ImageView {

    public interface ResponseObserver {
        void onLoadSuccess();

        void onLoadError();
    }

    private ResponseObserver observer;
    private ImageLoader.ImageContainer imageContainer;

    public FeedImageView(Context context) {
        super(context);
    }

    public FeedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setResponseObserver(ResponseObserver observer) {
        this.observer = observer;
    }

    public void setImageUrl(String url, ImageLoader imageLoader) {
        if (imageContainer != null) {
            // Cancelling the earlier request keeps a slow older answer from replacing the picture
            // of a newer URL when the view is reused.
            imageContainer.cancelRequest();
        }
        imageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // An immediate answer without a bitmap only means the request has started.
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                    if (observer != null) {
                        observer.onLoadSuccess();
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the view keeps whatever image it already showed; only the observer
                // learns of the failure.
                if (observer != null) {
                    observer.onLoadError();
                }
            }
        });
    }
}
