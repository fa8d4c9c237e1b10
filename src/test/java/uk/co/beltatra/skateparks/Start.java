/*
 * Starts the app as Android would, with Robolectric as its host: prints the status line and
 * draws the window into target/screen.png. Not named like a test, so `mvn test` leaves it out;
 * run it with `mvn -q test -Dtest=Start`.
 */
package uk.co.beltatra.skateparks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {
    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println(status(root));
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // The status line is the text that ends in "A–Z" or "unavailable".
    private static String status(View view) {
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            return text.matches(".*(A–Z|unavailable)") ? text : null;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = status(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
