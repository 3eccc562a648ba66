/*
 * Starts the app without a test report. main starts the book-site and forum servers, puts their
 * origins in system properties, and then runs this class through JUnitCore so that the Robolectric
 * runner builds the Android environment. The single test launches the manifest's launcher
 * activity, lets the main looper drain, draws the decor view into a bitmap and writes it as a PNG.
 * The exit status is 0 only if the run succeeded.
 */
package com.telviza.xiaoxiaoshuo8.dev;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app outside a test report: the launcher activity under Robolectric, with its screen written to a PNG
 * (system property app.screenshot). Run with `mvn -q test-compile exec:exec@run`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    public static void main(String[] args) {
        // The stand-ins for the book site and the forum, on free ports; the app reads its origins from these
        // settings (JieqiSite.BASE, DiscuzSite.ORIGIN).
        System.setProperty("book.origin", stubs.BookSiteStub.start(0).origin());
        System.setProperty("forum.origin", stubs.ForumStub.start(0).origin());
        System.out.println("stand-ins: book site " + System.getProperty("book.origin") + ", forum " + System.getProperty("forum.origin"));
        // Running the class through its Robolectric runner is what gives the test an application
        // and activities. Each failure's stack trace is printed below.
        Result result = JUnitCore.runClasses(RunApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The activity class is read from the launch intent, so the test follows whatever the
        // manifest names as the launcher.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) throw new IllegalStateException("no launcher activity in the manifest");
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume until it is visible.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs the tasks posted to the main looper so the screen has its content before it is
        // drawn.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view under the w360dp-h640dp-xhdpi qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The app.screenshot property overrides the default output path.
        File out = new File(System.getProperty("app.screenshot", "target/screenshots/app.png"));
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("started " + cls.getName() + "; screen " + bitmap.getWidth() + "x" + bitmap.getHeight()
                + " written to " + out.getAbsolutePath());
    }
}
