/*
 * Robolectric tests of the application class, BeaconBackground, covering beacon ranging, region
 * entry, the start-up ping and the test call. Effects are checked in four places: the log file,
 * the notifications, the history rows, and the records kept by BeaconApiStub. One BeaconApiStub
 * serves the whole class on port 8080, and HttpsURLConnection's default socket factory is set to
 * trust its key. Answers arrive on Volley's own threads and are handed to the main looper, so
 * tests poll the log with awaitLog. After each test the beacon library's singletons are cleared by
 * reflection, so the next application gets a new BeaconManager.
 */
package edu.quameno.usfbeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import com.android.volley.NetworkDispatcher;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.altbeacon.beacon.simulator.BeaconSimulator;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import beaconapi.BeaconApiStub;

// The background jobs against the beacon web service stand-in of stubs/beacon-api, over the JDK's own TLS
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BeaconServiceTest {

    /**
     * Shared by all tests, so its attendance and ping lists keep what earlier tests recorded.
     */
    private static BeaconApiStub service;
    private BeaconBackground app;
    private BeaconManager beaconManager;
    private File logFile;

    @BeforeClass
    public static void startService() throws Exception {
        // Stands in for the Bluetooth radio, so that bind() goes on under Robolectric
        BeaconManager.setBeaconSimulator(new BeaconSimulator() {
            @Override
            public List<Beacon> getBeacons() {
                return new ArrayList<Beacon>();
            }
        });
        // The data path is resolved against the working directory of the test run.
        service = new BeaconApiStub(Paths.get(BeaconApiStub.DATA), 8080);
        // Any HttpsURLConnection that has no factory of its own now trusts the stub's self-signed
        // key.
        HttpsURLConnection.setDefaultSSLSocketFactory(BeaconApiStub.tls().getSocketFactory());
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @Before
    public void setUp() {
        app = (BeaconBackground) RuntimeEnvironment.getApplication();
        // Expected to be the manager that the application set up in its onCreate, which
        // Robolectric runs before each test.
        beaconManager = BeaconManager.getInstanceForApplication(app);
        // Needed so that the beacons built in range() get a distance computed from their RSSI and
        // tx power.
        Beacon.setDistanceCalculator(new ModelSpecificDistanceCalculator(app, null));
        logFile = new File(app.getFilesDir(), "logfile.txt");
    }

    @After
    public void resetBeaconLibraryAndSavedId() throws Exception {
        BeaconBackground.usfId = null;
        // Clears the library's static sInstance fields. Without this, getInstanceForApplication
        // would hand back the manager bound to the previous test's application.
        for (Class<?> singleton : new Class<?>[]{BeaconManager.class, MonitoringStatus.class}) {
            Field instance = singleton.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    // Hands a ranging round to the app's notifiers, as the library's scanner would
    private void rangingRound(List<Beacon> beacons) {
        // Calls each notifier on the test thread, so everything before the app's first network
        // call runs before this returns.
        for (RangeNotifier notifier : beaconManager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(beacons, BeaconBackground.region);
        }
    }

    /**
     * The beacon has major 303, the given minor, and a one-metre power of -59. An RSSI of -55 is
     * stronger than that reference, so it reads as nearer; -70 reads as farther, and the tests
     * expect no lookup for it.
     */
    private void range(int minor, int rssi) {
        rangingRound(Collections.singletonList(new Beacon.Builder().setId1("7d3ee634-3e16-4e73-9581-282c317cfd6b")
                .setId2("303").setId3(Integer.toString(minor)).setTxPower(-59).setRssi(rssi).build()));
    }

    // Lets Volley deliver its answers on the main looper until the log file has the text
    private String awaitLog(String text) throws Exception {
        String log = "";
        // Up to 200 rounds of 50 ms, about ten seconds in all. Each round runs the callbacks
        // Volley has posted, then reads the file again.
        for (int i = 0; i < 200 && !log.contains(text); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            log = logFile.exists() ? new String(Files.readAllBytes(logFile.toPath()), "UTF-8") : "";
        }
        assertTrue("log has " + text + ": " + log, log.contains(text));
        return log;
    }

    /**
     * Counts live Volley dispatcher threads; a second request queue would start more of them.
     */
    private int volleyThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NetworkDispatcher) {
                count++;
            }
        }
        return count;
    }

    private List<String> notifications() {
        List<String> texts = new ArrayList<String>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        return texts;
    }

    private BeaconActivity showMainScreen() {
        return Robolectric.buildActivity(BeaconActivity.class).setup().get();
    }

    @Test
    public void startSetsUpBeaconManagerForTheRegion() {
        // The iBeacon parser is expected to be the last one added.
        BeaconParser iBeacon = beaconManager.getBeaconParsers().get(beaconManager.getBeaconParsers().size() - 1);
        assertEquals("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25", iBeacon.getLayout());
        assertEquals(10000, beaconManager.getBackgroundScanPeriod());
        assertEquals("7d3ee634-3e16-4e73-9581-282c317cfd6b", BeaconBackground.region.getId1().toString());
        assertTrue(beaconManager.getMonitoredRegions().contains(BeaconBackground.region));
        assertTrue(beaconManager.getRangedRegions().contains(BeaconBackground.region));
        // Exactly one notifier, so rangingRound reaches only the app's own.
        assertEquals(1, beaconManager.getRangingNotifiers().size());
    }

    @Test
    public void nearBeaconRecordsAttendanceOnceForTheSavedId() throws Exception {
        // The ID is saved through the screen as a user would do it. The focus is set so that the
        // save can hide the keyboard.
        BeaconActivity activity = showMainScreen();
        ((EditText) activity.findViewById(R.id.usfidText)).setText("jdoe7");
        shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.usfidText));
        activity.findViewById(R.id.saveButton).performClick();

        range(200, -55);
        awaitLog("Attendance Recorded.");
        // The stub keys attendance as userid/eventId.
        assertTrue(service.attendance.contains("jdoe7/10"));
        assertTrue(notifications().contains("Atendance Recorded"));
        Cursor history = app.getContentResolver().query(HistoryProvider.CONTENT_URI, null, null, null, null);
        assertTrue(history.moveToFirst());
        // The message is expected to carry the room, the beacon id and a yyyy-MM-dd HH:mm:ss time.
        assertTrue(history.getString(history.getColumnIndex("messageText"))
                .matches("Attendance Recorded in ENB109 at Beacon: 1 on \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        int threads = volleyThreads();

        // The stub answers a repeated record with {"id": null}. The app is expected to log
        // "already recorded" and add no history row.
        range(200, -55);
        String log = awaitLog("Attendance already recorded.");
        assertEquals(1, history.getCount());
        // The calls share the app's request queue: no new dispatcher threads
        assertEquals(threads, volleyThreads());
        // Each line that the main screen writes ends its line in the file
        assertTrue(log.matches("(?s).* -- Attendance Recorded\\.\n\\d{4}-.*"));
        assertTrue(((TextView) activity.findViewById(R.id.logView)).getText().toString()
                .contains("Attendance already recorded."));
    }

    @Test
    public void roomWithoutEventLogsEventNotFoundAndFarBeaconOrNoSavedIdRecordsNothing() throws Exception {
        // At -70 minor 200 is too far and gets no room call. Minor 201 is near, but its room has
        // no event now, so the stub answers {} and "Event not found." is expected.
        range(200, -70);
        range(201, -55);
        String log = awaitLog("Event not found.");
        assertTrue(log.contains("Called room service with major: 303 minor: 201"));
        assertFalse(log.contains("minor: 200"));

        // No ID is saved in this test. After the event lookup is logged, the test waits 500 ms and
        // then expects no attendance record under "null".
        range(200, -55);
        awaitLog("\"event_name\"");
        Thread.sleep(500);
        assertFalse(service.attendance.contains("null/10"));
    }

    @Test
    public void regionEntryStartsRangingAndLogsToTheMainScreen() throws Exception {
        BeaconActivity activity = showMainScreen();
        // Ranging is stopped first, so finding the region ranged again proves that entry restarted
        // it.
        beaconManager.stopRangingBeaconsInRegion(BeaconBackground.region);

        app.didEnterRegion(BeaconBackground.region);
        assertTrue(beaconManager.getRangedRegions().contains(BeaconBackground.region));
        // A second entry while the main screen is shown is expected to post "From the background"
        // to its log view once the main looper runs.
        app.didEnterRegion(BeaconBackground.region);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) activity.findViewById(R.id.logView)).getText().toString()
                .contains("From the background"));
    }

    @Test
    public void startPingsTheDeviceForTheSavedIdOnly() throws Exception {
        // This test's start, before any ID is saved, pings for no one; a later start pings for the saved ID
        app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("usfid", "jdoe7").commit();
        // Robolectric already ran onCreate once for this test with no ID saved. Running it again
        // starts up with "jdoe7" saved.
        app.onCreate();
        awaitLog("Ping Successful");
        // Pings pile up across tests, so the last one is this start's.
        Map<String, String> ping = service.pings.get(service.pings.size() - 1);
        assertEquals("jdoe7", ping.get("userid"));
        assertEquals(Build.VERSION.CODENAME + "-" + Build.VERSION.RELEASE + "-" + Build.VERSION.INCREMENTAL,
                ping.get("deviceOs"));
        assertEquals(Build.MANUFACTURER + "-" + Build.MODEL, ping.get("deviceVersion"));
        assertEquals(Boolean.toString(BluetoothAdapter.getDefaultAdapter().isEnabled()), ping.get("bluetooth"));
        assertEquals(Boolean.toString(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()),
                ping.get("wifi"));
        // Checks every ping the stub has seen, earlier tests' starts included: none may have
        // "null" as its userid.
        for (Map<String, String> each : service.pings) {
            assertFalse(each.get("userid").equals("null"));
        }
    }

    @Test
    public void testCallLogsTheAnswerOrTheError() throws Exception {
        BeaconActivity activity = showMainScreen();
        activity.callTestService("jdoe7");
        String log = awaitLog("Called webservice: ");
        assertTrue(log.contains("\"netid\": \"jdoe7\", \"beacon\": {\"id\": \"1\""));
        assertTrue(((TextView) activity.findViewById(R.id.logView)).getText().toString().contains("Called webservice: "));
        assertTrue(notifications().contains("Webservice called."));

        // Whether or not the await fails, the finally puts a new stub on the same port for later
        // tests. tls() hands back the same cached context, so the client's trust still holds.
        service.stop();
        try {
            activity.callTestService("jdoe7");
            awaitLog("Error calling webservice: ");
        } finally {
            service = new BeaconApiStub(Paths.get(BeaconApiStub.DATA), 8080);
        }
    }

    @Test
    public void logFileOfOverThousandLinesIsCut() throws Exception {
        FileWriter writer = new FileWriter(logFile);
        // Writes 1005 old lines, 0 to 1004.
        for (int i = 0; i < 1005; i++) {
            writer.write("old line " + i + "\n");
        }
        writer.close();

        rangingRound(new ArrayList<Beacon>());
        List<String> lines = Files.readAllLines(logFile.toPath());
        assertEquals(Arrays.asList("old line 1000", "old line 1001", "old line 1002", "old line 1003", "old line 1004"),
                lines.subList(0, 5));
        assertEquals(6, lines.size());
        assertTrue(lines.get(5).endsWith(" -- Ranging beacons"));
    }
}
