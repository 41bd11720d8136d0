/*
 * Robolectric tests of the main screen, BeaconActivity. Each test builds a new activity with
 * start() and then checks three things: its views by id, the "usfid" entry in the "userinfo"
 * preferences, and the "logfile.txt" file in the app's files directory. The history test first
 * inserts rows through HistoryProvider, then follows the started Intent into HistoryView. Static
 * fields outlive a single test, so the saved BeaconBackground.usfId is cleared after each one.
 */
package edu.quameno.usfbeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BeaconActivityTest {

    /**
     * Fetched when JUnit builds the instance for each test, so it belongs to that test's
     * application.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE);

    @After
    public void forgetSavedId() {
        // Without this, an ID saved in one test would still be set in the next, since static
        // fields are not reset between tests.
        BeaconBackground.usfId = null;
    }

    private BeaconActivity start() {
        // setup() takes the activity through create, start, resume and visible, as a launch would.
        return Robolectric.buildActivity(BeaconActivity.class).setup().get();
    }

    private TextView logView(BeaconActivity activity) {
        return (TextView) activity.findViewById(R.id.logView);
    }

    @Test
    public void mainScreenAsksForLocationAndShowsSavedId() {
        // commit() writes at once, so the activity finds the ID when it is created.
        prefs.edit().putString("usfid", "U1234").commit();

        BeaconActivity activity = start();

        assertNotNull(activity.getSupportActionBar());
        assertEquals("U1234", ((EditText) activity.findViewById(R.id.usfidText)).getText().toString());
        // The log view is expected to start hidden, and to say "No log file found" when the file
        // doesn't exist.
        assertEquals(View.GONE, logView(activity).getVisibility());
        assertEquals("No log file found", logView(activity).getText().toString());

        // No permission is granted in this test, so the activity is expected to show the
        // explanation dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This application needs location access", shadowOf(dialog).getTitle().toString());
        dialog.dismiss();
        // Idling the main looper runs the dismiss handling, which is expected to request coarse
        // location only after the dialog closes.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantedPermissionShowsNoDialogAndLogFileFillsLogView() throws Exception {
        // With the permission already granted, no dialog is expected, so getLatestAlertDialog
        // gives null.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The file is written before start() so that the activity reads it while it is created. It
        // must appear exactly, trailing newline included.
        FileWriter log = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "logfile.txt"));
        log.write("first line\nsecond line\n");
        log.close();

        BeaconActivity activity = start();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("first line\nsecond line\n", logView(activity).getText().toString());
    }

    @Test
    public void saveStoresNonEmptyIdAndDoneHidesKeyboard() {
        BeaconActivity activity = start();
        EditText usfidText = (EditText) activity.findViewById(R.id.usfidText);
        // Gives the activity a focused view, which Robolectric does not set by itself.
        shadowOf(activity).setCurrentFocus(usfidText);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        usfidText.setText("U5678");
        // Shows the keyboard first, so that the check after the click proves the save hid it.
        keyboard.showSoftInput(usfidText, 0);
        activity.findViewById(R.id.saveButton).performClick();
        // Lets the main looper run, so that the Snackbar is shown before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("U5678", prefs.getString("usfid", null));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        TextView snackbarText = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("USFID Saved.", snackbarText.getText().toString());

        // Saving an empty ID must leave the earlier "U5678" in place.
        usfidText.setText("");
        activity.findViewById(R.id.saveButton).performClick();
        assertEquals("U5678", prefs.getString("usfid", null));

        keyboard.showSoftInput(usfidText, 0);
        // The keyboard's Done action is expected to hide the keyboard as the save button does.
        usfidText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void logMenuItemShowsAndHidesLogView() {
        BeaconActivity activity = start();

        // Handling the item returns true. Each selection flips the log view between VISIBLE and
        // GONE.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.log)));
        assertEquals(View.VISIBLE, logView(activity).getVisibility());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.log));
        assertEquals(View.GONE, logView(activity).getVisibility());
    }

    @Test
    public void historyMenuItemOpensHistoryViewListingTheRows() {
        // Rows get rising _id values in this order, which HistoryView's sort turns into list
        // order.
        for (String message : new String[]{"Attendance Recorded in ENB109", "Attendance Recorded in ENB118"}) {
            ContentValues values = new ContentValues();
            values.put("messageText", message);
            RuntimeEnvironment.getApplication().getContentResolver().insert(HistoryProvider.CONTENT_URI, values);
        }
        BeaconActivity activity = start();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.history));
        // Robolectric only records the Intent and does not start the activity, so the test builds
        // HistoryView from it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryView.class.getName(), started.getComponent().getClassName());

        HistoryView history = Robolectric.buildActivity(HistoryView.class, started).setup().get();
        ListView list = (ListView) history.findViewById(R.id.historyList);
        // Lays out the list's child views, so getChildCount gives one child per row: 2 here.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("Attendance Recorded in ENB109", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Attendance Recorded in ENB118", ((TextView) list.getChildAt(1)).getText().toString());
    }
}
