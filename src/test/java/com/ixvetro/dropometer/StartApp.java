/*
 * Runs the app's launch in Robolectric as a smoke test that asserts nothing. It starts
 * SplashActivity with phone-like permissions, follows the first activity the splash starts, and
 * dumps that screen. The visible texts of the landed screen are printed depth-first, and its whole
 * window is drawn at 1080x1920 into target/accounts-screen.png.
 */
package com.ixvetro.dropometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvetro.dropometer.UI.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host: SplashActivity with the permissions granted, then the
 * screen it opens. Prints that screen's visible texts and saves a picture of it.
 * Run: mvn -B -ntp -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // What a phone gives the app: the granted permissions and a device id.
        TestHost.phone();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash only records the intent it starts; the test reads it back and builds that
        // activity itself, passing the same intent so that its extras arrive.
        Intent next = shadowOf(splash).getNextStartedActivity();
        // If the splash started nothing, next is null and this line throws a NullPointerException.
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity landed = Robolectric.buildActivity(screen, next).setup().get();
        // Runs the messages posted during setup, so that posted work has filled the views before
        // they are printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Landed on " + screen.getSimpleName());
        View root = landed.getWindow().getDecorView();
        printTexts(root);

        // Measured and laid out at exactly 1080x1920 so that the drawing matches the bitmap below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // Real pixels come from the NATIVE graphics mode set on the class.
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File out = new File("target/accounts-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Picture: " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that isn't visible skips its whole subtree, so texts inside GONE or INVISIBLE
        // containers are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, so only text a user could read is printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
