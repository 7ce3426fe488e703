package valvotix.apps.easyvsd;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the launcher screen in Robolectric as a user's first start does and writes what it shows
 * to target/screen.png. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        new File("target").mkdirs();
        FileOutputStream output = new FileOutputStream("target/screen.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        output.close();
    }
}
