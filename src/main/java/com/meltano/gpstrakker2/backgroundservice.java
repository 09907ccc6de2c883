/*
 * Runs as a started service that copies saved switches and modes from the default
 * SharedPreferences into public static fields in onCreate, then polls the phone once a second.
 * Each pass of checkRunnable reads GPS, permission, airplane-mode and standby state, attaches or
 * detaches the GPS, accelerometer and network listeners as permissions and switches change,
 * vibrates on new counter changes and rebuilds infoText. GPS fixes set position, inRoom and
 * movementState, while accelerometer readings and network fixes can only raise movementState from
 * 0 to 2. The static fields are the state shared with the screen, which reads them and changes
 * switches, modes and counters through them.
 */
package com.meltano.gpstrakker2;

import android.Manifest;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class backgroundservice extends Service implements LocationListener, SensorEventListener
{
    /**
     * Set in onCreate and null until then.
     */
    public static SharedPreferences preferences = null;

    public static int activityVisible = 0;
    public static int userRights = 0;

    /**
     * Loaded in onCreate; when nothing has been saved, the three visibility flags default to 1 and
     * the three detection switches to 0.
     */
    public static int eventsButtonsVisible = 1;
    public static int workButtonsVisible = 1;
    public static int delegButtonsVisible = 1;
    public static int moveDetectEnabled = 0;
    public static int vibrationEnabled = 0;
    public static int netMoveDetectEnabled = 0;

    public static int workMode = 0;
    public static long workStart = 0;
    public static int workStatus = 0;
    /**
     * These change counters and the event counts below are neither saved nor restored, so they
     * start at 0 in each process, equal to seenChanges, and the first pass does not vibrate.
     */
    public static int workModeChanges = 0;
    public static int workStateChanges = 0;
    public static int workplace = 0;
    public static int delegMode = 0;
    public static long delegStart = 0;
    public static int delegModeChanges = 0;
    public static int event1Count = 0;
    public static int event2Count = 0;

    public static int gpsEnabled = 0;
    /**
     * 0, 1 or 2, set on each pass; GPS and network updates are requested only when it is above 0.
     */
    public static int locationPermission = 0;
    public static int airplaneMode = 0;
    /**
     * Holds the standby bucket on Android 9 and later; on older versions it stays 0.
     */
    public static int batteryOptimization = 0;
    public static double latitude = 0;
    public static double longitude = 0;
    /**
     * Phone-clock millis when the last GPS fix arrived, 0 until the first, which infoText shows as
     * a dash.
     */
    public static long lastGpsTime = 0;
    public static int inRoom = 0;
    /**
     * 0 still, 1 moving by GPS speed, 2 moving by accelerometer or network; only a GPS fix brings
     * it back to 0.
     */
    public static int movementState = 0;

    /**
     * Rebuilt on every pass; the position reads 0.0, 0.0 until the first fix.
     */
    public static String infoText = "";
    public static String pin = "";
    public static String newestVersion = "";
    public static String appVersion = "";

    /**
     * Created in onCreate on the main thread, so checkRunnable runs there, as do the location and
     * sensor callbacks registered without a looper or handler; this class therefore writes the
     * static fields from one thread only.
     */
    private Handler handler;
    private LocationManager locationManager = null;
    /**
     * Set once GPS updates are requested and never reset in this class, so each service instance
     * requests them at most once.
     */
    private int gpsRequested = 0;
    private SensorManager sensorManager = null;
    /**
     * This flag and netRequested record whether the accelerometer and network listeners are
     * attached, so a pass registers or removes them only when their switch has changed.
     */
    private int sensorListening = 0;
    private int netRequested = 0;
    /**
     * The previous network fix; null until the first fix after the switch is turned on, and that
     * fix only becomes the reference.
     */
    private Location lastNetLocation = null;
    /**
     * Counter sum seen on the last pass, compared with the new sum to decide on vibration.
     */
    private int seenChanges = 0;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Restore what MainActivity saved, so a restart shows the same state.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        netMoveDetectEnabled = preferences.getInt("netmovedetenabled", 0);
        vibrationEnabled = preferences.getInt("wibracjaenabled", 0);
        moveDetectEnabled = preferences.getInt("dodczujnikiruchu", 0);
        delegButtonsVisible = preferences.getInt("delegButtonsVisible", 1);
        workButtonsVisible = preferences.getInt("workButtonsVisible", 1);
        eventsButtonsVisible = preferences.getInt("eventsButtonsVisible", 1);
        delegMode = preferences.getInt("delegmode", 0);
        delegStart = preferences.getLong("delegstart", 0);
        workMode = preferences.getInt("workmode", 0);
        workStart = preferences.getLong("workstart", 0);
        workplace = preferences.getInt("workplace", 0);

        try
        {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            appVersion = "";
        }

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        handler = new Handler();
        // The managers must be set before the first pass, which uses them; post only queues
        // checkRunnable, so that pass runs after onCreate returns.
        handler.post(checkRunnable);
    }

    // Reads the phone's state into the fields that the screen shows, and reposts itself every
    // 1000 ms.
    private final Runnable checkRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 1 : 0;

            // 0 means no location permission, 1 only while the app is in use, and 2 also in the
            // background, which Android before 10 gives with the location permission itself.
            if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                locationPermission = 0;
            else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
                locationPermission = 2;
            else
                locationPermission = 1;

            // The permission may be granted after the start, so GPS updates are asked for on the
            // first pass that has it.
            if(locationPermission > 0 && gpsRequested == 0)
            {
                // Every 1000 ms with no minimum distance, so fixes keep coming for a still phone;
                // they arrive in this service's onLocationChanged.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, backgroundservice.this);
                gpsRequested = 1;
            }

            // The setup switches take effect here, within a second of being changed.
            if(moveDetectEnabled == 1 && sensorListening == 0)
            {
                sensorManager.registerListener(backgroundservice.this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
                sensorListening = 1;
            }
            else if(moveDetectEnabled == 0 && sensorListening == 1)
            {
                // Removes this listener from every sensor, which here is only the accelerometer.
                sensorManager.unregisterListener(backgroundservice.this);
                sensorListening = 0;
            }

            // netListener is a separate object, so removing it below leaves this service's GPS
            // updates in place.
            if(netMoveDetectEnabled == 1 && locationPermission > 0 && netRequested == 0)
            {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, netListener);
                netRequested = 1;
            }
            else if(netMoveDetectEnabled == 0 && netRequested == 1)
            {
                locationManager.removeUpdates(netListener);
                // Dropping the last network fix keeps a fix from before the switch went off out of
                // the next comparison.
                lastNetLocation = null;
                netRequested = 0;
            }

            // The counters only grow, so a new sum means the screen changed a mode or counted an
            // event since the last pass.
            int changes = workModeChanges + delegModeChanges + workStateChanges + event1Count + event2Count;
            // For example, a tap that raises event1Count from 0 to 1 moves the sum from 0 to 1
            // and, with vibration on, gives one 200 ms vibration; two changes within one second
            // give a single vibration.
            if(vibrationEnabled == 1 && changes != seenChanges)
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200);
            // Updated even with vibration off, so turning vibration on later does not vibrate for
            // older changes.
            seenChanges = changes;

            // 1 when airplane mode is on; 0 also when the setting is absent.
            airplaneMode = Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);

            // The standby bucket: 10 is the active bucket, higher ones limit the app more.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                batteryOptimization = ((UsageStatsManager) getSystemService(USAGE_STATS_SERVICE)).getAppStandbyBucket();

            // Formats in the zone MyApplicationClass stored, which its onCreate sets before it
            // starts this service.
            DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            timeFormat.setTimeZone(MyApplicationClass.timeZone);
            infoText = "Wersja: " + appVersion
                    + "\nPozycja: " + latitude + ", " + longitude
                    + "\nOstatni GPS: " + (lastGpsTime == 0 ? "-" : timeFormat.format(new Date(lastGpsTime)))
                    + "\nZdarzenie 1: " + event1Count
                    + "\nZdarzenie 2: " + event2Count;

            // Scheduled 1000 ms after this pass ends, and this class never removes it, so polling
            // lasts as long as the main looper runs.
            handler.postDelayed(checkRunnable, 1000);
        }
    };

    @Override
    public void onLocationChanged(Location location)
    {
        // Only GPS fixes arrive here, since network fixes go to netListener.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // Time of arrival on the phone clock, not the fix's own time.
        lastGpsTime = new Date().getTime();
        // A fix less accurate than 30 m is taken as one from inside a building.
        inRoom = location.getAccuracy() > 30 ? 1 : 0;
        // Speed is in metres per second: 2 gives 1, while 0 or a fix without speed gives 0, which
        // also clears a 2 set by the accelerometer or network.
        movementState = location.getSpeed() >= 1 ? 1 : 0;
    }

    // Movement seen by the accelerometer or the network, while GPS says still, is movementState 2.
    // The next GPS fix sets the state from its speed again.
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Magnitude of acceleration including gravity, about 9.81 at rest; for (0, 3, 13) it is
        // √178 ≈ 13.34, which is 3.54 off gravity and over the 1.5 threshold.
        double size = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
        // Acts only from state 0, so movement already reported by GPS (1) is never replaced.
        if(movementState == 0 && Math.abs(size - SensorManager.GRAVITY_EARTH) > 1.5)
            movementState = 2;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    // Network fixes only tell movement: farther apart than the larger of their accuracies. They
    // leave the position to GPS.
    private final LocationListener netListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            // For two fixes each accurate to 100 m, they must be over 100 m apart to count; the
            // first fix after the switch turns on only sets lastNetLocation.
            if(movementState == 0 && lastNetLocation != null && location.distanceTo(lastNetLocation) > Math.max(location.getAccuracy(), lastNetLocation.getAccuracy()))
                movementState = 2;
            // Kept even when no movement was flagged, so each fix is compared with the one before
            // it, not with the first.
            lastNetLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }
    };

    // Android before 11 calls these without a default body.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is refused; the service is only started, by MyApplicationClass.
        return null;
    }
}
