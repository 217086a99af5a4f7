package com.norvolin.inventory;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.norvolin.inventory.activities.LoginActivity;
import com.norvolin.stubs.keystore.AndroidKeyStoreProvider;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would (the host's part only): the device key store, the application
 * from the manifest, its launcher activity; then saves a picture of the screen to target/screen.png.
 * Run it with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        try {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(System.getProperty("screen", "target/screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            AndroidKeyStoreProvider.uninstall();
        }
    }
}
