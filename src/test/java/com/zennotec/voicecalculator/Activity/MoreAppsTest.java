/*
 * Checks the splash screen's more-apps grid against a local app-data server that serves files from
 * a temporary folder, with CallAPI pointed at it. Tests write the JSON the server returns and
 * control the stored fetch time and the network state. They count server requests to see when the
 * app fetches and when it uses its cached copy.
 */
package com.zennotec.voicecalculator.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zennotec.voicecalculator.R;
import com.zennotec.voicecalculator.Utils.CallAPI;
import com.zennotec.voicecalculator.Utils.Glob;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import appdata.AppDataServer;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppDataServer server;
    private SharedPreferences prefs;

    @Before
    public void serve() throws Exception {
        server = new AppDataServer(folder.getRoot().toPath());
        // Every request the app makes now goes to this test server; the server and its request
        // count are new for each test.
        CallAPI.baseUrl = server.url();
        // These are the same default preferences the app uses, so the test can read its cache and
        // plant fetch times.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Serves main_8/<appID> with an app for each name, linked to market://details?id=<name>. */
    private void serveApps(String acLink, String... names) throws Exception {
        StringBuilder data = new StringBuilder();
        for (String name : names) {
            // Commas go only between items, giving a valid JSON array; with no names the file
            // holds "data":[].
            data.append(data.length() == 0 ? "" : ",").append("{\"application_name\":\"").append(name)
                    .append("\",\"application_link\":\"market://details?id=").append(name)
                    .append("\",\"icon\":\"").append(name).append(".png\"}");
        }
        File file = new File(folder.getRoot(), "main_8/" + Glob.appID);
        file.getParentFile().mkdirs();
        // The file is replaced on each call, so later fetches see the new list.
        Files.write(file.toPath(), ("{\"ac_link\":\"" + acLink + "\",\"data\":[" + data + "]}").getBytes(StandardCharsets.UTF_8));
    }

    /** Launches the splash screen and waits until the server has answered `requests` requests in all. */
    private SplashActivity3 launch(int requests) throws Exception {
        SplashActivity3 activity = Robolectric.buildActivity(SplashActivity3.class).setup().get();
        // Polls for at most 100 × 50 ms = 5 s until the expected total is reached.
        for (int i = 0; i < 100 && server.requests.get() < requests; i++) {
            Thread.sleep(50);
        }
        // The extra wait and the main-looper idle let the background answer reach the UI; the
        // exact count then also catches an unexpected extra request.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(requests, server.requests.get());
        return activity;
    }

    private static List<String> names(SplashActivity3 activity) {
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Builds each cell with a fresh view; a grid without an adapter gives an empty list.
            names.add(((TextView) adapter.getView(i, null, grid).findViewById(R.id.app_name)).getText().toString());
        }
        return names;
    }

    private void storeFetchTime(long hoursAgo) {
        // Back-dates the stored fetch time by hoursAgo hours (hoursAgo × 3600000 ms); commit
        // writes it before the next launch reads it.
        String time = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - hoursAgo * 3600000));
        prefs.edit().putString("time_of_get_app_splash", time).commit();
    }

    @Test
    public void gridShowsTheServersAppsAndOpensTheTappedOne() throws Exception {
        serveApps("market://search?q=pub:Tester", "alpha", "beta", "gamma");
        SplashActivity3 activity = launch(1);
        assertEquals(Arrays.asList("alpha", "beta", "gamma"), names(activity));
        // The fetched JSON and the fetch time are both cached in preferences.
        assertTrue(prefs.getString("splash1_json", "").contains("gamma"));
        assertFalse(prefs.getString("time_of_get_app_splash", "").isEmpty());

        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        // Tapping position 1 opens beta's store link.
        grid.performItemClick(null, 1, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("market://details?id=beta"), opened.getData());

        activity.findViewById(R.id.iv_creation).performClick();
        // The creation button follows the ac_link from the server, not the built-in default.
        assertEquals(Uri.parse("market://search?q=pub:Tester"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void cacheRules() throws Exception {
        serveApps("market://search?q=pub:Tester", "alpha");
        launch(1);
        serveApps("market://search?q=pub:Tester", "delta");
        storeFetchTime(5);
        // Five hours after a fetch the cached list is shown and no request is made, so the total
        // stays 1.
        assertEquals(Arrays.asList("alpha"), names(launch(1)));

        storeFetchTime(7);
        // At seven hours the app fetches again, bringing the total to 2, and shows the new list.
        assertEquals(Arrays.asList("delta"), names(launch(2)));

        serveApps("market://search?q=pub:Tester", "epsilon");
        storeFetchTime(7);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, the stale cache is still shown and nothing is requested.
        assertEquals(Arrays.asList("delta"), names(launch(2)));

        shadowOf(cm).setActiveNetworkInfo(online);
        prefs.edit().clear().commit();
        serveApps("market://search?q=pub:Tester");
        // With no cache at all the app fetches, even an empty list, and caches it.
        launch(3);
        assertTrue(prefs.getString("splash1_json", "").contains("\"data\":[]"));
    }
}
