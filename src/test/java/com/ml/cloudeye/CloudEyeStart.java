package com.ml.cloudeye;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ml.cloudeye.application.CloudEyeAPP;
import com.p2p.cloudclientsdk.CloudEyeAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (not a test; run it with the README's start command): brings up the stand-in
 * servers and device set, starts the launcher screen under Robolectric and writes a PNG of it to
 * target/cloudeye-start.png.
 */
@RunWith(CloudEyeTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudEyeStart {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in devices: " + CloudEyeAPI.devices());
        CloudEyeAPP app = CloudEyeAPP.getInstance();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher screen", launch);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/cloudeye-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("started " + activity.getClass().getName() + ", screen written to " + png.getAbsolutePath());
    }
}
