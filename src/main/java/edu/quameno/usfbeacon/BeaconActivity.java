/*
 * Main screen of a beacon attendance app. On API level 23 and later it asks for coarse location
 * access, lets the user save an id in private preferences and copy it into BeaconBackground.usfId,
 * and keeps a timestamped log in logfile.txt under the app's files directory, shown in a view the
 * user can hide. While resumed, the activity hands itself to the BeaconBackground application
 * object and clears that link on pause. writeLog appends a line to the file, then posts the same
 * line to the on-screen log on the UI thread. callTestService sends a GET through the
 * application's shared Volley queue and logs the result.
 */
package edu.quameno.usfbeacon;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class BeaconActivity extends AppCompatActivity {
    /**
     * Tag for every Logcat message written by this activity.
     */
    public static final String TAG = "XUSFBeacons";
    private BackgroundPowerSaver backgroundPowerSaver;
    private BeaconManager beaconManager;
    CoordinatorLayout snackbarCoordinatorLayout;
    private RegionBootstrap regionBootstrap;
    public static Region region;

    /**
     * Request code passed with the coarse location permission request.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_beacon);
        Toolbar mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mainToolbar);

        Log.d(TAG, "iBeacon create called");

        // The runtime permission check is only needed from API level 23; older versions grant
        // manifest permissions at install time.
        if (Build.VERSION.SDK_INT >= 23 ) {
            if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Android M Permission check
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("This application needs location access");
                builder.setMessage("Please grant it location access so this applicaiton can detect beacons.");
                builder.setPositiveButton(android.R.string.ok, null);
                // The permission request is made only when the explanation dialog is dismissed, so
                // the user reads the reason before the system prompt appears.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // requestPermissions exists only from API level 23, so the call is guarded
                        // here as well as by the outer check.
                        if (Build.VERSION.SDK_INT >= 23 ) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    PERMISSION_REQUEST_COARSE_LOCATION);
                        }
                    }

                });
                builder.show();
            }
        }

        // Preferences file "userinfo" under key "usfid" holds the saved id across launches; the
        // editor is final so the click listener below can reuse it.
        SharedPreferences sharedPref = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        final EditText usfidText = (EditText) findViewById(R.id.usfidText);
        final Button saveButton = (Button) findViewById(R.id.saveButton);
        // Fills the field only when an id was saved earlier; otherwise the field keeps its layout
        // default.
        if (sharedPref.contains("usfid")) {
            usfidText.setText(sharedPref.getString("usfid", ""), TextView.BufferType.EDITABLE);
            sharedPref.getString("usfid","");
        }

        final TextView textLog = (TextView) findViewById(R.id.logView);
        // The log starts hidden; the "log" menu item toggles it.
        textLog.setVisibility(View.GONE);

        try {
            // The outer try catches a missing logfile.txt, because the FileReader constructor
            // throws FileNotFoundException, an IOException; the inner try handles read errors and
            // closes the reader through finally.
            BufferedReader buffer = new BufferedReader(new FileReader(new File(getFilesDir(), "logfile.txt")));
            try {
                StringBuilder sb = new StringBuilder();
                String line = buffer.readLine();

                // Copies the file line by line, adding back the platform line separator that
                // readLine strips.
                while (line != null) {
                    sb.append(line);
                    sb.append(System.lineSeparator());
                    line = buffer.readLine();
                }
                textLog.setText(sb.toString());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                buffer.close();
            }

        } catch (IOException e) {
            textLog.setText("No log file found");

        }

        snackbarCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.snackbarPosition);
        assert saveButton != null;
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

                // Blank input is not saved, so an earlier id stays in place, yet the snackbar
                // below still shows "USFID Saved." in either case.
                if(usfidText.getText() != null && !usfidText.getText().toString().equals("")) {
                    editor.putString("usfid", usfidText.getText().toString());
                    // commit writes synchronously, so the id is on disk before the static
                    // BeaconBackground.usfId is updated.
                    editor.commit();
                    BeaconBackground.usfId = usfidText.getText().toString();
                }

                Snackbar.make(snackbarCoordinatorLayout, "USFID Saved.", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                getSupportActionBar();
            }
        });

        // Edit Text bindings
        if (usfidText != null) {
            usfidText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the IME "Done" action is consumed, by hiding the keyboard; any other
                    // action returns false and gets the default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager inputManager = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(
                                getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        handled = true;

                    }
                    return handled;
                }
            });
        }


    }

    /**
     * Appends one line in the form "yyyy-MM-dd HH:mm:ss -- message" to logfile.txt. The
     * FileOutputStream is opened with append set to true, so earlier entries are kept. The same
     * line is then added to the on-screen log.
     */
    protected void writeLog(final String toWrite) {
        Long now = System.currentTimeMillis();
        // Locale.US keeps the digits and format the same whatever the device locale is.
        SimpleDateFormat datetimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        final String tStamp = datetimeFormatter.format(new Date(now));
        OutputStream out = null;
        OutputStreamWriter osw = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(new File(getFilesDir(), "logfile.txt"), true));

            osw = new OutputStreamWriter(out);
            osw.write(tStamp + " -- " +toWrite + "\n");
            osw.flush();
            // View changes must happen on the UI thread, so the append is posted there; the caller
            // may be on any thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TextView textLog = (TextView) findViewById(R.id.logView);
                        textLog.append("\n" + tStamp + " -- " + toWrite);
                    } catch (Exception ex) {
                        Log.d(TAG, "Couldn't write to text view");
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }


        // out is null only when the stream could not be opened, and then there is nothing to
        // close.
        if (out != null) {
            try {
                out.close();
                osw.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();
    }



    protected boolean isNearRange(double proximity) {
        return false;
    }

    /**
     * A beacon counts as near when the distance is 1.5 or less: 1.5 gives true and 1.6 gives
     * false.
     */
    public boolean isBeaconNear(double currDistance) {
        return (currDistance <= 1.5);
    }

    /**
     * Posts a notification titled "USF Attendance" with the given text. The lights arguments are
     * an ARGB color, 1000 ms on and 2000 ms off.
     */
    public void sendNotification(String msg) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.ic_notify_icon);
        mBuilder.setContentTitle("USF Attendance");
        mBuilder.setContentText(msg);
        mBuilder.setColor(0xff006747);
        mBuilder.setLights(0xff00ff00, 1000, 2000);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        mNotificationManager.notify(1, mBuilder.build());

    }


    @Override
    public void onResume() {
        super.onResume();
        // The application object has to be BeaconBackground, or this cast throws
        // ClassCastException.
        BeaconBackground b = ((BeaconBackground) getApplicationContext());
        b.setBeaconActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BeaconBackground b = ((BeaconBackground) getApplicationContext());
        // Clears the link on pause, so the application object holds this activity only while it is
        // in the foreground.
        b.setBeaconActivity(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.getMenuInflater().inflate(R.menu.log_display, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();

        // The log item toggles the log view and is reported as handled. Other items, including
        // history, fall through to the superclass.
        if (id == R.id.log) {
            TextView textLog = (TextView) findViewById(R.id.logView);
            if (textLog.getVisibility() == View.GONE) {
                textLog.setVisibility(View.VISIBLE);
            } else {
                textLog.setVisibility(View.GONE);
            }
            result = true;
        } else {
            if (id == R.id.history) {
                // Starts HistoryView; the result still comes from the superclass call below.
                Intent showHistory = new Intent(this, HistoryView.class);

                this.startActivity(showHistory);
            }
            result = super.onOptionsItemSelected(item);

        }
        return result;
    }

    public void callTestService(String netidParam) {

        RequestQueue queue = ((BeaconBackground) getApplicationContext()).requestQueue;
        // Uri.encode escapes the netid so characters such as '&' or spaces cannot break the query
        // string. The minor and major values are fixed in the URL.
        String url = "https://beacons.example:8080/beacon-api/test?netid=" + Uri.encode(netidParam) + "&minor=200&major=303";

        StringRequest sendReq = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {
                // On success the response body is written to the log and a notification is posted.
                public void onResponse(String response) {
                    writeLog("Called webservice: "+response);
                    sendNotification("Webservice called.");
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    // On failure only the error message is logged and no notification is shown.
                    writeLog("Error calling webservice: "+error.getMessage());
                }
        });
        // Volley sends the request asynchronously through the shared queue and calls one of the
        // listeners above on the main thread.
        queue.add(sendReq);
    }
}
