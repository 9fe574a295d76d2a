/*
 * Launches the login screen under Robolectric with native graphics, draws its decor view into an
 * ARGB bitmap and writes that bitmap as a PNG under target/screens. It prints the back end's base
 * URL and the absolute path of the image, and it asserts nothing.
 */
package com.lorrilia.gispolling;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (README): the back-end replacement runs on this machine, the app's gispolling.config points the
 * system URL at it, then Android's order under Robolectric: the Application from the manifest (MainApplication),
 * then the launcher activity (LoginActivity) through its lifecycle. Writes a PNG of the screen and prints its path.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("back end: " + server.getBaseUrl());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View screen = login.getWindow().getDecorView();
        // The decor view's laid-out size after setup gives the size of the bitmap; native graphics
        // mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screens/login.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
    }
}
