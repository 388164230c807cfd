/*
 * Loads an image from a URL or path into an ImageView through Glide, center-cropped and with
 * placeholder and error drawables. The short overload passes 0 for both, and buildOptions maps 0
 * to the app's default thumbnail and error images.
 */
package com.ralvelix.app.util;

import android.content.Context;
import android.widget.ImageView;

import com.ralvelix.app.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * @Description: 加载图片
 */
public class ImageLoader {

    public static void loadImage(Context context, String url, ImageView imageView,
                                 int placeRes, int errorRes) {
        Glide.with(context).load(url).apply(buildOptions(placeRes, errorRes)).into(imageView);
    }

    public static void loadImage(Context context, String url, ImageView imageView) {
        loadImage(context, url, imageView, 0, 0);
    }

    private static RequestOptions buildOptions(int placeRes, int errorRes) {
        return new RequestOptions()
                .centerCrop()
                .placeholder(placeRes == 0 ? R.mipmap.ic_image_thumb_default : placeRes)
                .error(errorRes == 0 ? R.mipmap.ic_image_error : errorRes);
    }
}
