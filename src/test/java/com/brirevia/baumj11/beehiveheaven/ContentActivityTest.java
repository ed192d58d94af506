/*
 * Tests ContentActivity as opened through HomeActivity's Load dialog, for the sample file and
 * files written by writeHvn. writeHvn builds records with weights 30, 31, and so on, and the
 * validity flags it is given. graphed and shown read back the series' y values and the resource
 * behind a button's image. The tests cover switching datasets, refusing files with too few or too
 * many invalid weights, export and reload, unreadable files, and leaving the screen. Every test
 * calls start first, which creates the data folder and SampleData.hvn that the others rely on.
 */
package com.brirevia.baumj11.beehiveheaven;

import static com.brirevia.baumj11.beehiveheaven.HomeActivityTest.dir;
import static com.brirevia.baumj11.beehiveheaven.HomeActivityTest.open;
import static com.brirevia.baumj11.beehiveheaven.HomeActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {

    /** Writes an .hvn file as the app does: a serialized String[] of UserDataSimple as JSON. */
    static void writeHvn(String name, boolean... weightValid) throws Exception {
        // One record per flag: three flags give weights 30, 31 and 32.
        String[] records = new String[weightValid.length];
        for (int i = 0; i < records.length; i++) {
            UserDataSimple record = new UserDataSimple();
            record.we = 30 + i;
            record.we_v = weightValid[i];
            // Each element is the JSON text of a record, not the record object.
            records[i] = new Gson().toJson(record);
        }
        // try-with-resources closes the stream, so the file is complete before the Load dialog
        // lists and reads it.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir(), name)))) {
            out.writeObject(records);
        }
    }

    /** The y values of the graph's series, left to right. */
    static ArrayList<Double> graphed(ContentActivity content) {
        ArrayList<Double> values = new ArrayList<>();
        // Only points with x from -10 to 10 are collected, and these tests call this only on
        // series of up to four records.
        content.series.getValues(-10, 10).forEachRemaining(p -> values.add(p.getY()));
        return values;
    }

    static int shown(ImageView button) {
        // Images are compared by the resource id they were created from, which tells the green
        // image from the grey one for each dataset.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void datasetButtonsRedrawGraphTitleAndImages() {
        ContentActivity content = open(start(true, true), "SampleData.hvn");
        ImageView[] buttons = {content.btnWeight, content.btnTemp, content.btnHum, content.btnBat};
        int[][] images = {{R.drawable.weight_green, R.drawable.temp_grey, R.drawable.hum_grey, R.drawable.bat_grey},
                {R.drawable.weight_grey, R.drawable.temp_green, R.drawable.hum_grey, R.drawable.bat_grey},
                {R.drawable.weight_grey, R.drawable.temp_grey, R.drawable.hum_green, R.drawable.bat_grey},
                {R.drawable.weight_grey, R.drawable.temp_grey, R.drawable.hum_grey, R.drawable.bat_green}};
        String[] titles = {"WEIGHT  (kg)", "TEMPERATURE  (°C)", "RELATIVE HUMIDITY  (%)", "BATTERY  (%)"};
        // The highest SampleData value of each dataset, in button order: weight, temperature,
        // humidity, battery.
        double[] values = {69.5, 28, 35, 94};
        // Starting at battery moves away from the weight view that opening shows, so every click
        // changes the screen, and the loop ends back on weight.
        for (int d = 3; d >= 0; d--) {
            buttons[d].performClick();
            assertEquals(titles[d], content.textTitle.getText().toString());
            assertEquals(values[d], content.series.getHighestValueY(), 0);
            assertEquals(View.VISIBLE, content.graph.getVisibility());
            assertEquals(View.VISIBLE, content.textLegend.getVisibility());
            // Each row of images has exactly one green entry, the button just clicked.
            for (int b = 0; b < 4; b++) assertEquals(images[d][b], shown(buttons[b]));
        }
    }

    @Test
    public void fewRecordsReadNoDataAndManyInvalidOnesReadCorrupted() throws Exception {
        HomeActivity home = start(true, true);
        // A single valid record is too few to graph and must read "NO DATA".
        writeHvn("one.hvn", true);
        // Two invalid weights in four must read as corrupted, with graph and legend hidden.
        writeHvn("half.hvn", true, false, true, false);
        writeHvn("few.hvn", true, true, true, false);

        ContentActivity one = open(home, "one.hvn");
        assertEquals("NO DATA", one.textTitle.getText().toString());
        assertEquals(View.INVISIBLE, one.graph.getVisibility());

        ContentActivity half = open(home, "half.hvn");
        assertEquals("WEIGHT DATA CORRUPTED", half.textTitle.getText().toString());
        assertEquals(View.INVISIBLE, half.graph.getVisibility());
        assertEquals(View.INVISIBLE, half.textLegend.getVisibility());

        // One invalid record in four passes; the invalid last one takes the value before it.
        ContentActivity few = open(home, "few.hvn");
        assertEquals("WEIGHT  (kg)", few.textTitle.getText().toString());
        assertEquals(View.VISIBLE, few.graph.getVisibility());
        // Weights 30, 31 and 32 are valid; the invalid fourth, 33, is shown as 32, the value
        // before it.
        assertEquals(Arrays.asList(30.0, 31.0, 32.0, 32.0), graphed(few));
    }

    @Test
    public void exportWritesAFileThatLoadOpensAgain() {
        HomeActivity home = start(true, true);
        ContentActivity content = open(home, "SampleData.hvn");
        content.btnSave.performClick();
        assertTrue(content.saveDialog.isShowing());

        // An empty name is refused with a toast, and the dialog stays open for another try.
        content.btnSaveOk.performClick();
        assertEquals("invalid file name", ShadowToast.getTextOfLatestToast());
        assertTrue(content.saveDialog.isShowing());

        // Given "copy", the export can be opened again as copy.hvn, so the extension is added.
        content.fileName.setText("copy");
        content.btnSaveOk.performClick();
        assertEquals("data exported", ShadowToast.getTextOfLatestToast());
        assertFalse(content.saveDialog.isShowing());

        ContentActivity copy = open(home, "copy.hvn");
        // The reloaded copy matches SampleData: 100 records, weights 20 to 69.5.
        assertEquals(100, copy.DataCollection.size());
        assertEquals(20.0, copy.series.getLowestValueY(), 0);
        assertEquals(69.5, copy.series.getHighestValueY(), 0);
    }

    @Test
    public void unreadableFilesAndOtherClassesAreRefused() throws Exception {
        HomeActivity home = start(true, true);
        try (FileWriter out = new FileWriter(new File(dir(), "broken.hvn"))) {
            // Plain text is not a Java serialization stream, so reading it fails.
            out.write("not a data file");
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir(), "list.hvn")))) {
            // A readable serialized object of the wrong class, an ArrayList instead of String[],
            // must be refused with the same message.
            out.writeObject(new ArrayList<>(Arrays.asList("{\"we\":1.0}", "{\"we\":2.0}")));
        }
        for (String name : new String[]{"broken.hvn", "list.hvn"}) {
            // Resetting makes sure that the toast checked came from opening this file and not the
            // one before.
            ShadowToast.reset();
            ContentActivity content = open(home, name);
            assertEquals("Could not read file!", ShadowToast.getTextOfLatestToast());
            assertTrue(content.DataCollection.isEmpty());
            assertEquals(View.INVISIBLE, content.graph.getVisibility());
        }
    }

    @Test
    public void leaveButtonAndBackCloseTheScreen() {
        HomeActivity home = start(true, true);
        ContentActivity content = open(home, "SampleData.hvn");
        content.btnLeave.performClick();
        assertTrue(content.isFinishing());

        content = open(home, "SampleData.hvn");
        // Back is checked on a fresh screen, since the first one is already finishing.
        content.onBackPressed();
        assertTrue(content.isFinishing());
    }
}
