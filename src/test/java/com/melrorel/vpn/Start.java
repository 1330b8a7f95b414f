package com.melrorel.vpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: runs the app from its launcher under Robolectric, its host here, and delivers the
 * taps of -Dtaps (comma-separated, see Host.tap). After the start and after each tap it prints the
 * front window's visible texts and saves a screenshot of it under target/screens/. Not part of
 * the default test run: mvn test -Dtest=Start -Dtaps=close_button,close_button
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private int shots;
    private int toasts;

    @Test
    public void run() throws Exception {
        try (Host host = new Host()) {
            show(host.start(), "start");
            for (String tap : System.getProperty("taps", "").split(",")) {
                if (!tap.isBlank()) show(host.tap(tap.trim()), tap.trim());
            }
        }
    }

    private void show(Host host, String step) throws IOException {
        System.out.println("== " + step + " (" + host.frontActivity().getClass().getSimpleName() + ")");
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        }
        for (String text : host.texts()) System.out.println("  " + text.replace("\n", "\n  "));
        View screen = host.frontActivity().getWindow().getDecorView();
        View front = host.front();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        if (front != screen) {
            canvas.translate((screen.getWidth() - front.getWidth()) / 2f, (screen.getHeight() - front.getHeight()) / 2f);
            front.draw(canvas);
        }
        File file = new File("target/screens/" + ++shots + "-" + step.replace(':', '-') + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  [screenshot] " + file);
    }
}
