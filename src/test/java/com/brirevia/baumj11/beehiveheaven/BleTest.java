/*
 * Drives the app's Bluetooth LE path under Robolectric, with Hive answering scans, GATT
 * connections and the "p" command through the shadow adapter and gatt. The connect helper builds
 * the path that each read test starts from. It starts HomeActivity with BLE and Bluetooth on,
 * starts a scan, lets the hive advertise, taps the found device and builds the ContentActivity
 * from the intent that HomeActivity started. Hive posts its connection and replies to the main
 * looper, so tests idle the looper to let them arrive. An empty list of LE scan callbacks on the
 * shadow adapter shows that no scan is left running.
 */
package com.brirevia.baumj11.beehiveheaven;

import static com.brirevia.baumj11.beehiveheaven.HomeActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BleTest {

    /** Scans from the home screen, taps the hive's icon and lets the connection come up. */
    static ContentActivity connect(Hive hive) {
        HomeActivity home = start(true, true);
        home.centerImage.performClick();
        // Advertising must follow the click, since Hive reports only to scan callbacks already
        // registered when it is called.
        hive.advertise();
        home.foundDevice.performClick();
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Idling runs the tasks Hive posted, the connection and its reply to the "p" write, so the
        // readings are already in DataCollection when this returns.
        ShadowLooper.idleMainLooper();
        return content;
    }

    @Test
    public void scanShowsOnlyAHiveAndASecondTapStopsIt() {
        HomeActivity home = start(true, true);
        // A device whose name the app doesn't take for a hive must leave foundDevice hidden.
        Hive other = new Hive("Kitchen Scale", "00:11:22:33:44:02");
        Hive hive = new Hive("Beehive Heaven", "00:11:22:33:44:01");

        home.centerImage.performClick();
        assertTrue(home.rippleBackground.isRippleAnimationRunning());
        other.advertise();
        assertEquals(View.INVISIBLE, home.foundDevice.getVisibility());
        hive.advertise();
        assertEquals(View.VISIBLE, home.foundDevice.getVisibility());

        home.centerImage.performClick();
        // Idling 400 ms runs whatever the second tap posted, so the checks below see the state
        // after the stop has finished.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, home.foundDevice.getVisibility());
        assertFalse(home.rippleBackground.isRippleAnimationRunning());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void leavingTheHomeScreenWhileScanningStopsTheScan() {
        ActivityController<HomeActivity> home = HomeActivityTest.launch(true, true);
        home.get().centerImage.performClick();
        // No second tap here, so only the activity's teardown through pause, stop and destroy can
        // have unregistered the scan callback.
        home.pause().stop().destroy();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void readsTheHiveForFortyFiveSecondsThenGraphsItsWeight() {
        // This name differs from the one the other tests use, and the connection still goes ahead.
        Hive hive = new Hive("Beehive Slave", "00:11:22:33:44:01",
                new UserData(21, 41.25, 60, 90), new UserData(-3, 41.5, 61, 90), new UserData(19, 40.75, 62, 89));
        ContentActivity content = connect(hive);
        assertTrue(content.progressDialog.isShowing());
        // Hive sends two records per notification, so the three readings come as one 20-byte and
        // one 10-byte notification, both delivered during connect.
        assertEquals(3, content.DataCollection.size());

        // After 45 s of looper time the read ends: the dialog is gone, the link is down, the
        // screen stays and the weight graph is drawn.
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        assertFalse(content.progressDialog.isShowing());
        assertFalse(shadowOf(hive.gatt).isConnected());
        assertFalse(content.isFinishing());
        assertEquals("WEIGHT  (kg)", content.textTitle.getText().toString());
        assertEquals(Arrays.asList(41.25, 41.5, 40.75), ContentActivityTest.graphed(content));
        // -3 °C travels as the signed short -30 from Hive.encode and comes back negative.
        assertEquals(-3.0, content.DataCollection.get(1).temp, 0);
    }

    @Test
    public void aDisconnectBeforeTheReadIsDoneLeavesTheScreen() {
        Hive hive = new Hive("Beehive Heaven", "00:11:22:33:44:01", new UserData(21, 41.25, 60, 90));
        ContentActivity content = connect(hive);
        // The link drops before the 45 s read is over, which must close the screen.
        hive.dropConnection();
        assertTrue(content.isFinishing());
    }

    @Test
    public void leavingDuringTheReadClosesTheConnectionAndStopsTheRead() {
        Hive hive = new Hive("Beehive Heaven", "00:11:22:33:44:01",
                new UserData(21, 41.25, 60, 90), new UserData(22, 41.5, 61, 90));
        ContentActivity content = connect(hive);
        // Back is pressed on the progress dialog first and then on the activity, the order a user
        // meets while the dialog shows.
        content.progressDialog.onBackPressed();
        content.onBackPressed();
        assertTrue(content.isFinishing());
        assertTrue(shadowOf(hive.gatt).isClosed());

        // Running past the 45 s mark after leaving shows that the timed end of the read draws no
        // graph.
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, content.graph.getVisibility());
    }

    @Test
    public void aNotificationKeepsOnlyItsWholeRecords() {
        // No readings, so after connect DataCollection holds only what notifyTx adds below.
        Hive hive = new Hive("Beehive Heaven", "00:11:22:33:44:01");
        ContentActivity content = connect(hive);
        // 25 bytes holds two 10-byte records plus 5 zero bytes that don't make a whole record.
        ByteBuffer value = ByteBuffer.allocate(25);
        Hive.encode(new UserData(21, 12.5, 60, 90), value);
        Hive.encode(new UserData(22, 13.5, 61, 91), value);
        hive.notifyTx(value.array());
        assertEquals(2, content.DataCollection.size());
        assertEquals(13.5, content.DataCollection.get(1).we, 0);
    }
}
