/*
 * Launches the Audio432476 activity through Robolectric on a fixed 360x640dp xhdpi screen and
 * prints each list row that Host.rows reports. It then draws the window's decor view into a bitmap
 * and saves it as target/screen.png. The Host is built before the activity and run after setup has
 * returned, so the rows are read only after that.
 */
package com.fensavan.iphoneringtone.iringtonex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: launches Audio432476 in Robolectric, the app's host here, prints the rows the list
 * shows and writes a picture of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SoundboardLaunch {
    @Test
    public void launch() throws Exception {
        Host host = new Host();
        // Robolectric's setup() takes the activity through create, start and resume and makes it
        // visible, so the decor view is laid out before it is measured below.
        Audio432476 activity = Robolectric.buildActivity(Audio432476.class).setup().get();
        host.run();
        List<String> rows = Host.rows(activity);
        for (int i = 0; i < rows.size(); i++) {
            System.out.println("row " + i + ": " + rows.get(i));
        }
        View screen = activity.getWindow().getDecorView();
        // At xhdpi scale 2, the 360dp width gives a bitmap 720 pixels wide. NATIVE graphics mode
        // is what makes draw() paint real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target directory must
        // already exist or FileOutputStream throws.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
