/*
 * Builds the launcher activity against a local data server, then waits on the main looper until
 * the grid gets its adapter, and prints the visible text of the screen followed by the name in
 * each grid cell.
 */
package com.zennotec.voicecalculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.zennotec.voicecalculator.Utils.CallAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import appdata.AppDataServer;

/**
 * The start (README): does the host's part. It serves stubs/appdata on loopback, points the app at
 * it, launches the manifest's MAIN/LAUNCHER activity under Robolectric and prints what its screen
 * shows. Run with `mvn -B test -Dtest=StartApp`; surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDataServer server = new AppDataServer(Paths.get("stubs/appdata"));
        // Set before the activity is built, so the activity's setup already sees this address.
        CallAPI.baseUrl = server.url();
        Context context = RuntimeEnvironment.getApplication();
        // Gives null if the manifest declares no launcher activity, and the next line then fails.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        // Polls at most 100 times 50 ms, about five seconds: the sleep lets the background
        // response arrive and idle() runs the work it posted to the main thread. If the adapter is
        // still null, the grid simply prints no apps.
        for (int i = 0; i < 100 && grid.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The server is only needed for that load, so it stops before anything is printed.
        server.stop();
        System.out.println("== " + launcher.getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh cell for every position, whether
            // or not the grid has laid out its children.
            View cell = grid.getAdapter().getView(i, null, grid);
            System.out.println("grid app: " + ((TextView) cell.findViewById(R.id.app_name)).getText());
        }
    }

    /**
     * Skips views that are invisible or gone, with their children. A non-empty TextView, Buttons
     * included, is printed without descending further, and the GridView is left out because its
     * cells are printed from the adapter.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup && !(view instanceof GridView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
