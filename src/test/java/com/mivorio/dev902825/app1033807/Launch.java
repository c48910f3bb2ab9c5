/*
 * Renders one launcher screen of the app to a PNG and prints its visible texts; Host starts the
 * screen and settles its work before anything is drawn.
 */
package com.mivorio.dev902825.app1033807;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start under Robolectric as its host: mvn -q test -Dtest=Launch -Dscreen=Audio594060
 * (or Gallery217603). It starts the named launcher screen, lets the services and broadcasts run
 * until nothing is pending, writes target/screens/SCREEN.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Launch {
    @Test
    public void start() throws Exception {
        // Falls back to Audio594060 when no screen property is given.
        String screen = System.getProperty("screen", "Audio594060");
        Activity activity = new Host().launch(screen).get();
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view, which setup has already laid out at the configured size; a
        // zero width or height would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screens/" + screen + ".png");
        // Creates target/screens when it doesn't exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen + " drawn to " + file);
        printTexts(root);
    }

    /**
     * Walks depth first in child order. A view that isn't VISIBLE is skipped together with its
     * whole subtree, and empty texts print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
