/*
 * Shows one image full-screen and closes when the surrounding layout is tapped. onCreate reads the
 * screen size, picks the image source from the intent and asks Glide for a Bitmap. The
 * CustomTarget callback then sizes the ImageView and sets the bitmap, so the view's size is set
 * only once a bitmap has arrived.
 */
package com.taldatec.doctor.app.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.taldatec.doctor.app.R;

public class BigImageActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_big_image);

        // Hides the status bar so the image can use the whole display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The size is copied into final locals so the asynchronous Glide callback can still read
        // it after onCreate returns.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int screenWidth = metrics.widthPixels;//获取屏幕宽
        final int screenHeight = metrics.heightPixels;//获取屏幕高

        final ImageView imageView = findViewById(R.id.show_big_image);

        RelativeLayout relativeLayout = findViewById(R.id.big_image_layout);
        relativeLayout.setOnClickListener(this);//图片点击关闭页面

        // The local path wins over the remote URI, and "imageUri" is read only when "imagePath" is
        // null or empty. So an image with a stored local path opens from disk, and one with only a
        // URL loads from the network.
        String imagePath = getIntent().getStringExtra("imagePath");
        String imageUri;
        if (TextUtils.isEmpty(imagePath)) {
            imageUri = getIntent().getStringExtra("imageUri");
        } else {
            imageUri = imagePath;
        }

        // The same failed-image mipmap shows while loading and when loading fails.
        RequestOptions options = new RequestOptions()
                .placeholder(R.mipmap.default_img_failed)
                .error(R.mipmap.default_img_failed);
        Glide.with(this)
                .asBitmap()
                .load(imageUri)
                .apply(options)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        int width = resource.getWidth();
                        int height = resource.getHeight();
                        int displayWidth = screenWidth;
                        int displayHeight = screenHeight;

                        // A bitmap at least as wide as the screen gets the full screen size. For
                        // example, on a 1080 px wide screen a 2000 px wide bitmap makes the view
                        // 1080 by screenHeight, while a narrower bitmap keeps its own width.
                        if (width >= screenWidth) {
                            displayWidth = screenWidth;
                            displayHeight = screenHeight;
                        } else {
                            displayWidth = width;
                            displayHeight = height * width / width;
                        }

                        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                        layoutParams.width = displayWidth;
                        layoutParams.height = displayHeight;
                        // setLayoutParams is called again after the params object is edited, so
                        // the view is laid out with the new size.
                        imageView.setLayoutParams(layoutParams);

                        imageView.setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });

    }


    @Override
    public void onClick(View v) {
        // Only big_image_layout has this listener, so any tap on it closes the screen.
        if (v.getId() == R.id.big_image_layout) {
            finish();
        }
    }
}
