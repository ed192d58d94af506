/*
 * Tests HomeActivity and holds the helpers that the other test classes share. dir is the app's
 * data folder in external storage. launch and start set the BLE feature and adapter state before
 * building the activity. load opens the Load dialog and returns its file list, and open taps a
 * file by name and builds the ContentActivity that the tap started. The tests check the first
 * start, which writes SampleData.hvn and asks to enable Bluetooth and then for three permissions
 * in turn. They also check closing without BLE, the filtering of the Load list and the About
 * dialog.
 */
package com.brirevia.baumj11.beehiveheaven;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Extra keys under which the permission request intent carries the names asked for and the
     * results returned.
     */
    static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "BeehiveHeaven");
    }

    static HomeActivity start(boolean ble, boolean bluetoothOn) {
        return launch(ble, bluetoothOn).get();
    }

    static ActivityController<HomeActivity> launch(boolean ble, boolean bluetoothOn) {
        // Feature and adapter state are set before setup, because the activity reads them as it is
        // created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        return Robolectric.buildActivity(HomeActivity.class).setup();
    }

    /** Opens Load on the home screen and returns the file list of its dialog. */
    static ListView load(HomeActivity home) {
        shadowOf(home).clickMenuItem(R.id.menu_load);
        // The dialog that the menu item just showed is the latest one, and its ListView holds the
        // files.
        return ShadowDialog.getLatestDialog().findViewById(R.id.listView_files);
    }

    /** Taps the file of that name in the Load dialog and starts the screen that it opens. */
    static ContentActivity open(HomeActivity home, String name) {
        ListView list = load(home);
        // getView with a null convertView builds a fresh row to read the name from, and every row
        // whose name matches is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.textView_filename)).getText().toString().equals(name)) {
                list.performItemClick(row, i, i);
            }
        }
        // getNextStartedActivity takes the intent that the click started, so each call to open
        // uses up one started activity.
        return Robolectric.buildActivity(ContentActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
    }

    @Test
    public void firstStartWritesSampleDataAndAsksForPermissionsInTurn() throws Exception {
        // With Bluetooth off, the first thing asked for is enabling it.
        HomeActivity home = start(true, false);

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir(), "SampleData.hvn")))) {
            String[] records = (String[]) in.readObject();
            // SampleData.hvn has 100 records, with first weight 20 and last 69.5.
            assertEquals(100, records.length);
            assertEquals(20.0, new Gson().fromJson(records[0], UserDataSimple.class).we, 0);
            assertEquals(69.5, new Gson().fromJson(records[99], UserDataSimple.class).we, 0);
        }
        // The system's permission dialog answers each request through the activity's results.
        ShadowActivity shadow = shadowOf(home);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadow.getNextStartedActivityForResult().intent.getAction());
        Intent ask = shadow.getNextStartedActivityForResult().intent;
        // The permissions come one at a time in this order, and each request follows only after
        // the one before it is answered.
        for (String permission : new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            assertArrayEquals(new String[]{permission}, ask.getStringArrayExtra(PERMISSION_NAMES));
            // Each answer grants exactly the permission just asked for.
            shadow.receiveResult(ask, Activity.RESULT_OK, new Intent()
                    .putExtra(PERMISSION_NAMES, new String[]{permission})
                    .putExtra(PERMISSION_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
            IntentForResult next = shadow.getNextStartedActivityForResult();
            ask = next == null ? null : next.intent;
        }
        // After the third grant nothing more is asked, and the screen stays open.
        assertNull(ask);
        assertFalse(home.isFinishing());
    }

    @Test
    public void withoutBleItSaysSoAndCloses() {
        HomeActivity home = start(false, true);
        assertEquals("BLE not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(home.isFinishing());
    }

    @Test
    public void loadListsOnlyHvnFilesAndOpensTheTappedOne() throws Exception {
        HomeActivity home = start(true, true);
        // Neither a non-.hvn file nor a directory whose name ends in .hvn may show up in the list.
        new FileWriter(new File(dir(), "notes.txt")).close();
        assertTrue(new File(dir(), "old.hvn").mkdir());

        ListView list = load(home);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("SampleData.hvn", ((File) list.getAdapter().getItem(0)).getName());

        ContentActivity content = open(home, "SampleData.hvn");
        assertEquals("WEIGHT  (kg)", content.textTitle.getText().toString());
        assertEquals(View.VISIBLE, content.graph.getVisibility());
        assertEquals(20.0, content.series.getLowestValueY(), 0);
        assertEquals(69.5, content.series.getHighestValueY(), 0);
    }

    @Test
    public void loadWithoutHvnFilesSaysNoDataFiles() throws Exception {
        HomeActivity home = start(true, true);
        // With the sample deleted no .hvn file is left, so Load shows a toast instead of a list.
        assertTrue(new File(dir(), "SampleData.hvn").delete());
        shadowOf(home).clickMenuItem(R.id.menu_load);
        assertEquals("No Data Files", ShadowToast.getTextOfLatestToast());

        // A file without the .hvn extension still counts as none.
        new FileWriter(new File(dir(), "notes.txt")).close();
        ShadowToast.reset();
        shadowOf(home).clickMenuItem(R.id.menu_load);
        assertEquals("No Data Files", ShadowToast.getTextOfLatestToast());
        // No dialog is created when there are no files.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aboutOpensAndItsButtonClosesIt() {
        HomeActivity home = start(true, true);
        shadowOf(home).clickMenuItem(R.id.menu_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        about.findViewById(R.id.button_about).performClick();
        assertFalse(about.isShowing());
    }
}
