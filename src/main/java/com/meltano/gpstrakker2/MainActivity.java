/*
 * Main screen of a GPS-based work tracker. User taps change static fields on backgroundservice and
 * are saved through its preferences, and once a second every control is redrawn from those same
 * fields. onCreate restores the user-rights flag, binds the views and installs all listeners.
 * onResume starts refreshRunnable on a main-thread Handler and onPause stops it;
 * backgroundservice.activityVisible tells the runnable whether to post itself again. Because the
 * listeners write and the runnable reads the same shared fields, a value changed by other code
 * shows on screen within about a second. The action buttons appear only while a recent non-zero
 * fix exists.
 */
package com.meltano.gpstrakker2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

/**
 * Activity with public references to its views; they are null until onCreate assigns them, so no
 * listener or refreshRunnable may run before onCreate.
 */
@SuppressLint({"DefaultLocale"})
public class MainActivity extends Activity
{
    // Shows backgroundservice.infoText, but only while VISIBLE; refreshRunnable clears it while
    // hidden, and infoDialogButton toggles its visibility.
    public TextView mainText = null;
    // Fix state line; refreshRunnable blanks it whenever any warning other than the battery one is
    // shown.
    public TextView gpsStatusText = null;
    // Red banner naming the single highest-priority problem; a tap on it opens the explanation
    // dialog or the app settings page.
    public TextView rightsWarning = null;
    public Button privacyPolicyButton = null;
    public Button infoDialogButton = null;
    public Button event1Button = null;
    public Button event2Button = null;
    // Shows either the PIN or a new-version notice, with the PIN taking precedence, and is GONE
    // when there is neither.
    public TextView pinText = null;

    // Tab buttons; each tab click leaves exactly one of the three panels visible.
    public ImageButton mainViewButton = null;
    public ImageButton infoButton = null;

    // Three panels used as tabs: main, info (with the WebView) and setup.
    public ScrollView mainScroll = null;
    public ScrollView infoScroll = null;
    public WebView infoWebView = null;

    public ScrollView setupScroll = null;
    public ImageButton setupButton = null;
    public Button closeAppButton = null;
    public Button setPackageButton = null;

    public Button workModeDescButton = null;
    public Button delegModeDescButton = null;
    public Button workToggleButton = null;
    public Button delegToggleButton = null;

    // Each switch mirrors one 0/1 flag on backgroundservice; clicks write the flag and
    // refreshRunnable re-checks the switch from it every second.
    public SwitchMaterial eventsButtonsSwitch = null;
    public SwitchMaterial workButtonsSwitch = null;
    public SwitchMaterial delegButtonsSwitch = null;
    public SwitchMaterial moveDetectSwitch = null;
    public SwitchMaterial vibrationSwitch = null;
    public SwitchMaterial netMoveDetectSwitch = null;

    // Selects the workplace code: 2, 3, 4 and 5 for the four named radios, and 1 for "other" or
    // any unknown id.
    public RadioGroup workplaceGroup = null;

    // Static, and replaced on every onCreate; refreshRunnable posts itself through it, and onPause
    // removes the pending post from it.
    private static Handler handler;

    // Set to 1 after the manual page is first loaded into infoWebView, so later info-tab clicks do
    // not reload it.
    public int instructionLoaded = 0;

