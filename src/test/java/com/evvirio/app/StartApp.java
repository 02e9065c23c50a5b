/*
 * Launches the app as a home screen would and follows each activity it starts until none is left,
 * then reports the screen it lands on. The final screen's class name and visible texts go to
 * standard output, and a full-window rendering goes to the PNG file named by the start.screen
 * system property. TestSupport supplies the reset, the starting of each activity and the waiting
 * for background work.
 */
package com.evvirio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not a test (its name keeps it out of the test run): `mvn test -Dtest=StartApp`
 * starts the app in Robolectric through its launcher intent with the API stand-in serving, lets
 * the splash timer pass, prints the screen it lands on with its visible texts and writes that
 * screen to target/start-screen.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestSupport.reset();
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = TestSupport.start(launcher);
        Intent next;
        // Each round moves the main looper's clock two seconds so delayed posts such as a splash
        // timer fire, then waits for background tasks and follows any newly started activity; the
        // first round that starts nothing ends the loop.
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            TestSupport.settle();
            if ((next = shadowOf(screen).getNextStartedActivity()) == null)
                break;
            screen = TestSupport.start(next);
        }

        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());

        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The start.screen property must be set, since File rejects a null path.
        File png = new File(System.getProperty("start.screen"));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first and skips the whole subtree of any view that is not VISIBLE; only
     * TextViews with non-empty text are printed, and buttons and edit fields count as TextViews.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
