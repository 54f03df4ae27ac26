/*
 * Runs the app's main activity under Robolectric with the cache service bound through Host and
 * waits until the track list has an adapter. It then prints every visible, non-empty text in the
 * view tree and draws the window into a PNG file.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: opens the app's screen in Robolectric, its host, prints the texts it shows and
 * writes a screenshot to target/screen.png. Run it as README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Bound before the activity is built, so the activity's bind request finds the cache
        // service.
        Host.bindCache();
        Audio442918 activity = Robolectric.buildActivity(Audio442918.class).setup().get();
        ListView list = activity.findViewById(R.id.track_list);
        // runUntil keeps delivering started services and idling the looper until the list has an
        // adapter.
        Host.runUntil(() -> list.getAdapter() != null);

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getTitle());
        print(screen);
        // The bitmap is sized to the decor view; NATIVE graphics mode lets draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality value of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /**
     * Depth-first walk in child order, so the texts print in layout order.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
