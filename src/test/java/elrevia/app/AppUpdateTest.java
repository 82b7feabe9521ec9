/*
 * Tests the AppUpdate plugin against Play Core's FakeAppUpdateManager. store() puts the fake into
 * the plugin by reflection after the driver has started the activity, so it must run before the
 * calls under test. The tests cover opening the store page, the flexible update flow, and limiting
 * resume checks through a timestamp kept in the "elrevia" shared preferences.
 */
package elrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * The plugin's preferences key for the time of the last check, in epoch milliseconds as the
     * tests write it.
     */
    private static final String KEY = AppUpdatePlugin.LAST_CHECK_TIME_PREFS_KEY;

    /** The store's stand-in goes where the plugin keeps its update manager. */
    private static <T extends FakeAppUpdateManager> T store(AppDriver app, T store) {
        // ReflectionHelpers fails at run time, not at compile time, if the plugin's field is no
        // longer named updateManager.
        ReflectionHelpers.setField(app.bridge.getPlugin("AppUpdate").getInstance(), "updateManager", store);
        return store;
    }

    private static SharedPreferences prefs(AppDriver app) {
        return app.activity.getSharedPreferences("elrevia", Context.MODE_PRIVATE);
    }

    @Test
    public void launchStoreOpensTheStoreOrElseTheWebPage() throws Exception {
        AppDriver app = AppDriver.start();
        app.call("AppUpdate", "launchStore", "{}");
        // Robolectric does not check that activities resolve by default, so the market: intent is
        // started as is.
        assertEquals("market://details?id=pl.solrolia.interteam", shadowOf(app.activity).getNextStartedActivity().getDataString());

        String web = "https://play.google.com/store/apps/details?id=pl.solrolia.interteam";
        // Registers only the web URL and turns on activity checking, so the market: intent no
        // longer resolves and the plugin's fallback to the web page runs.
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        shadowOf(app.activity.getApplication()).checkActivities(true);
        app.call("AppUpdate", "launchStore", "{}");
        assertEquals(web, shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void checkRunsTheFlexibleFlow() throws Exception {
        AppDriver app = AppDriver.start();
        FakeAppUpdateManager store = store(app, new FakeAppUpdateManager(app.activity));
        // Offers an update with available version code 2, so check has something to start.
        store.setUpdateAvailable(2);

        // Play Core's fake answers the flow at once with RESULT_OK, as when the user accepts.
        app.call("AppUpdate", "check", "{}");
        assertTrue(store.isConfirmationDialogVisible());
        // The check chose the flexible flow, not the immediate one.
        assertEquals(Integer.valueOf(AppUpdateType.FLEXIBLE), store.getTypeForUpdateInProgress());
        store.userAcceptsUpdate();
        store.downloadStarts();

        // While it downloads, a new check's flow can't start: its task fails.
        app.call("AppUpdate", "check", "{}");
        // The download has started but not finished, so the install screen must not show yet.
        assertFalse(store.isInstallSplashScreenVisible());
        store.downloadCompletes();
        app.settle();
        // settle lets the plugin react to the completed download by asking the fake to install,
        // which shows its install splash.
        assertTrue(store.isInstallSplashScreenVisible());
        // A check posted from the page does not record a check time; only the resume path writes
        // KEY.
        assertFalse(prefs(app).contains(KEY));
    }

    @Test
    public void resumeChecksAtMostOnceInThreeHours() throws Exception {
        AppDriver app = AppDriver.start();
        FakeAppUpdateManager store = store(app, new FakeAppUpdateManager(app.activity));
        // Four hours ago is outside the three-hour window, so the next resume must check.
        long fourHoursAgo = new Date().getTime() - 4 * 3600000L;
        prefs(app).edit().putLong(KEY, fourHoursAgo).commit();

        app.controller.pause().resume();
        app.settle();
        long checked = prefs(app).getLong(KEY, 0);
        assertTrue(checked > fourHoursAgo);
        // No update is offered by this fake, so the resume check finds nothing to show.
        assertFalse(store.isConfirmationDialogVisible());

        // The last check is now about one hour old. The next resume must skip the check and leave
        // the stored value unchanged.
        prefs(app).edit().putLong(KEY, checked - 3600000L).commit();
        app.controller.pause().resume();
        app.settle();
        assertEquals(checked - 3600000L, prefs(app).getLong(KEY, 0));
    }
}
