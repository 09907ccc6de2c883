/*
 * Drives MainActivity and backgroundservice together under Robolectric through clicks on the
 * screen's views, shadowed location, sensor, settings and usage-stats services, and main-looper
 * time in one-second ticks that let the service's poll and the screen's refresh run. launch and
 * restart rebuild the app's start order, fix and networkFix feed location fixes, and the assert
 * helpers check warnings and opened settings pages. State passes between service, screen and test
 * through backgroundservice's static fields and the default SharedPreferences. The preferences
 * start empty in each test, while only the statics listed in newProcess are reset and the rest
 * carry over.
 */
package com.meltano.gpstrakker2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test. The fields reset here are not reloaded by backgroundservice.onCreate;
     * those it does load get their defaults back from the empty preferences.
     */
    @Before
    public void newProcess()
    {
        // Static fields outlive a test here as they would not outlive the app's process.
        backgroundservice.userRights = 0;
        backgroundservice.latitude = 0;
        backgroundservice.longitude = 0;
        backgroundservice.lastGpsTime = 0;
        backgroundservice.pin = "";
        backgroundservice.newestVersion = "";
    }

    // As Android starts the app: the runner has made MyApplicationClass, then comes the launcher
    // activity and then the service that the application started.
    private MainActivity launch()
    {
        // setup runs create, start and resume; MyApplicationClass.onCreate has already asked for
        // the service, but Robolectric only records that start, so the test creates the service
        // itself with the recorded intent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(backgroundservice.class, started).create();
        // Runs the service's first poll, which onCreate only queued, and the screen's first
        // refresh.
        tick();
        return activity;
    }

    // A later start: the service and the screen come up again over what was saved.
    private MainActivity restart()
    {
        // The service comes first so its onCreate reloads saved values into the statics before the
        // new screen reads them; earlier service and screen objects are not destroyed, so the old
        // poll keeps running too.
        Robolectric.buildService(backgroundservice.class).create();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tick();
        return activity;
    }

    private void tick()
    {
        // Runs every task due within the next second of looper time, which is one pass of the
        // once-a-second poll and whatever it posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // The phone with GPS on, location allowed in the background too, and a fix from it.
    private void fix(float accuracy, float speed)
    {
        // Both permissions make locationPermission 2, and the tick lets a poll see them and
        // request GPS updates, without which simulateLocation would reach no listener; later calls
        // change nothing, as updates are requested once. Accuracy above 30 m marks the fix as
        // indoors and a speed of at least 1 as moving.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        tick();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.2297);
        location.setLongitude(21.0122);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Lets the screen show the new position and state.
        tick();
    }

    private void assertSettingsPageOpened(MainActivity activity)
    {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.meltano.gpstrakker2", intent.getDataString());
    }

    @Test
    public void launchShowsMainPanelRestoresRightsAndRefreshesEverySecond()
    {
        // backgroundservice.onCreate does not read this key, so the 1 asserted below is loaded by
        // the screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("userrights", 1).commit();
        MainActivity activity = launch();

        assertEquals(View.VISIBLE, activity.mainScroll.getVisibility());
        assertEquals(View.GONE, activity.infoScroll.getVisibility());
        assertEquals(View.GONE, activity.setupScroll.getVisibility());
        assertEquals(1, backgroundservice.userRights);
        assertEquals("Rozpocznij pracę", activity.workToggleButton.getText().toString());

        // The screen rereads the static pin on its next one-second refresh.
        backgroundservice.pin = "4711";
        tick();
        assertEquals("PIN: 4711", activity.pinText.getText().toString());

        // A turned phone makes the screen anew; the old one is refreshed no more.
        activity.recreate();
        backgroundservice.pin = "1234";
        tick();
        assertEquals("PIN: 4711", activity.pinText.getText().toString());
    }

    @Test
    public void panelButtonsSwitchPanelsAndLoadTheManualOnce()
    {
        MainActivity activity = launch();

        // The first opening loads the manual into infoWebView.
        activity.infoButton.performClick();
        assertEquals(View.VISIBLE, activity.infoScroll.getVisibility());
        assertEquals(View.GONE, activity.mainScroll.getVisibility());
        assertEquals("https://worktrack.example/manual/", shadowOf(activity.infoWebView).getLastLoadedUrl());

        activity.setupButton.performClick();
        assertEquals(View.VISIBLE, activity.setupScroll.getVisibility());
        assertEquals(View.GONE, activity.infoScroll.getVisibility());

        activity.mainViewButton.performClick();
        assertEquals(View.VISIBLE, activity.mainScroll.getVisibility());
        assertEquals(View.GONE, activity.setupScroll.getVisibility());

        // A page followed inside the manual stays when the panel is opened again.
        activity.infoWebView.loadUrl("https://worktrack.example/manual/page2");
        activity.infoButton.performClick();
        // Had the button loaded the manual again, the last URL would be the manual's start page.
        assertEquals("https://worktrack.example/manual/page2", shadowOf(activity.infoWebView).getLastLoadedUrl());
    }

    @Test
    public void setupSwitchesAreSavedRestoredAndHideTheirGroups()
    {
        MainActivity activity = launch();
        // Without a fix the event, work and delegation controls are hidden, so a fix is needed
        // before their visibility can follow the switches.
        fix(5, 0);
        assertEquals(View.VISIBLE, activity.event1Button.getVisibility());

        activity.setupButton.performClick();
        // Each click flips a switch from its default: the three visibility switches go off and the
        // three detection switches on; the restart below shows they were saved.
        activity.eventsButtonsSwitch.performClick();
        activity.workButtonsSwitch.performClick();
        activity.delegButtonsSwitch.performClick();
        activity.moveDetectSwitch.performClick();
        activity.vibrationSwitch.performClick();
        activity.netMoveDetectSwitch.performClick();
        // Lets the screen hide the groups; the work switch hides both the work button and the
        // workplace group.
        tick();
        assertEquals(View.GONE, activity.event1Button.getVisibility());
        assertEquals(View.GONE, activity.workToggleButton.getVisibility());
        assertEquals(View.GONE, activity.workplaceGroup.getVisibility());
        assertEquals(View.GONE, activity.delegToggleButton.getVisibility());

        // Setting the statics opposite to what was saved shows that the restored states come from
        // the preferences, which the new service's onCreate reloads.
        backgroundservice.eventsButtonsVisible = 1;
        backgroundservice.moveDetectEnabled = 0;
        backgroundservice.vibrationEnabled = 0;
        backgroundservice.netMoveDetectEnabled = 0;
        activity = restart();
        assertFalse(activity.eventsButtonsSwitch.isChecked());
        assertFalse(activity.workButtonsSwitch.isChecked());
        assertFalse(activity.delegButtonsSwitch.isChecked());
        assertTrue(activity.moveDetectSwitch.isChecked());
        assertTrue(activity.vibrationSwitch.isChecked());
        assertTrue(activity.netMoveDetectSwitch.isChecked());
        // eventsButtonsVisible was restored as 0, so the second event button is hidden too.
        assertEquals(View.GONE, activity.event2Button.getVisibility());
    }

    @Test
    public void workStartIsShownSavedAndRestoredThenFinished()
    {
        MainActivity activity = launch();
        fix(5, 0);

        activity.workToggleButton.performClick();
        tick();
        assertEquals("Zmiana trybu pracy", ShadowToast.getTextOfLatestToast());
        assertEquals("Zakończ pracę", activity.workToggleButton.getText().toString());
        assertTrue(activity.workModeDescButton.getText().toString().startsWith("Tryb pracy:\nw pracy od "));

        // Clearing the static before the restart shows the working state comes from the saved
        // workmode key.
        backgroundservice.workMode = 0;
        activity = restart();
        assertEquals("Zakończ pracę", activity.workToggleButton.getText().toString());

        activity.workToggleButton.performClick();
        tick();
        assertEquals("Tryb pracy:\npoza pracą", activity.workModeDescButton.getText().toString());
        // The default of -1 tells a missing key from a saved 0; ending work writes workstart back
        // as 0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("workstart", -1));
    }

    @Test
    public void delegationStartIsShownWithItsDateSavedAndRestoredThenFinished()
    {
        MainActivity activity = launch();
        fix(5, 0);

        activity.delegToggleButton.performClick();
        tick();
        assertEquals("Zakończ delegację", activity.delegToggleButton.getText().toString());
        // The start date is in two-digit parts, followed by hours and minutes; the last test fixes
        // the order of the date parts.
        assertTrue(activity.delegModeDescButton.getText().toString().matches("Tryb delegacji:\nw delegacji od\n\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        backgroundservice.delegMode = 0;
        activity = restart();
        assertEquals("Zakończ delegację", activity.delegToggleButton.getText().toString());

        activity.delegToggleButton.performClick();
        tick();
        assertEquals("Tryb delegacji:\nbrak delegacji", activity.delegModeDescButton.getText().toString());
        assertEquals("Rozpocznij delegację", activity.delegToggleButton.getText().toString());
    }

    @Test
    public void workplaceIsSavedAsItsCodeAndCheckedAfterRestart()
    {
        MainActivity activity = launch();
        fix(5, 0);

        // The code is saved at once on the click, with no tick needed.
        activity.findViewById(R.id.radio_ho).performClick();
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("workplace", 0));

        // Clearing the static shows the checked button after the restart comes from the saved
        // code.
        backgroundservice.workplace = 0;
        activity = restart();
        assertEquals(R.id.radio_ho, activity.workplaceGroup.getCheckedRadioButtonId());
    }

    @Test
    public void eventsAreCountedOnlyWithAFix()
    {
        MainActivity activity = launch();
        // event1Count is not reset between tests, so the count is measured from its current value.
        int before = backgroundservice.event1Count;

        // No fix has arrived yet, so the click is refused and the counter stays.
        activity.event1Button.performClick();
        assertEquals("Brak danych GPS", ShadowToast.getTextOfLatestToast());
        assertEquals(before, backgroundservice.event1Count);

        fix(5, 0);
        assertEquals(View.VISIBLE, activity.event1Button.getVisibility());
        activity.event1Button.performClick();
        assertEquals("Zdarzenie 1", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, backgroundservice.event1Count);
        activity.event2Button.performClick();
        assertEquals("Zdarzenie 2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoButtonShowsAndHidesTheServiceInfoText()
    {
        MainActivity activity = launch();
        fix(5, 0);
        // The tick rebuilds infoText with the new count before the info button shows it.
        activity.event2Button.performClick();
        tick();

        // mainText shows the service's infoText, so the position is the fix's coordinates as Java
        // prints doubles.
        activity.infoDialogButton.performClick();
        tick();
        assertEquals(View.VISIBLE, activity.mainText.getVisibility());
        String shown = activity.mainText.getText().toString();
        assertTrue(shown, shown.contains("Pozycja: 52.2297, 21.0122"));
        assertTrue(shown, shown.contains("Zdarzenie 2: " + backgroundservice.event2Count));

        // A second click empties the text and leaves it INVISIBLE rather than GONE.
        activity.infoDialogButton.performClick();
        tick();
        assertEquals(View.INVISIBLE, activity.mainText.getVisibility());
        assertEquals("", activity.mainText.getText().toString());
    }

    /**
     * privacyLink is the expected visibility of the privacy-policy button, which shows only with
     * the two permission warnings.
     */
    private void assertWarning(MainActivity activity, int text, int privacyLink)
    {
        assertEquals(View.VISIBLE, activity.rightsWarning.getVisibility());
        assertEquals(app.getString(text), activity.rightsWarning.getText().toString());
        assertEquals(privacyLink, activity.privacyPolicyButton.getVisibility());
    }

    @Test
    public void warningsFollowThePhoneInTheirOrder()
    {
        // Starts with every problem present: GPS off, no location permission (Robolectric grants
        // none by default), airplane mode on and the RARE standby bucket; each step removes the
        // warning on top and the next one shows.
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.setCurrentAppStandbyBucket(UsageStatsManager.STANDBY_BUCKET_RARE);
        MainActivity activity = launch();
        tick();
        assertWarning(activity, R.string.gps_disabled, View.GONE);
        assertEquals("", activity.gpsStatusText.getText().toString());

        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Two ticks make sure a screen refresh follows the poll that takes in the change, whatever
        // their order within a second.
        tick();
        tick();
        assertWarning(activity, R.string.no_gps_perm, View.VISIBLE);

        // Fine location without background location is permission level 1 on Android 10 and later.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tick();
        tick();
        assertWarning(activity, R.string.no_back_gps_perm, View.VISIBLE);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        tick();
        tick();
        assertWarning(activity, R.string.airplane, View.GONE);

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        tick();
        tick();
        // RARE is above the active bucket 10, so the battery warning stays.
        assertWarning(activity, R.string.batteryoptym, View.GONE);
        assertEquals("Brak aktualnych danych GPS", activity.gpsStatusText.getText().toString());

        // Back in the active bucket nothing is left to warn about.
        usage.setCurrentAppStandbyBucket(UsageStatsManager.STANDBY_BUCKET_ACTIVE);
        tick();
        tick();
        assertEquals(View.GONE, activity.rightsWarning.getVisibility());
    }

    @Test
    public void statusLineFollowsTheLastFix()
    {
        // Permissions come before launch, so the first poll already requests GPS updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MainActivity activity = launch();
        tick();
        assertEquals("Brak aktualnych danych GPS", activity.gpsStatusText.getText().toString());
        assertEquals(View.GONE, activity.event1Button.getVisibility());
        assertEquals(View.GONE, activity.workToggleButton.getVisibility());

        fix(5, 0);
        // Accuracy 5 m and speed 0 give inRoom 0 and movementState 0.
        assertEquals("Na zewnątrz", activity.gpsStatusText.getText().toString());
        assertEquals(View.VISIBLE, activity.event1Button.getVisibility());
        assertEquals(View.VISIBLE, activity.workToggleButton.getVisibility());

        fix(5, 2);
        // Speed 2 m/s is at least 1, so movementState becomes 1.
        assertEquals("W ruchu", activity.gpsStatusText.getText().toString());

        fix(50, 2);
        // Accuracy 50 m is over 30, so inRoom is 1, and that status wins over the movement.
        assertEquals("W pomieszczeniu", activity.gpsStatusText.getText().toString());
    }

    @Test
    public void warningTapExplainsFirstThenOpensAppSettings()
    {
        MainActivity activity = launch();

        // The first tap explains in a dialog and saves userrights as 1 at once, before any answer.
        activity.rightsWarning.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("userrights", 0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tick();
        assertSettingsPageOpened(activity);

        // With userrights already 1, the second tap opens the settings page without a dialog.
        activity.rightsWarning.performClick();
        assertSettingsPageOpened(activity);
    }

    @Test
    public void privacyLinkAndSettingsButtonOpenTheirPages()
    {
        MainActivity activity = launch();

        activity.privacyPolicyButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://worktrack.example/privacy-policy/", intent.getDataString());

        // Opens the same app details page as the warning.
        activity.setPackageButton.performClick();
        assertSettingsPageOpened(activity);
    }

    @Test
    public void pinComesBeforeTheNewVersionLine()
    {
        MainActivity activity = launch();
        // With no PIN, a newest version that the screen finds above appVersion is shown on the PIN
        // line.
        backgroundservice.newestVersion = "9.0";
        tick();
        assertEquals("Nowa wersja 9.0", activity.pinText.getText().toString());

        // A PIN takes the line over even while a newer version is known.
        backgroundservice.pin = "1234";
        tick();
        assertEquals("PIN: 1234", activity.pinText.getText().toString());

        backgroundservice.pin = "";
        // With no PIN and no newer version the line is hidden.
        backgroundservice.newestVersion = backgroundservice.appVersion;
        tick();
        assertEquals(View.GONE, activity.pinText.getVisibility());
    }

    @Test
    public void closeAsksFirstAndNoKeepsTheAppOpen()
    {
        MainActivity activity = launch();
        activity.setupButton.performClick();

        activity.closeAppButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Close the application?", shadowOf(dialog).getTitle().toString());
        // The negative answer dismisses the dialog and leaves the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        tick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void compareVersionsComparesNumericPartsFromTheLeft()
    {
        MainActivity activity = launch();
        // Parts compare as numbers: 2 is below 10, so 1.2 is older than 1.10, though it sorts
        // higher as text.
        assertEquals(-1, activity.compareVersions("1.2", "1.10"));
        assertEquals(1, activity.compareVersions("2.0", "1.9"));
        assertEquals(0, activity.compareVersions("1.2", "1.2"));
        // With equal leading parts, the version with more parts is greater even when the extra
        // part is 0.
        assertEquals(-1, activity.compareVersions("1.2", "1.2.0"));
        assertEquals(1, activity.compareVersions("1.2.0", "1.2"));
        assertThrows(NumberFormatException.class, () -> activity.compareVersions("", "1.0"));
    }

    @Test
    public void motionSensorSwitchMakesAShakeShowAsMoving()
    {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Added before the switch is turned on, so the service's getDefaultSensor finds an
        // accelerometer to register with.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // Magnitude √(0² + 3² + 13²) ≈ 13.34, about 3.5 from gravity's 9.81 and over the 1.5
        // threshold.
        SensorEvent shake = SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 3, 13}).build();
        MainActivity activity = launch();
        fix(5, 0);

        activity.moveDetectSwitch.performClick();
        // Lets the poll register the listener before the shake is sent.
        tick();
        shadowOf(sensors).sendSensorEventToListeners(shake);
        tick();
        assertEquals("W ruchu", activity.gpsStatusText.getText().toString());

        activity.moveDetectSwitch.performClick();
        // fix ticks first, so the poll unregisters the listener; then its still fix resets
        // movementState to 0 and the shake reaches no listener.
        fix(5, 0);
        shadowOf(sensors).sendSensorEventToListeners(shake);
        tick();
        assertEquals("Na zewnątrz", activity.gpsStatusText.getText().toString());
    }

    private void networkFix(double latitude)
    {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(21.0122);
        // Every network fix is accurate to 100 m, so two count as movement only when over 100 m
        // apart.
        location.setAccuracy(100);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        tick();
    }

    @Test
    public void networkMovementSwitchMakesFarNetworkFixesShowAsMoving()
    {
        MainActivity activity = launch();
        fix(5, 0);

        activity.netMoveDetectSwitch.performClick();
        tick();
        // The first fix only becomes the reference; 0.0003 degrees of latitude is about 33 m,
        // under 100 m.
        networkFix(52.2297);
        networkFix(52.2300);
        assertEquals("Na zewnątrz", activity.gpsStatusText.getText().toString());
        // 0.01 degrees more is about 1.1 km, so movementState becomes 2 while the position stays
        // the GPS one.
        networkFix(52.2400);
        assertEquals("W ruchu", activity.gpsStatusText.getText().toString());
        assertEquals(52.2297, backgroundservice.latitude, 0);

        activity.netMoveDetectSwitch.performClick();
        // The ticks in fix let the poll remove the network listener and forget the last network
        // fix before the GPS fix resets movementState to 0; the two network fixes below, about 1.1
        // km apart, then reach no listener.
        fix(5, 0);
        networkFix(52.2297);
        networkFix(52.2400);
        assertEquals("Na zewnątrz", activity.gpsStatusText.getText().toString());
    }

    @Test
    public void vibrationSwitchMakesChangesVibrate()
    {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        MainActivity activity = launch();
        fix(5, 0);

        // With vibration off, the new count changes the sum but only updates seenChanges.
        activity.event1Button.performClick();
        tick();
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        activity.vibrationSwitch.performClick();
        // Both clicks land before one tick, so the poll sees vibration on and a changed sum
        // together and vibrates for 200 ms.
        activity.workToggleButton.performClick();
        tick();
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void delegationStartedInLateDecemberShowsItsCalendarYear()
    {
        // Calendar.getInstance uses the default zone, the one MyApplicationClass stores, so the
        // expected hour holds in any zone; in the last days of December a week-based year can
        // already be the next year.
        Calendar start = Calendar.getInstance();
        start.set(2026, Calendar.DECEMBER, 28, 9, 30);
        // Saved before launch, so the service's onCreate restores the delegation mode and its
        // start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("delegmode", 1).putLong("delegstart", start.getTimeInMillis()).commit();
        MainActivity activity = launch();

        assertTrue(activity.delegModeDescButton.getText().toString().endsWith("\n26-12-28 09:30"));
    }
}
