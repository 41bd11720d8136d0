/*
 * Runs as the app's Application object to scan for iBeacons with one fixed UUID and turn close
 * sightings into attendance records on a remote service. onCreate configures the beacon manager,
 * restores a saved user ID and binds the beacon service, which later calls onBeaconServiceConnect
 * to start ranging. Each ranged beacon within 1.5 m starts a chain of Volley calls:
 * callRoomService maps major/minor to a room, callBeaconService maps room and time to an event,
 * and callAttendanceService records the user for that event, then notifies and inserts a history
 * row. Log lines go to a registered BeaconActivity when one is set, otherwise to a size-capped
 * file, and a scheduled task pings the service every four hours.
 */
package edu.quameno.usfbeacon;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.RemoteException;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.json.JSONException;
import org.json.JSONObject;

// Keeps the beacon manager active even when the app is not in the foreground
public class BeaconBackground extends Application implements BootstrapNotifier, BeaconConsumer {

    private static final String TAG = "XUSFBeacon";
    /**
     * Held in a field for the life of the Application; the bootstrap delivers didEnterRegion,
     * didExitRegion and didDetermineStateForRegion callbacks for the region passed to it.
     */
    private RegionBootstrap regionBootstrap;
    /**
     * Kept referenced so the library can switch the beacon manager between the foreground and
     * background scan periods set in onCreate as the app's activities become visible or hidden.
     */
    private BackgroundPowerSaver backgroundPowerSaver;
    /**
     * Set on the first didEnterRegion after the process starts and never cleared, so only later
     * entries reach the logging branch.
     */
    private boolean haveDetectedBeaconsSinceBoot = false;
    /**
     * Null until setBeaconActivity is called; while null, writeToLogs sends lines to the local log
     * file instead of an activity.
     */
    private BeaconActivity beaconActivity = null;
    private BeaconManager beaconManager = null;
    /**
     * Only this UUID is fixed in the region; major and minor are passed as null, so any beacon
     * with this UUID matches whatever its other two identifiers are.
     */
    private static String uuid = "7d3ee634-3e16-4e73-9581-282c317cfd6b";
    public static Region region;
    /**
     * Package-visible and static, so it is shared by the scheduled ping and the attendance chain;
     * it stays null until an ID is found in preferences, and both callers skip their work while it
     * is null.
     */
    static String usfId = null;
    RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before scanning starts so background/foreground switching applies from the first
        // scan.
        backgroundPowerSaver = new BackgroundPowerSaver(this);

        // The layout below makes id1 the 16 bytes at 4-19, id2 the two bytes at 20-21 and id3 the
        // two bytes at 22-23; the ranging callback treats id2 as major and id3 as minor.
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // iBeacon advertisement layout
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

        // Times are in milliseconds: in background mode the device scans for 10 s, then waits 30
        // s, so a beacon can go unseen for up to about 30 s.
        beaconManager.setBackgroundBetweenScanPeriod(30000);
        beaconManager.setBackgroundScanPeriod(10000);

        // In foreground mode scans last 30 s with 30 s gaps, so ranging results arrive roughly
        // once a minute.
        beaconManager.setForegroundScanPeriod(30000);
        beaconManager.setForegroundBetweenScanPeriod(30000);

        // Default Region
        region = new Region("USFBeacons", Identifier.parse(uuid),
                null, null);

        Log.d(TAG, " >>>>>>>> iBeacon create service called");
        // Registers this object for region callbacks; region must already be built, because the
        // bootstrap is given the static field's current value.
        regionBootstrap = new RegionBootstrap(this, region);

        SharedPreferences sharedPref = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        sharedPref.edit();
        // The contains check means usfId stays null, not empty, when no ID was ever saved under
        // "usfid" in the "userinfo" preferences.
        if (sharedPref.contains("usfid")) {
            usfId = sharedPref.getString("usfid", "");
        }


        // One RequestQueue, with its dispatcher threads, for all the service calls
        requestQueue = Volley.newRequestQueue(this);

        // Binding is asynchronous; onBeaconServiceConnect runs once the service is ready, and it
        // needs requestQueue, which is created just above.
        beaconManager.bind(this);

