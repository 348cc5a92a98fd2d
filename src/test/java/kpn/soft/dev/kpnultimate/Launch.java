/*
 * Starts the app under Robolectric the way the home screen would, for this test and for others
 * that need a running main activity. start() grants storage, resolves the launcher activity
 * through the package manager, runs it through its lifecycle and drains the main looper.
 * collectTexts and picture read back what is visible. The test checks the tab titles, the install
 * toast and the executables in the files directory, and checks that an empty permission answer
 * ends the activity.
 */
package kpn.soft.dev.kpnultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: does the host's part (the launcher resolves the main activity from the manifest, the
 * user grants storage) and shows what the app then puts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {

    /** Starts the launcher activity as the home screen would; storage is granted beforehand. */
    public static Activity start() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is created, so any storage check during start-up already
        // sees the permissions held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The activity class comes from the manifest's launcher entry rather than a fixed name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity;
        try {
            // setup() takes the activity through create, start, resume and visible, so its views
            // are laid out when it is returned.
            activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            // A launcher class that cannot be loaded fails the test as an assertion, not as a
            // checked exception.
            throw new AssertionError(e);
        }
        // Runs the work that the activity posted to the main looper during start-up, so the
        // install toast checked below has already been shown.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void collectTexts(View view, List<String> texts) {
        // A view that is not visible skips its whole subtree, so the texts of hidden pages are
        // never collected.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are left out. Texts are added depth-first, each parent before its children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Writes a picture of the activity's window to target/NAME.png. */
    public static void picture(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The @Config qualifiers fix the window at 360x640 dp, so the picture has the same size on
        // every run.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void startsWithFourTabsAndInstallsHelpers() throws Exception {
        Activity activity = start();
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);

        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        // Printed to the test log for reading only; no assertion depends on it.
        for (String text : texts)
            System.out.println(text);
        picture(activity, "launch");

        for (int tab : new int[]{R.string.fragment_main, R.string.fragment_log,
                R.string.fragment_settings, R.string.fragment_about})
            assertTrue(texts.contains(activity.getString(tab)));
        // The helper programs are copied from the assets and made executable
        assertEquals(activity.getString(R.string.toast_msg_install_libs), ShadowToast.getTextOfLatestToast());
        // Each helper must exist in the files directory and be executable, not just copied.
        for (String bin : new String[]{"pdnsd", "redsocks", "redsocks.sh"})
            assertTrue(bin, new File(activity.getFilesDir(), bin).canExecute());
        // An interrupted permission request comes back empty: treated as denied
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        // An empty result counts as a denial, so the activity finishes instead of running without
        // storage.
        assertTrue(activity.isFinishing());
    }
}
