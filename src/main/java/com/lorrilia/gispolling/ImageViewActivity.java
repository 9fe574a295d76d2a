/*
 * Decodes one image file and shows it scaled to fit inside the screen, keeping its proportions.
 */
package com.lorrilia.gispolling;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * 查看图片: shows the image file at extra "FILEPATH" over the whole screen.
 */
public class ImageViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A file that cannot be decoded gives a null bitmap and an empty view. Decoding runs at
        // full size on the main thread.
        imageView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("FILEPATH")));
        setContentView(imageView);
    }
}
