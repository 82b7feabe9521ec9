/*
 * Checks the Play Core update service for a newer app build and starts an in-app update flow,
 * exposed to the web layer as the "AppUpdate" plugin. load creates the update manager that
 * checkImpl uses, so no check can run before load. The JS check call always queries the service,
 * while each resume only queries once more than three hours have passed since the time
 * markAsChecked stored in the "elrevia" preferences file. A finished download is installed by
 * completeUpdate, called from a listener registered after the user accepts the flow.
 */
package elrevia.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.util.Date;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    /**
     * Key under which the time of the last completed check is stored, in epoch milliseconds.
     */
    static final String LAST_CHECK_TIME_PREFS_KEY = "AppUpdatePlugin.lastCheck";

    private AppUpdateManager updateManager;

    @Override
    public void load() {
        this.updateManager = AppUpdateManagerFactory.create(this.getContext());
    }

    /**
     * Returns 0 when no check has ever been recorded, so the resume throttle in checkImpl always
     * passes on first run.
     */
    private long lastCheckTime()
    {
        final Context context = this.getContext();
        final SharedPreferences prefs = context.getSharedPreferences(
                "elrevia",
                Context.MODE_PRIVATE
        );

        return prefs.getLong(LAST_CHECK_TIME_PREFS_KEY, 0);
    }

    /**
     * Called only when no update is offered or the user cancels the flow, so an accepted update
     * does not start the three-hour wait.
     */
    private void markAsChecked()
    {
        Log.d(getLogTag(), "Setting last check time");

        final Context context = getContext();
        final SharedPreferences prefs = context.getSharedPreferences(
                "elrevia",
                Context.MODE_PRIVATE
        );
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(LAST_CHECK_TIME_PREFS_KEY, new Date().getTime());
        edit.apply();
    }

    /**
     * Open the play store app for the current app (android only).
     */
    @PluginMethod
    public void launchStore(final PluginCall pluginCall) {
        // Tries the store app's market URI first; when no activity handles it, the
        // ActivityNotFoundException branch opens the same listing as a web URL.
        final String packageName = this.getContext().getPackageName();
        try {
            getContext().startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)
                    )
            );
        } catch (ActivityNotFoundException anfe) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
            ));
        }
        pluginCall.resolve();
    }

    @PluginMethod
    public void check(final PluginCall pluginCall) {
        // Passing false bypasses the time throttle; the call resolves at once without waiting for
        // the asynchronous update query or flow.
        this.checkImpl(false);
        pluginCall.resolve();
    }

    private void checkImpl(final boolean interrupt)
    {
        final long lastCheck = this.lastCheckTime();
        final long checkIntervalInMillis = 10800000; // 3 hours in milliseconds
        // With interrupt false this is always true; with interrupt true it is true only once now
        // passes lastCheck plus the interval, e.g. lastCheck 1,000,000 gives a threshold of
        // 11,800,000 ms, so a resume at 11,800,000 skips and one at 11,800,001 checks.
        final boolean check = !interrupt || !(new Date().getTime() <= (lastCheck + checkIntervalInMillis));

        if (check) {
            Log.d(getLogTag(), "Checking for app update. Last checked on "+new Date(lastCheck).toString());

            final Task<AppUpdateInfo> appUpdateInfoTask = this.updateManager.getAppUpdateInfo();

            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
                final int updateType;

                // An update already started as immediate is resumed as immediate, returning the
                // user to the blocking update screen.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    updateType = AppUpdateType.IMMEDIATE;
                } else if (check) {
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        // A new update is offered as flexible, so the user can keep using the app
                        // while it downloads.
                        updateType = AppUpdateType.FLEXIBLE;
                    } else {
                        updateType = -1;
                        // Having no update to offer counts as a completed check and starts the
                        // three-hour wait.
                        this.markAsChecked();
                    }
                } else {
                    updateType = -1;
                }

                // -1 means no flow to start; the AppUpdateType constants used here are
                // non-negative.
                if (updateType > -1) {
                    final Task<Integer> startUpdateFlowTask = this.updateManager.startUpdateFlow(appUpdateInfo, this.getActivity(), AppUpdateOptions.newBuilder(updateType).build());

                    startUpdateFlowTask.addOnSuccessListener(
                            (updateResult) -> {
                                // RESULT_OK means the user accepted; the install listener then
                                // calls completeUpdate once the flexible download reaches
                                // DOWNLOADED, which installs and restarts the app.
                                if (updateResult == Activity.RESULT_OK) {
                                    this.updateManager.registerListener(state -> {
                                        if (state.installStatus() == InstallStatus.DOWNLOADED) {
                                            this.updateManager.completeUpdate();
                                        }
                                    });
                                } else if (updateResult == Activity.RESULT_CANCELED) {
                                    Log.d(getLogTag(), "App update canceled");
                                    // A declined update counts as a completed check, so the prompt
                                    // does not return on every resume for three hours.
                                    this.markAsChecked();
                                }
                            }
                    );
                }
            });
        } else {
            Log.d(getLogTag(), "Skipping app update check");
        }
    }

    @Override
    protected void handleOnResume() {
        // Every return to the foreground runs a throttled check.
        this.checkImpl(true);
    }
}
