/*
 * Shows each history row as one line of text in activity_history's list, oldest first, reading
 * them through HistoryProvider's content Uri.
 */
package edu.quameno.usfbeacon;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

// Lists the attendance history rows of HistoryProvider
public class HistoryView extends AppCompatActivity {

    private static final String TAG = "XUSFHistory";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        // The projection must include _id, which SimpleCursorAdapter requires. Sorting on _id
        // lists rows in the order they were inserted.
        Cursor cursor = getContentResolver().query(HistoryProvider.CONTENT_URI,
                new String[]{"_id", "messageText"}, null, null, "_id");
        Log.d(TAG, "History rows: " + cursor.getCount());

        ListView historyList = (ListView) findViewById(R.id.historyList);
        // Flag 0 registers no content observer, so rows inserted while this screen is open don't
        // appear until it is created again.
        historyList.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[]{"messageText"}, new int[]{android.R.id.text1}, 0));
    }
}