        // Ping the attendance service every 4 hours
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // Initial delay 0 means the first run happens right away and then every 4 hours; usfId is
        // read on each run, so an ID set later is used on the next tick. An exception escaping run
        // would cancel all later runs, as scheduleAtFixedRate does.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Ping the attendance service once an ID is saved
                if (usfId != null) {
                    callPingService(usfId);
                }
            }
        }, 0, 4, TimeUnit.HOURS);
    }

    /**
     * Writes one row whose "messageText" column holds the message through HistoryProvider's
     * content URI and returns the URI the resolver gives back for the new row.
     */
    private Uri insertHistory(String message) {
        ContentValues values = new ContentValues();

        // Setting up value to insert
        values.put("messageText", message);

        // Inserting into the content provider, which in turn inserts into DB
        Uri uri = getContentResolver().insert(HistoryProvider.CONTENT_URI, values);

        return uri;
    }


    /**
     * Starts both ranging and monitoring for the entered region; a RemoteException is only
     * printed, and the flag logic below still runs.
     */
    @Override
    public void didEnterRegion(Region region) {
        Log.d(TAG, ">>>>>>>>>>>>>>>> did enter region.");
        try {
            beaconManager.startRangingBeaconsInRegion(region);
            beaconManager.startMonitoringBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The first entry after process start only sets the flag; later entries log to the
        // activity when one is registered and otherwise only to logcat.
        if (!haveDetectedBeaconsSinceBoot) {

            Log.d(TAG, "auto launching MainActivity");

            haveDetectedBeaconsSinceBoot = true;
        } else {
            if (beaconActivity != null) {
                // If the Monitoring Activity is visible, we log info about the beacons we have
                // seen on its display

                writeToLogs("From the background");

            } else {
                Log.d(TAG, "Sending notification.");
            }
        }
    }

    @Override
    public void didExitRegion(Region region) {

    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {

    }

    /**
     * Builds and posts a notification titled "USF Attendance" with the given text, using the
     * compat builder so it works on older platform versions.
     */
    public void sendNotification(String message) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);

        mBuilder.setSmallIcon(R.drawable.ic_notify_icon);
        mBuilder.setContentTitle("USF Attendance");
        mBuilder.setContentText(message);

        // Both values are ARGB colours; setLights blinks the LED on for 1000 ms and off for 2000
        // ms where the device supports it.
        mBuilder.setColor(0xff006747);
        mBuilder.setLights(0xFF00FF00, 1000, 2000);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Every call uses id 1, so a new notification replaces the previous one instead of adding
        // a second.
        mNotificationManager.notify(1, mBuilder.build());
    }

    /**
     * The caller is expected to pass null again when the activity goes away, because writeToLogs
     * calls into whatever object is stored here.
     */
    public void setBeaconActivity(BeaconActivity beaconActivity) {
        this.beaconActivity = beaconActivity;
    }

    /**
     * Beacon Service
     */
    @Override
    public void onBeaconServiceConnect() {
        Log.d(TAG, "?>>?>??>???>>>>>> Service connect called");
        // Must be set before ranging starts below so the first ranging result is delivered to this
        // notifier.
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                writeToLogs("Ranging beacons");
                Log.d(TAG, ">>>>>>>>> found some beacons: " + beacons.size() + " ++ " + region.getId1());
                for (Beacon beacon : beacons) {
                    // Rounds to three decimals for display, for example 1.23456 becomes 1234.56,
                    // which rounds to 1235 and is then divided back to 1.235.
                    double distance = Math.round(beacon.getDistance() * 1000.0) / 1000.0;

                    Log.d(TAG, "distance: " + distance + " " + beacon.getId2() + "/" + beacon.getId3());
                    writeToLogs("distance: " + distance + " " + beacon.getId2() + "/" + beacon.getId3());


                    // The near test uses the unrounded distance, so a beacon at 1.5004 m logs as
                    // 1.5 but is not treated as near.
                    if (isBeaconNear(beacon.getDistance())) {
                        distance = Math.round(beacon.getDistance() * 1000.0) / 1000.0;

                        writeToLogs("distance: " + distance + " " + beacon.getId2() + "/" + beacon.getId3());
                        Log.d(TAG, "distance:> " + distance + " " + beacon.getId2() + "/" + beacon.getId3());

                        // id2 and id3 are passed as major and minor, so every near beacon in each
                        // ranging cycle starts its own room lookup, repeating every cycle while it
                        // stays near.
                        callRoomService(beacon.getId2().toString(), beacon.getId3().toString());
                    }
                }
            }
        });

        try {
            // Uses the static region built in onCreate; a RemoteException is logged through
            // writeToLogs and logcat, and ranging does not start.
            beaconManager.startMonitoringBeaconsInRegion(region);
            beaconManager.startRangingBeaconsInRegion(region);
            Log.d(TAG, ">>>>>>> Successly started ranging");
        } catch (RemoteException e) {
            writeToLogs("Error Starting ranging");
            Log.d(TAG, "Error Starting ranging");
            e.printStackTrace();
        }
    }

    /**
     * The threshold is inclusive: an estimated distance of exactly 1.5 m counts as near, and 1.51
     * m does not.
     */
    public boolean isBeaconNear(double distance) {

        return distance <= 1.5;
    }

    /**
     * Sends a GET with the given netid and fixed minor 200 and major 303; both the response and
     * any error are ignored.
     */
    public void callTestService(final String netid) {

        String url = "https://beacon-service.example:8080/beacon-api/test?netid=" + netid + "&minor=" + 200 + "&major=" + 303;


        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);

    }


    /**
     * Looks up the room for a beacon by major and minor. A successful reply is parsed as a JSON
     * object, and only then does the chain continue to callBeaconService.
     */
    public void callRoomService(final String major, final String minor) {

        String url = "https://beacon-service.example:8080/beacon-api/beacon/major/" + major + "/minor/" + minor;

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        String id;
                        String beaconMajor;
                        String beaconMinor;
                        // This local shadows the static region UUID field, so inside this listener
                        // uuid means the value from the response.
                        String uuid;
                        String room;
                        String extraInfo;
                        String timestamp;

                        writeToLogs("Called room service with major: " + major + " minor: " + minor);

                        if (response != null) {
                            try {

                                // Got a room.
                                JSONObject json_entry = new JSONObject(response);

                                // getString throws JSONException when a key is missing, so all six
                                // keys must be present or the catch below ends the chain without
                                // calling callBeaconService.
                                id = json_entry.getString("id");
                                beaconMajor = json_entry.getString("major");
                                beaconMinor = json_entry.getString("minor");
                                uuid = json_entry.getString("uuid");
                                room = json_entry.getString("room");
                                extraInfo = json_entry.getString("extra_info");

                                // Seconds since the epoch, truncated: 5250 ms becomes "5".
                                // callAttendanceService multiplies it back by 1000 for display.
                                long unixTime = System.currentTimeMillis() / 1000L;
                                timestamp = Long.toString(unixTime);

                                writeToLogs("Beacon found id: " + id + " major: " + beaconMajor + " minor: " + beaconMinor + " uuid: " + uuid + " room: " + room + " extra_info: " + extraInfo);

                                // The room name and the beacon's server id travel on, so the
                                // history row can say where attendance was taken.
                                callBeaconService(room, timestamp, id);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);

    }

    /**
     * Call the beacon service to receive the event id
     */
    public void callBeaconService(final String room, final String timestamp, final String beaconId) {

        // Room and timestamp are concatenated directly into the path and query without encoding.
        String url = "https://beacon-service.example:8080/beacon-api/room/" + room + "/event?timestamp=" + timestamp;
        System.out.println("++++++++++++ > Call is: " + url);
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        writeToLogs("Called beacon service with room: " + room + " timestamp: " + timestamp + " beacon id: " + beaconId);

                        if (response != null) {
                            writeToLogs("--------> Found entry. " + response);
                            Log.d(TAG, "--------> Found entry. " + response);
                            try {

                                String eventId = "";
                                String eventName;

                                // Got an event id.
                                JSONObject json_entry = new JSONObject(response);

                                // The outer catch handles a body that is not a JSON object; this
                                // inner one handles an object lacking "id" or "event_name". In
                                // both cases no attendance call is made, and none is made either
                                // while usfId is null.
                                try {
                                    eventId = json_entry.getString("id");
                                    eventName = json_entry.getString("event_name");

                                    Log.d(TAG, "Found eventid: " + eventId + " event name: " + eventName);

                                    // Record attendance for this event, once an ID is saved
                                    if (usfId != null) {
                                        callAttendanceService(eventId, usfId, room, beaconId, timestamp);
                                    }

                                } catch (JSONException e) {
                                    System.out.println("Event not found.");
                                    writeToLogs("-----> Event not found.");
                                }

                            } catch (JSONException e) {
                                System.out.println("Event not found.");
                                writeToLogs("-----$> Event not found.");
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);

    }


    /**
     * Utility methods to obtain information about mobile device
     */

    private boolean isWifiOn() {

        // The result is true only when the Wi-Fi radio is enabled, whether or not a network is
        // connected.
        boolean wifiOn = false;
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifi.isWifiEnabled()) {
            wifiOn = true;
        }
        return wifiOn;
    }

    private boolean isBluetoothOn() {

        // getDefaultAdapter returns null on devices without Bluetooth, and that case reports false
        // like a disabled adapter.
        BluetoothAdapter m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        boolean bluetoothOn = false;
        if (m_bluetoothAdapter == null) {
            // Device does not support Bluetooth
            bluetoothOn = false;
        } else {
            if (m_bluetoothAdapter.isEnabled()) {
                bluetoothOn = true;
            } else {
                bluetoothOn = false;
            }

        }
        return bluetoothOn;
    }


    /**
     * Send a ping to the attendance service to indicate mobile is alive
     *
     * @param userid the user id to report
     */
    private void callPingService(final String userid) {

        // Joined with hyphens, for example manufacturer "Acme" and model "X1" give "Acme-X1"; it
        // is sent under the "deviceVersion" key.
        final String deviceId = android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL;
        // Codename, release and incremental build are joined with hyphens into one string sent as
        // "deviceOs".
        final String deviceOs = android.os.Build.VERSION.CODENAME + "-" + android.os.Build.VERSION.RELEASE + "-" + android.os.Build.VERSION.INCREMENTAL;

        String url = "https://beacon-service.example:8080/beacon-api/ping/" + userid;

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (response != null) {
                            Log.d(TAG, "Ping Successful");
                            writeToLogs("Ping Successful");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            // Volley calls getParams when it builds the POST body, so the Bluetooth and Wi-Fi
            // states reflect the moment the request is sent, not when it was queued.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Add parameters
                params.put("deviceOs", deviceOs);
                params.put("deviceVersion", deviceId);
                params.put("bluetooth", Boolean.toString(isBluetoothOn()));
                params.put("wifi", Boolean.toString(isWifiOn()));

                return params;
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);

    }


    /**
     * Call Attendance service now that we have an event id
     * Once attendance is recorded write a notification
     */
    private void callAttendanceService(final String event_id, final String userid, final String location, final String beacon_id, final String timestamp) {

        // Records attendance with a POST whose user id and event id are in the path; no form
        // parameters are sent.
        String url = "https://beacon-service.example:8080/bullseye/user_x/" + userid + "/event/" + event_id + "?key=YOUR_API_KEY";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        writeToLogs("Called attendance service with userid: " + userid + " event id: " + event_id);
                        writeToLogs(" : " + response);

                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        // timestamp is the seconds string built in callRoomService; it is turned
                        // back to milliseconds for Date, so "5" formats as 5000 ms after the epoch
                        // in the device's time zone.
                        String stime = sdf2.format(new Date(Long.parseLong(timestamp) * 1000));

                        if (response != null) {
                            try {

                                String eventId = "";

                                // Got an event id.
                                JSONObject json_entry = new JSONObject(response);

                                eventId = json_entry.getString("id");

                                Log.d(TAG, "Found an event with id: " + eventId);

                                // An id equal to the text "null" is taken to mean the record
                                // already existed, so neither a notification nor a history row is
                                // created.
                                if (eventId.equals("null")) {
                                    writeToLogs("Attendance already recorded.");
                                } else {
                                    writeToLogs("Attendance Recorded.");
                                    // Send a notification that attendance recorded
                                    sendNotification("Atendance Recorded");
                                    // The history text uses the room, the server beacon id and the
                                    // formatted time carried through the chain.
                                    insertHistory("Attendance Recorded in " + location + " at Beacon: " + beacon_id + " on " + stime);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);

    }

    /**
     * Sends each line to exactly one sink, the registered activity or the local file, and always
     * to logcat as well.
     */
    private void writeToLogs(final String log_str) {
        if (beaconActivity != null) {
            beaconActivity.writeLog(log_str);
        } else {
            writeLog(log_str);
        }

        Log.d(TAG, log_str);
    }

    /**
     * Write a log now that we have captured a message
     */
    protected void writeLog(String message) {

        // Timestamps each line with the current local time in yyyy-MM-dd HH:mm:ss form before
        // appending it.
        Long tsLong = System.currentTimeMillis();

        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String stime = sdf2.format(new Date(tsLong));

        OutputStream out = null;
        OutputStreamWriter osw = null;

        try {

            File logFile = new File(getFilesDir(), "logfile.txt");
            // When the file holds more than 1000 lines, the first 1000 are dropped before
            // appending; for example, 1001 lines leave 1, and the new line makes 2.
            if (logFile.exists() && countLines() > 1000) {
                chopLogLines(1000);
            }

            // Append mode keeps earlier lines; the file is created if it does not exist yet.
            out = new BufferedOutputStream(new FileOutputStream(logFile, true));
            osw = new OutputStreamWriter(out);

            osw.write(stime + " -- " + message + "\n");
            osw.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // out is null only when opening the file failed, in which case nothing needs closing.
        if (out != null) {
            try {
                out.close();
                osw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts number of lines
     *
     * @return number of lines in the file
     * @throws IOException if the log file cannot be read
     */
    public int countLines() throws IOException {
        // Counts newline bytes in 1024-byte chunks; the file must exist, since a missing file
        // throws FileNotFoundException to the caller.
        InputStream is = new BufferedInputStream(new FileInputStream(new File(getFilesDir(), "logfile.txt")));
        try {
            byte[] c = new byte[1024];
            int count = 0;
            int readChars = 0;
            boolean empty = true;
            while ((readChars = is.read(c)) != -1) {
                empty = false;
                for (int i = 0; i < readChars; ++i) {
                    if (c[i] == '\n') {
                        ++count;
                    }
                }
            }
            // A non-empty file with no newline counts as 1 line; "a\nb" counts as 1 because only
            // newlines are counted, and an empty file gives 0.
            return (count == 0 && !empty) ? 1 : count;
        } finally {
            is.close();
        }
    }

    /**
     * Delete a number of lines from the start of the log file
     *
     * @param numToDelete number of lines to remove
     */
    public void chopLogLines(int numToDelete) {
        // Copies everything after the first numToDelete lines into templog.txt, then renames that
        // file over logfile.txt.
        File file, fileTemp;
        BufferedReader r = null;
        BufferedWriter w = null;
        try {
            file = new File(getFilesDir(), "logfile.txt");
            fileTemp = new File(getFilesDir(), "templog.txt");

            r = new BufferedReader(new FileReader(file));
            w = new BufferedWriter(new FileWriter(fileTemp));

            // readLine returns null past the end, so asking to delete more lines than exist leaves
            // an empty copy rather than throwing.
            for (int i = 0; i < numToDelete; i++) {
                r.readLine();
            }

            String line;
            while ((line = r.readLine()) != null) {
                w.write(line);
                w.newLine();
            }

            r.close();
            w.close();

            // The rename's boolean result is not checked; the temporary file replaces the log only
            // when the rename succeeds.
            fileTemp.renameTo(file);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            // Closes them on an error too; on success they are closed already
            try {
                if (r != null) {
                    r.close();
                }
                if (w != null) {
                    w.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
