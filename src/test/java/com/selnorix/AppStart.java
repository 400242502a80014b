/*
 * Starts the app from its launcher intent under Robolectric with native drawing. It then follows
 * each screen the app starts for a few seconds and prints the last screen's class and texts.
 * Finally it renders that screen into a bitmap and writes it as a PNG.
 */
package com.selnorix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selnorix.server.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): launches the manifest's launcher activity against the server replacement,
 * follows the screens that the app starts, prints the texts of the last one and saves it as target/screen.png.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Driver.launch(launcher);
        // Each of the 50 rounds runs the main looper once and then sleeps 100 ms, giving the app
        // about five seconds or more. A started intent replaces the screen that is printed and
        // drawn, and only the last one is kept.
        for (int i = 0; i < 50; i++) {
            // The condition is already true, so this only advances the main looper by 20 ms and
            // delivers what loopj posted to it.
            Driver.waitUntil(() -> true);
            Thread.sleep(100);
            Intent next = Driver.nextStarted();
            if (next != null) screen = Driver.launch(next);
        }
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : Driver.texts(screen)) System.out.println("  " + text);

        View root = screen.getWindow().getDecorView();
        // The decor view's laid-out size sets the bitmap size. The PNG format is lossless, so the
        // quality of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // The target directory must already exist, or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
