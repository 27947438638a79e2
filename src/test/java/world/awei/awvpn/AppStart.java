/*
 * setUp is called from the test body, not by a JUnit hook, so the backend stub and the DNS servers
 * system property are in place before the activity is built. The main looper is idled once, then
 * the decor view is measured, laid out and drawn into a bitmap. Its visible text is printed by
 * walking the view tree.
 */
package world.awei.awvpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.BackendStub;

/*
 * The app's start here: runs MainActivity, prints the text the screen shows and writes
 * target/screen.png. Run: mvn -o -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h868dp-420dpi")
public class AppStart {
    /**
     * About the configured screen in pixels: 411dp at 420dpi is 411 × 420 / 160 ≈ 1079, and 868dp
     * gives ≈ 2279.
     */
    public static final int WIDTH = 1080;
    public static final int HEIGHT = 2280;

    public void setUp() throws Exception {
        BackendStub.start();
        System.setProperty("awvpn.dns.servers", "127.0.0.1");
    }

    @Test
    public void start() throws Exception {
        setUp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main-thread work posted during start so it shows in the drawn frame.
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor to the full frame size whatever its content wants.
        // Measure, then layout, then draw is the order View needs.
        decor.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, WIDTH, HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screen text ----");
        printText(decor);
        System.out.println("---- picture: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first, parents before children. isShown is false when the view or any
     * ancestor is not visible, so a hidden subtree is skipped whole. Empty texts are not printed.
     */
    public static void printText(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printText(group.getChildAt(i));
        }
    }
}
