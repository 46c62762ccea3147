/*
 * Runs the app end to end from its launcher entry. It resolves the launcher activity through the
 * package manager instead of naming a class, and builds it with Robolectric. It polls the visible
 * texts until they settle, then prints them and renders the decor view into a bitmap.
 */
package com.ralnobex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralnobex.server.Servers;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): the replacement servers on stubs/data, then the app as Android starts it —
 * CustomApplication, then the manifest's launcher activity, with the location permission granted
 * and a location set. It waits for the data, prints the texts on screen and writes
 * target/start.png of the window.
 */
public class Start extends AppHarness {

    @Test
    public void start() throws Exception {
        // Started again on the stubs folder, whose data is what this run shows; the harness's
        // temporary folder holds nothing.
        Servers.start(new File("stubs/data"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(app, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        View window = activity.getWindow().getDecorView();
        // One-element arrays, because the lambda below may only capture effectively final
        // variables but must update these.
        String[] shown = {""};
        long[] stableSince = {System.currentTimeMillis()};
        // the data has come when the screen's texts stop changing for a second
        waitFor(() -> {
            String now = texts(window);
            if (!now.equals(shown[0])) {
                shown[0] = now;
                stableSince[0] = System.currentTimeMillis();
            }
            // Done once the texts have stayed the same for over a second of real time, still
            // within waitFor's 20 s limit.
            return System.currentTimeMillis() - stableSince[0] > 1000;
        });
        System.out.println("== " + info.activityInfo.name + " ==\n" + shown[0]);
        // Uses the decor view's laid-out size. PNG is lossless, so the quality argument of 100 has
        // no effect.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window drawn to " + png.getAbsolutePath());
    }
}