    // Compares dotted numeric versions part by part as integers and returns -1, 0 or 1. The first
    // differing part decides: "2.3" vs "2.10" compares 3 with 10 and returns -1. If the shared
    // parts are equal, the longer string wins, so "1.2" vs "1.2.0" returns -1. A part that is not
    // an integer, including the empty part from "" or "1..2", makes Integer.valueOf throw
    // NumberFormatException.
    public int compareVersions(String v1, String v2)
    {
        String[] v1Parts = v1.split("\\.");
        String[] v2Parts = v2.split("\\.");
        int minLength = Math.min(v1Parts.length, v2Parts.length);
        int result = 0;

        // Only the common prefix is walked, so arrays of different length never index out of
        // range.
        for (int i = 0; i < minLength; i++)
        {
            int v1Part = Integer.valueOf(v1Parts[i]);
            int v2Part = Integer.valueOf(v2Parts[i]);
            if (v1Part < v2Part)
            {
                result = -1;
                break;
            } else if (v1Part > v2Part)
            {
                result = 1;
                break;
            }
        }

        // Tie-break by part count, reached only when no common part differed.
        if (result == 0 && v1Parts.length != v2Parts.length)
        {
            if (v1Parts.length > v2Parts.length)
            {
                result = 1;
            } else
            {
                result = -1;
            }
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The rights flag is read from the default shared preferences before the layout is built,
        // so the exit check below can use it.
        super.onCreate(savedInstanceState);
        // Restore saved state
        SharedPreferences savedSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (savedSharedPreferences.contains("userrights"))
            backgroundservice.userRights = savedSharedPreferences.getInt("userrights", 0);

        // When an exit was requested and the rights explanation has already been shown, the
        // activity is backed out of at once. Setup still continues below, and the request flag is
        // cleared so the next launch is not affected.
        if(backgroundservice.userRights == 1 && MyApplicationClass.exitRequested == 1)
        {
            super.onBackPressed();
        }

        MyApplicationClass.exitRequested = 0;

        // Every findViewById below depends on this layout; ids missing from it leave the field
        // null and fail at the first use.
        setContentView(R.layout.activity_main);

        event1Button = findViewById(R.id.button1);
        event2Button = findViewById(R.id.button2);
        infoDialogButton = findViewById(R.id.infodiag);

        mainText = findViewById(R.id.textView);
        gpsStatusText = findViewById(R.id.polestat);
        rightsWarning = findViewById(R.id.rights);
        privacyPolicyButton = findViewById(R.id.politykaprywatnosci);
        pinText = findViewById(R.id.pin);

        infoScroll = findViewById(R.id.infoscroll);

        mainScroll = findViewById(R.id.oknoglowne);

        mainViewButton = findViewById(R.id.mainview);
        infoButton = findViewById(R.id.informacje);
        infoWebView = findViewById(R.id.webviewinfo);

        setupScroll = findViewById(R.id.setup);
        setupButton = findViewById(R.id.setupbutton);
        closeAppButton = findViewById(R.id.closeapp);
        setPackageButton = findViewById(R.id.setpackage);

        workModeDescButton = findViewById(R.id.workmodedesc);
        delegModeDescButton = findViewById(R.id.delegmodedesc);
        workToggleButton = findViewById(R.id.tpmode);
        delegToggleButton = findViewById(R.id.tdmode);

        eventsButtonsSwitch = findViewById(R.id.switchEventsButtons);
        workButtonsSwitch = findViewById(R.id.switchWorkButtons);
        delegButtonsSwitch = findViewById(R.id.switchDelegButtons);
        moveDetectSwitch = findViewById(R.id.switchmovedet);
        vibrationSwitch = findViewById(R.id.wibracja);
        netMoveDetectSwitch = findViewById(R.id.netmovedet);

        workplaceGroup = findViewById(R.id.miejscepracy);

        // Underlines the privacy-policy button text so it reads as a link.
        privacyPolicyButton.setPaintFlags(privacyPolicyButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Handler() binds to the calling thread's looper, which here is the main thread, so
        // refreshRunnable may touch views.
        handler = new Handler();

        netMoveDetectSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Each switch listener stores isChecked as 1 or 0 in the shared field and saves it
                // with apply(), which writes asynchronously. A later refreshRunnable pass
                // re-checks the switch from the field, so the field is the source of truth.
                backgroundservice.netMoveDetectEnabled = netMoveDetectSwitch.isChecked() ? 1 : 0;
                SharedPreferences.Editor spEdit = backgroundservice.preferences.edit();
                spEdit.putInt("netmovedetenabled", backgroundservice.netMoveDetectEnabled);
                spEdit.apply();
            }
        });

        vibrationSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                backgroundservice.vibrationEnabled = vibrationSwitch.isChecked() ? 1 : 0;
                SharedPreferences.Editor spEdit = backgroundservice.preferences.edit();
                spEdit.putInt("wibracjaenabled", backgroundservice.vibrationEnabled);
                spEdit.apply();
            }
        });

        moveDetectSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                backgroundservice.moveDetectEnabled = moveDetectSwitch.isChecked() ? 1 : 0;
                SharedPreferences.Editor spEdit = backgroundservice.preferences.edit();
                spEdit.putInt("dodczujnikiruchu", backgroundservice.moveDetectEnabled);
                spEdit.apply();
            }
        });

        delegButtonsSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                backgroundservice.delegButtonsVisible = delegButtonsSwitch.isChecked() ? 1 : 0;
                SharedPreferences.Editor spEdit = backgroundservice.preferences.edit();
                spEdit.putInt("delegButtonsVisible", backgroundservice.delegButtonsVisible);
                spEdit.apply();
            }
        });

        workButtonsSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                backgroundservice.workButtonsVisible = workButtonsSwitch.isChecked() ? 1 : 0;
                SharedPreferences.Editor spEdit = backgroundservice.preferences.edit();
                spEdit.putInt("workButtonsVisible", backgroundservice.workButtonsVisible);
                spEdit.apply();
            }
        });

        eventsButtonsSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                backgroundservice.eventsButtonsVisible = eventsButtonsSwitch.isChecked() ? 1 : 0;
                SharedPreferences.Editor spEdit = backgroundservice.preferences.edit();
                spEdit.putInt("eventsButtonsVisible", backgroundservice.eventsButtonsVisible);
                spEdit.apply();
            }
        });

        setPackageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final Intent i = new Intent();
                // Opens the system settings page for this package, where the user can grant
                // permissions or change battery settings.
                i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.parse("package:" + getPackageName()));
                startActivity(i);
            }
        });

        closeAppButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Close the application?");

                // Choosing Yes ends the whole process, including any work running in it, not just
                // this screen; No only closes the dialog.
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        android.os.Process.killProcess(android.os.Process.myPid());
                        finish();
                        System.exit(0);
                    }
                });

                builder.setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        });

        delegToggleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Entering delegation records the current epoch milliseconds as its start and
                // leaving resets the start to 0. For example, the first tap stores mode 1 with the
                // current time, and the second tap stores mode 0 with start 0.
                long ts = (new Date()).getTime();
                if(backgroundservice.delegMode == 1)
                {
                    backgroundservice.delegMode = 0;
                    ts = 0;
                }
                else
                {
                    backgroundservice.delegMode = 1;
                }

                backgroundservice.delegStart = ts;

                // Counts every toggle so other code reading backgroundservice can detect that a
                // mode change happened, even if the mode flips back before it looks.
                backgroundservice.delegModeChanges++;

                SharedPreferences.Editor spEdit = backgroundservice.preferences.edit();
                spEdit.putInt("delegmode", backgroundservice.delegMode);
                spEdit.putLong("delegstart", backgroundservice.delegStart);
                spEdit.apply();

                Toast.makeText(getApplicationContext(), "Zmiana trybu delegacji", Toast.LENGTH_SHORT).show();
            }
        });

        workToggleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same pattern as delegation, but both directions also reset workStatus to 0. Both
                // the mode-change and state-change counters are bumped, and only the mode and
                // start time are saved, not workStatus.
                long ts = (new Date()).getTime();
                if(backgroundservice.workMode == 1)
                {
                    backgroundservice.workMode = 0;
                    backgroundservice.workStatus = 0;
                    ts = 0;
                }
                else
                {
                    backgroundservice.workMode = 1;
                    backgroundservice.workStatus = 0;
                }

                backgroundservice.workStart = ts;
                backgroundservice.workModeChanges++;
                backgroundservice.workStateChanges++;

                SharedPreferences.Editor spEdit = backgroundservice.preferences.edit();
                spEdit.putInt("workmode", backgroundservice.workMode);
                spEdit.putLong("workstart", backgroundservice.workStart);
                spEdit.apply();

                Toast.makeText(getApplicationContext(), "Zmiana trybu pracy", Toast.LENGTH_SHORT).show();
            }
        });

        workplaceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Starts at 1 so an id matching no radio, such as -1 when the group is cleared,
                // falls to the "other" code.
                int workplaceCode = 1;
                if(checkedId == R.id.radio_hq)
                    workplaceCode = 2;
                if(checkedId == R.id.radio_ho)
                    workplaceCode = 3;
                if(checkedId == R.id.radio_mobile)
                    workplaceCode = 4;
                if(checkedId == R.id.radio_standby)
                    workplaceCode = 5;
                if(checkedId == R.id.radio_other)
                    workplaceCode = 1;

                // refreshRunnable calls workplaceGroup.check() from the stored code, which fires
                // this listener. Returning when the code is unchanged keeps those programmatic
                // checks from counting a state change, saving again or showing a toast.
                if(backgroundservice.workplace == workplaceCode)
                {
                    return;
                }

                backgroundservice.workplace = workplaceCode;
                // A workplace change counts as a work-state change only while work mode is on.
                if(backgroundservice.workMode > 0)
                    backgroundservice.workStateChanges++;

                SharedPreferences.Editor spEdit = backgroundservice.preferences.edit();
                spEdit.putInt("workplace", backgroundservice.workplace);
                spEdit.apply();

                Toast.makeText(getApplicationContext(), "Zmiana miejsca pracy", Toast.LENGTH_SHORT).show();

            }
        });

        infoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Loads the manual into the WebView only the first time the info tab is opened;
                // later opens show whatever page the WebView already holds.
                if(instructionLoaded == 0)
                {
                    infoWebView.loadUrl("https://worktrack.example/manual/");
                    instructionLoaded = 1;
                }
                infoScroll.setVisibility(View.VISIBLE);
                mainScroll.setVisibility(View.GONE);
                setupScroll.setVisibility(View.GONE);
            }
        });

        setupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                infoScroll.setVisibility(View.GONE);
                mainScroll.setVisibility(View.GONE);
                setupScroll.setVisibility(View.VISIBLE);
            }
        });

        mainViewButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                infoScroll.setVisibility(View.GONE);
                mainScroll.setVisibility(View.VISIBLE);
                setupScroll.setVisibility(View.GONE);
            }
        });

        privacyPolicyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Hands the privacy-policy address to whatever app handles ACTION_VIEW for web
                // links.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://worktrack.example/privacy-policy/"));
                startActivity(intent);
            }
        });

        rightsWarning.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The first tap explains why location is collected in the background, offering
                // settings or cancel. userRights is set to 1 and saved right after show(), which
                // does not wait for a choice, so the explanation appears once whichever button is
                // pressed. Later taps go straight to the settings page.
                if(backgroundservice.userRights == 0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage("Aplikacja WorkTrack gromadzi dane o lokalizacji, aby umożliwić działanie funkcji rejestracji czasu i miejsca pracy nawet wtedy, gdy aplikacja jest zamknięta lub nieużywana.");
                    builder.setPositiveButton("Przydziel uprawnienia", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            final Intent i = new Intent();
                            i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(i);
                        }
                    });
                    builder.setNegativeButton("Anuluj", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                    builder.show();

                    backgroundservice.userRights = 1;
                    SharedPreferences.Editor spEdit = backgroundservice.preferences.edit();
                    spEdit.putInt("userrights", backgroundservice.userRights);
                    spEdit.apply();
                }
                else
                {
                    final Intent i = new Intent();
                    i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                }
            }
        });

        event1Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Coordinates of exactly 0,0 are treated as "no fix", matching refreshRunnable.
                // The counter only increments when a position is known; the matching toast is
                // shown either way.
                if(backgroundservice.latitude == 0 && backgroundservice.longitude == 0)
                {
                    Toast.makeText(getApplicationContext(), "Brak danych GPS", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    backgroundservice.event1Count++;
                    Toast.makeText(getApplicationContext(), "Zdarzenie 1", Toast.LENGTH_SHORT).show();
                }
            }
        });

        event2Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same rule as the first event button, but it counts into event2Count.
                if(backgroundservice.latitude == 0 && backgroundservice.longitude == 0)
                {
                    Toast.makeText(getApplicationContext(), "Brak danych GPS", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    backgroundservice.event2Count++;
                    Toast.makeText(getApplicationContext(), "Zdarzenie 2", Toast.LENGTH_SHORT).show();
                }
            }
        });

        infoDialogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Switches between VISIBLE and INVISIBLE; INVISIBLE keeps the text's layout space.
                // Any other state, such as GONE, becomes INVISIBLE on the first tap.
                mainText.setVisibility(mainText.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
            }
        });

    }


    // Syncs the whole UI from backgroundservice fields. It reposts itself every 1000 ms while
    // activityVisible is 1; onPause removes the pending run, so the chain stops there.
    public final Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Re-checking the switches from the fields undoes any switch state whose click did not
            // reach the field, and picks up values changed elsewhere.
            eventsButtonsSwitch.setChecked(backgroundservice.eventsButtonsVisible == 1);
            workButtonsSwitch.setChecked(backgroundservice.workButtonsVisible == 1);
            delegButtonsSwitch.setChecked(backgroundservice.delegButtonsVisible == 1);
            moveDetectSwitch.setChecked(backgroundservice.moveDetectEnabled == 1);
            vibrationSwitch.setChecked(backgroundservice.vibrationEnabled == 1);
            netMoveDetectSwitch.setChecked(backgroundservice.netMoveDetectEnabled == 1);

            // Each code from 1 to 5 checks its radio; any other value leaves the current selection
            // alone.
            if(backgroundservice.workplace == 2)
                workplaceGroup.check(R.id.radio_hq);
            if(backgroundservice.workplace == 3)
                workplaceGroup.check(R.id.radio_ho);
            if(backgroundservice.workplace == 4)
                workplaceGroup.check(R.id.radio_mobile);
            if(backgroundservice.workplace == 5)
                workplaceGroup.check(R.id.radio_standby);
            if(backgroundservice.workplace == 1)
                workplaceGroup.check(R.id.radio_other);

            if(mainText.getVisibility() == View.VISIBLE)
                mainText.setText(backgroundservice.infoText);
            else
                mainText.setText("");

            // Hidden on every pass and shown again below only for the two permission warnings, so
            // it never stays up after the problem is gone.
            privacyPolicyButton.setVisibility(View.GONE);

            // Picks one warning by priority, with each later test skipped once a code is set: GPS
            // off 1, no location permission 2, on Android 11 and later a permission level other
            // than 2 gives 3, airplane mode 4, battery optimization above 10 gives 5. For example,
            // GPS off plus airplane mode shows only warning 1.
            int gpsWarning = 0;
            if(backgroundservice.gpsEnabled == 0)
                gpsWarning = 1;
            if(gpsWarning == 0 && backgroundservice.locationPermission == 0)
                gpsWarning = 2;
            if(gpsWarning == 0 && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && backgroundservice.locationPermission != 2)
                gpsWarning = 3;
            if(gpsWarning == 0 && backgroundservice.airplaneMode == 1)
                gpsWarning = 4;
            if(gpsWarning == 0 && backgroundservice.batteryOptimization > 10)
                gpsWarning = 5;
            if(gpsWarning > 0)
            {
                rightsWarning.setBackgroundColor(Color.parseColor("#ff0000"));
                rightsWarning.setVisibility(View.VISIBLE);

                if(gpsWarning == 1)
                    rightsWarning.setText(R.string.gps_disabled);
                else if(gpsWarning == 2)
                {
                    rightsWarning.setText(R.string.no_gps_perm);
                    privacyPolicyButton.setVisibility(View.VISIBLE);
                }
                else if(gpsWarning == 3)
                {
                    rightsWarning.setText(R.string.no_back_gps_perm);
                    privacyPolicyButton.setVisibility(View.VISIBLE);
                }
                else if(gpsWarning == 4)
                    rightsWarning.setText(R.string.airplane);
                else if(gpsWarning == 5)
                    rightsWarning.setText(R.string.batteryoptym);
            }
            else
            {
                rightsWarning.setVisibility(View.GONE);
            }

            // Delegation shows its start as date and time in MyApplicationClass.timeZone, while
            // work mode below shows only the hour and minute.
            if(backgroundservice.delegMode == 1)
            {
                Date startDate = new Date(backgroundservice.delegStart);
                DateFormat startFormat = new SimpleDateFormat("yy-MM-dd HH:mm");
                startFormat.setTimeZone(MyApplicationClass.timeZone);
                String startText = startFormat.format(startDate);
                delegModeDescButton.setText(getString(R.string.deleg_mode) + ":\n" + getString(R.string.deleg_mode_work) + "\n" + startText);
                delegToggleButton.setText(R.string.finish_deleg);
            }
            else
            {
                delegModeDescButton.setText(getString(R.string.deleg_mode) + ":\n" + getString(R.string.deleg_mode_rest));
                delegToggleButton.setText(R.string.deleg_start);
            }

            if(backgroundservice.workMode == 1)
            {
                Date startDate = new Date(backgroundservice.workStart);
                DateFormat startFormat = new SimpleDateFormat("HH:mm");
                startFormat.setTimeZone(MyApplicationClass.timeZone);
                String startText = startFormat.format(startDate);
                workModeDescButton.setText(getString(R.string.work_mode) + ":\n" + getString(R.string.work_mode_work) + " " + startText);
                workToggleButton.setText(R.string.finish_job);
            }
            else
            {
                workModeDescButton.setText(getString(R.string.work_mode) + ":\n" + getString(R.string.workmode_rest));
                workToggleButton.setText(R.string.work_start);
            }

            // The PIN outranks the update notice. The notice needs a non-empty newestVersion that
            // compareVersions ranks above appVersion; for example, app "2.3" and newest "2.10"
            // show it.
            if(!Objects.equals(backgroundservice.pin, ""))
            {
                pinText.setText("PIN: " + backgroundservice.pin);
                pinText.setVisibility(View.VISIBLE);
            }
            else if(!Objects.equals(backgroundservice.newestVersion, "") && compareVersions(backgroundservice.appVersion, backgroundservice.newestVersion) < 0)
            {
                pinText.setText("Nowa wersja " + backgroundservice.newestVersion);
                pinText.setVisibility(View.VISIBLE);
            }
            else
            {
                pinText.setText("");
                pinText.setVisibility(View.GONE);
            }

            // Status rules: any warning but 5 blanks the line. More than 900000 ms (15 minutes)
            // since lastGpsTime shows stale data; a lastGpsTime of 0 is always stale. Otherwise,
            // both coordinates 0 shows no data, and anything else is a live fix.
            boolean hasFix = false;
            long ms = new Date().getTime();
            if(gpsWarning > 0 && gpsWarning != 5)
            {
                gpsStatusText.setText("");
            }
            else if(ms - backgroundservice.lastGpsTime > 900000)
            {
                gpsStatusText.setTextColor(Color.parseColor("#ff1010"));
                gpsStatusText.setText("Brak aktualnych danych GPS");
            }
            else if(backgroundservice.latitude != 0 || backgroundservice.longitude != 0)
            {
                // Only this branch, a recent fix with non-zero coordinates, sets hasFix. Every
                // other case hides the action buttons below.
                hasFix = true;
                // inRoom outranks movement state; states 0 and 1 and any other value get three
                // different greens, and states other than 0 share the "moving" text.
                if(backgroundservice.inRoom == 1)
                {
                    gpsStatusText.setTextColor(Color.parseColor("#ff1010"));
                    gpsStatusText.setText(R.string.in_room);
                }
                else if(backgroundservice.movementState == 0)
                {
                    gpsStatusText.setTextColor(Color.parseColor("#20a020"));
                    gpsStatusText.setText(R.string.outside);
                }
                else if(backgroundservice.movementState == 1)
                {
                    gpsStatusText.setTextColor(Color.parseColor("#40ff40"));
                    gpsStatusText.setText(R.string.moving);
                }
                else
                {
                    gpsStatusText.setTextColor(Color.parseColor("#80ff80"));
                    gpsStatusText.setText(R.string.moving);
                }
            }
            else
            {
                gpsStatusText.setTextColor(Color.parseColor("#ff1010"));
                gpsStatusText.setText(R.string.no_gps_data);
            }

            // Availability first: a live fix shows all seven controls and no fix hides them. The
            // per-group switches below then hide their groups, so a control shows only with a fix
            // and with its group enabled. Swapping these two blocks would let a fix override the
            // user's choice.
            if(hasFix)
            {
                // Visibility is changed only when it differs, avoiding a redundant layout request
                // on each one-second pass.
                if (event1Button.getVisibility() == View.GONE)
                    event1Button.setVisibility(View.VISIBLE);
                if (event2Button.getVisibility() == View.GONE)
                    event2Button.setVisibility(View.VISIBLE);
                if (workplaceGroup.getVisibility() == View.GONE)
                    workplaceGroup.setVisibility(View.VISIBLE);
                if (workToggleButton.getVisibility() == View.GONE)
                    workToggleButton.setVisibility(View.VISIBLE);
                if (workModeDescButton.getVisibility() == View.GONE)
                    workModeDescButton.setVisibility(View.VISIBLE);
                if (delegToggleButton.getVisibility() == View.GONE)
                    delegToggleButton.setVisibility(View.VISIBLE);
                if (delegModeDescButton.getVisibility() == View.GONE)
                    delegModeDescButton.setVisibility(View.VISIBLE);
            }
            else
            {
                if (event1Button.getVisibility() == View.VISIBLE)
                    event1Button.setVisibility(View.GONE);
                if (event2Button.getVisibility() == View.VISIBLE)
                    event2Button.setVisibility(View.GONE);
                if (workplaceGroup.getVisibility() == View.VISIBLE)
                    workplaceGroup.setVisibility(View.GONE);
                if (workToggleButton.getVisibility() == View.VISIBLE)
                    workToggleButton.setVisibility(View.GONE);
                if (workModeDescButton.getVisibility() == View.VISIBLE)
                    workModeDescButton.setVisibility(View.GONE);
                if (delegToggleButton.getVisibility() == View.VISIBLE)
                    delegToggleButton.setVisibility(View.GONE);
                if (delegModeDescButton.getVisibility() == View.VISIBLE)
                    delegModeDescButton.setVisibility(View.GONE);
            }

            // The event group covers only the two event buttons; the work group below also hides
            // the workplace radios.
            if(backgroundservice.eventsButtonsVisible == 0)
            {
                if(event1Button.getVisibility() == View.VISIBLE)
                {
                    event1Button.setVisibility(View.GONE);
                }
                if(event2Button.getVisibility() == View.VISIBLE)
                {
                    event2Button.setVisibility(View.GONE);
                }
            }
            if(backgroundservice.workButtonsVisible == 0)
            {
                if (workToggleButton.getVisibility() == View.VISIBLE)
                    workToggleButton.setVisibility(View.GONE);
                if (workModeDescButton.getVisibility() == View.VISIBLE)
                    workModeDescButton.setVisibility(View.GONE);
                if (workplaceGroup.getVisibility() == View.VISIBLE)
                    workplaceGroup.setVisibility(View.GONE);
            }
            if(backgroundservice.delegButtonsVisible == 0)
            {
                if (delegToggleButton.getVisibility() == View.VISIBLE)
                    delegToggleButton.setVisibility(View.GONE);
                if (delegModeDescButton.getVisibility() == View.VISIBLE)
                    delegModeDescButton.setVisibility(View.GONE);
            }

            // Forces a redraw of the status line after its text and color changed.
            gpsStatusText.invalidate();
            // Posts the next pass only while the activity is marked visible; onPause clears the
            // flag and removes any queued pass.
            if(backgroundservice.activityVisible == 1)
                handler.postDelayed(refreshRunnable, 1000);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without adding items, so the options menu has no entries.
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Clearing this flag stops a running refreshRunnable from rescheduling itself, and the
        // pending run is removed so that onResume starts a single chain again.
        backgroundservice.activityVisible = 0;
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The flag is set before posting so the first pass posts the next one; the first refresh
        // runs after one second rather than at once.
        backgroundservice.activityVisible = 1;
        handler.postDelayed(refreshRunnable, 1000);
    }
}
