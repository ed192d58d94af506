/*
 * Shows a hive's records as a line graph, loaded either from a saved file or over a Bluetooth LE
 * connection. For a file, onCreate calls read_storage_data and then show_data directly. For a live
 * read, the GATT callbacks connect, discover the service and enable TX notifications, and then
 * read_data sends the read command. Notifications fill DataCollection until the progress dialog's
 * 45 s timer ends; the timer then disconnects and calls show_data. show_data builds a series for
 * the chosen dataset and sets data_corrupted, which showGraph and showText read on the UI thread.
 * The save dialog writes DataCollection back out in the format read_storage_data accepts.
 */
package com.brirevia.baumj11.beehiveheaven;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.InvalidClassException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.UUID;

public class ContentActivity extends AppCompatActivity {

    // Read delay
    private static final int READ_DELAY = 45000;                 //msec

    // Functions
    private static final char FUNCTION_ALL_DATA = 'p';
    /**
     * These letters select how onCharacteristicChanged reads a notification; read_data is the only
     * place in this class that sets Function, and it uses FUNCTION_ALL_DATA.
     */
    private static final char FUNCTION_DATA = 'd';
    private static final char FUNCTION_BATTERY = 'a';

    // Values definition
    private static final int DATASET_TEMP = 12;
    /**
     * The DATASET_* values are only compared for equality with dataset, so they just need to be
     * distinct from each other.
     */
    private static final int DATASET_HUM = 28;
    private static final int DATASET_BAT = 32;
    private static final int DATASET_WEIGHT = 10;

    /**
     * data_corrupted holds one of these three; show_data sets it and showText reads it to choose
     * the title and whether the legend is visible.
     */
    private static final int NO_DATA = 19;
    private static final int DATA_CORRUPTED = 18;
    private static final int DATA_OK = 24;

    // UUID for BLE communication
    private static final UUID DATAEXCHANGE_CLIENT_UUID = UUID.fromString("00005301-0000-0041-4c50-574953450000");
    private static final UUID DATAEXCHANGE_RX_UUID = UUID.fromString("00005302-0000-0041-4c50-574953450000");
    private static final UUID DATAEXCHANGE_TX_UUID = UUID.fromString("00005303-0000-0041-4c50-574953450000");
    /**
     * Descriptor on the TX characteristic; onServicesDiscovered writes ENABLE_NOTIFICATION_VALUE
     * to it to turn on TX notifications.
     */
    private static final UUID DATAEXCHANGE_TX_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set by connectGatt in onCreate and replaced by the callback's gatt in each GATT callback; it
     * stays null when data comes from a file, which is why go_back checks it.
     */
    BluetoothGatt bleGatt;
    BluetoothGattService bleService;
    /**
     * read_data writes the command to RX, and the hive answers on TX through notifications handled
     * in onCharacteristicChanged.
     */
    BluetoothGattCharacteristic bleCharacteristicRX;
    BluetoothGattCharacteristic bleCharacteristicTX;
    BluetoothGattDescriptor bleDescriptorTX;
    /**
     * True only while a disconnect is expected: the progress timer sets it before disconnecting,
     * so the disconnect callback keeps the activity open instead of calling go_back.
     */
    boolean connection_success;

    char Function;
    int dataset;
    int data_corrupted;

    /**
     * Directory that write_storage_data creates if needed and saves .hvn files into.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(),"BeehiveHeaven");

    Dialog saveDialog;
    Button btnSaveOk;
    EditText fileName;
    Dialog progressDialog;
    ProgressBar progressBar;
    ImageView btnWeight;
    ImageView btnTemp;
    ImageView btnHum;
    ImageView btnBat;
    ImageView btnSave;
    ImageView btnLeave;
    TextView textTitle;
    TextView textLegend;
    GraphView graph;
    LineGraphSeries<DataPoint> series;

    /**
     * Number of 100 ms ticks since the progress dialog opened; showDialog resets it to 0.
     */
    int progressVal;

    Gson gson;

    /**
     * Records in arrival order: show_data plots index 0 furthest left and the last record at x =
     * 0. It is filled either by read_storage_data or by BLE notifications, and each path clears it
     * first.
     */
    ArrayList<UserData> DataCollection = new ArrayList<UserData>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        gson = new Gson();

        graph = findViewById(R.id.GraphView);
        graph.setVisibility(View.INVISIBLE);

        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.progress_dialog);
        progressBar = progressDialog.findViewById(R.id.progressBar);

        saveDialog = new Dialog(this);
        saveDialog.setContentView(R.layout.store_dialog);
        fileName = saveDialog.findViewById(R.id.editText_filename);
        btnSaveOk = saveDialog.findViewById(R.id.button_save);

        // Weight is the dataset shown first.
        dataset = DATASET_WEIGHT;
        btnBat = findViewById(R.id.imageView_bat);
        btnHum = findViewById(R.id.imageView_hum);
        btnTemp = findViewById(R.id.imageView_temp);
        btnWeight = findViewById(R.id.imageView_weight);
        btnSave = findViewById(R.id.imageView_save);
        btnLeave = findViewById(R.id.imageView_leave);
        textTitle = findViewById(R.id.textView_title);
        textLegend = findViewById(R.id.textView_legend);
        textLegend.setVisibility(View.INVISIBLE);

        //Button listeners
        btnLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go_back();
            }
        });
        // Each dataset button only rebuilds the plot from DataCollection; nothing is sent to the
        // hive.
        btnWeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataset = DATASET_WEIGHT;
                // Hidden until showGraph makes it visible; if the new dataset is mostly corrupted,
                // it stays hidden.
                graph.setVisibility(View.INVISIBLE);
                show_data();
            }
        });
        btnTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataset = DATASET_TEMP;
                graph.setVisibility(View.INVISIBLE);
                show_data();
            }
        });
        btnHum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataset = DATASET_HUM;
                graph.setVisibility(View.INVISIBLE);
                show_data();
            }
        });
        btnBat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataset = DATASET_BAT;
                graph.setVisibility(View.INVISIBLE);
                show_data();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(showSaveDialog);
            }
        });

        // Cleared so that a disconnect before the read timer ends leaves the activity.
        connection_success = false;
        // bleDeviceHolder decides the source: a saved file, or a device to connect to.
        if (bleDeviceHolder.readFromFile) {
            if (read_storage_data()) {
                show_data();
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
            else
                make_toast("Could not read file!");
        }
        else {
            // With autoConnect false, connectGatt makes a direct connection attempt; everything
            // after that is driven by gattCallback.
            bleGatt = bleDeviceHolder.getBleDevice().connectGatt(getApplicationContext(), false, gattCallback);
        }
    }

    /**
     * Loads DataCollection from bleDeviceHolder's file, which holds a Java-serialized String[]
     * whose elements are JSON UserDataSimple objects, each turned into a UserData.
     */
    private boolean read_storage_data() {
        File filename = bleDeviceHolder.getFile();
        if (!filename.exists()) {
            make_toast("File does not exist");
            return false;
        }
        try (FileInputStream fis = new FileInputStream(filename)) {
            // resolveClass refuses any class other than String[] and String before loading it;
            // anything else throws InvalidClassException, and the method returns false.
            ObjectInputStream is = new ObjectInputStream(fis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!name.equals(String[].class.getName()) && !name.equals(String.class.getName()))
                        throw new InvalidClassException(name, "Unexpected class in file");
                    return super.resolveClass(desc);
                }
            };
            String[] simpleClassArray = (String[]) is.readObject();
            is.close();
            UserDataSimple tmp;
            // Cleared only after the array has been read, so a failed open or read leaves the
            // previous records untouched.
            DataCollection.clear();
            for (int i=0; i<simpleClassArray.length; i++) {
                tmp = gson.fromJson(simpleClassArray[i], UserDataSimple.class);
                // The UserData constructor takes temp, weight, humidity and battery, then the
                // three validity flags and ready, in that order.
                DataCollection.add(new UserData(tmp.temp, tmp.we, tmp.hum, tmp.bat, tmp.temp_v, tmp.we_v, tmp.hum_v, tmp.ready));
            }
            // An empty array gives an empty collection and still returns true. Any exception,
            // including malformed JSON, returns false. If parsing fails partway, DataCollection
            // keeps only the records added so far.
            return true;
        } catch (Exception e) {return false;}
    }

    /**
     * Writes DataCollection in the String[] format that read_storage_data expects. Returns false
     * on IOException.
     */
    public boolean write_storage_data(String fileNameContent) {
        // The mkdirs result is not checked; if the directory is still missing, createNewFile
        // throws IOException and the method returns false.
        if(!dir.exists())
        {
            dir.mkdirs();
        }
        // The name is used as typed with .hvn appended, and any existing file of that name is
        // replaced.
        File file = new File(dir, fileNameContent+".hvn");

        try {
            if(file.exists())   file.delete();
            file.createNewFile();
            FileOutputStream fileOutput = new FileOutputStream(file);
            ObjectOutputStream os = new ObjectOutputStream(fileOutput);
            // Each record is copied field by field into a UserDataSimple and stored as its JSON
            // string, the reverse of the loop in read_storage_data.
            String simpleClassArray[] = new String[DataCollection.size()];
            UserDataSimple tmp;
            for (int i=0; i<DataCollection.size(); i++) {
                tmp = new UserDataSimple();
                tmp.bat = DataCollection.get(i).bat;
                tmp.hum = DataCollection.get(i).hum;
                tmp.hum_v = DataCollection.get(i).hum_v;
                tmp.ready = DataCollection.get(i).ready;
                tmp.temp = DataCollection.get(i).temp;
                tmp.temp_v = DataCollection.get(i).temp_v;
                tmp.we = DataCollection.get(i).we;
                tmp.we_v = DataCollection.get(i).we_v;
                simpleClassArray[i] = gson.toJson(tmp);
            }
            // An empty DataCollection writes an empty array, which read_storage_data loads back as
            // success with no records.
            os.writeObject(simpleClassArray);
            os.close();
            return true;
        } catch (IOException e) {return false;}
    }

    // Write and read data
    private void read_data() {
        // The command is the function letter followed by a zero byte. Replies arrive as TX
        // notifications and are appended to DataCollection.
        Function = FUNCTION_ALL_DATA;
        // Cleared before the command is sent, so the notifications that follow build a fresh
        // collection.
        DataCollection.clear();
        bleCharacteristicRX.setValue(new byte[]{FUNCTION_ALL_DATA, 0});
        bleGatt.writeCharacteristic(bleCharacteristicRX);
        // Only the progress dialog ends the read: no end marker is checked, and after 45 s it
        // disconnects and plots whatever has arrived.
        runOnUiThread(showDialog);
    }


    // ************* interactions with GUI ************************** //
    private Runnable showSaveDialog = new Runnable() {
        public void run() {
            // Each time the dialog opens, the name field is cleared and the OK listener is bound
            // again.
            saveDialog.show();
            fileName.setText("");
            btnSaveOk.setOnClickListener(btn_save_click);
        }
    };

    private View.OnClickListener btn_save_click = new View.OnClickListener() {
        public void onClick(View v) {
            String nam = fileName.getText().toString();
            // matches("") is true only for an empty string, so any non-empty name, including one
            // of only spaces, is passed to write_storage_data.
            if (!nam.matches("")) {
                if (write_storage_data(nam)) {
                    make_toast("data exported");
                    // On failure the dialog stays open so another name can be tried.
                    saveDialog.dismiss();
                }
                else
                    make_toast("export data failed");
            } else make_toast("invalid file name");
        }
    };

    private Runnable showDialog = new Runnable() {
        public void run() {
            // 450 ticks of 100 ms keep the dialog up for about 45000 ms, the same as READ_DELAY.
            progressBar.setMax(450);
            progressBar.setProgress(0);
            progressVal = 0;
            // Touching outside cannot close it; the last tick dismisses it.
            progressDialog.setCanceledOnTouchOutside(false);
            // This runnable runs through runOnUiThread, so the Handler is bound to the UI thread's
            // looper and the ticks run there.
            final Handler progress_handler = new Handler();
            final Runnable progressTick = new Runnable() {
                public void run() {
                    // The read ends when the user leaves; go_back has closed the connection.
                    if (isFinishing()) return;
                    progressVal++;
                    progressBar.setProgress(progressVal);
                    // On the last tick the flag is set before disconnect, so
                    // onConnectionStateChange treats the disconnect as expected and the activity
                    // stays open for the plot.
                    if (progressVal == progressBar.getMax()) {
                        progressDialog.dismiss();
                        connection_success = true;
                        bleGatt.disconnect();
                        show_data();
                    } else {
                        progress_handler.postDelayed(this, 100);
                    }
                }
            };
            progressDialog.show();
            progress_handler.postDelayed(progressTick, 100);
        }
    };

    private Runnable showGraph = new Runnable() {
        public void run() {
            // show_data has already removed all earlier series, so only the new one is drawn.
            graph.addSeries(series);
            graph.setVisibility(View.VISIBLE);

            NumberFormat nf_y = NumberFormat.getInstance();
            NumberFormat nf_x = NumberFormat.getInstance();
            // Weight labels always show two decimals, so 12.5 appears as 12.50; the other datasets
            // show up to two.
            if (dataset == DATASET_WEIGHT) {
                nf_y.setMinimumFractionDigits(2);
                nf_y.setMaximumFractionDigits(2);
            }
            else {
                nf_y.setMinimumFractionDigits(0);
                nf_y.setMaximumFractionDigits(2);
            }
            nf_x.setMinimumFractionDigits(0);
            // X labels show at most one decimal, so the 0.25 steps appear rounded on the axis.
            nf_x.setMaximumFractionDigits(1);
            graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(nf_x, nf_y));
            graph.getViewport().setXAxisBoundsManual(true);
            // The X range spans exactly the plotted points, from the oldest plotted x up to the
            // newest.
            graph.getViewport().setMinX(series.getLowestValueX());
            graph.getViewport().setMaxX(series.getHighestValueX());
            graph.getViewport().setYAxisBoundsManual(true);
            // Y starts at -20 for temperature so negative readings fit, otherwise at 0, and ends 1
            // above the highest value; for example, 34.2 gives a maximum of 35.2.
            if (dataset == DATASET_TEMP)
                graph.getViewport().setMinY(-20);
            else
                graph.getViewport().setMinY(0);
            graph.getViewport().setMaxY(series.getHighestValueY()+1);
        }
    };

    private Runnable showText = new Runnable() {
        public void run() {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            // The selected dataset's icon turns green and the other three turn grey.
            if (dataset == DATASET_WEIGHT) {
                btnWeight.setImageResource(R.drawable.weight_green);
                btnTemp.setImageResource(R.drawable.temp_grey);
                btnHum.setImageResource(R.drawable.hum_grey);
                btnBat.setImageResource(R.drawable.bat_grey);
                if (data_corrupted == DATA_OK)
                    textTitle.setText("WEIGHT  (kg)");
                else
                    textTitle.setText("WEIGHT DATA CORRUPTED");
            }
            else if (dataset == DATASET_TEMP) {
                btnWeight.setImageResource(R.drawable.weight_grey);
                btnTemp.setImageResource(R.drawable.temp_green);
                btnHum.setImageResource(R.drawable.hum_grey);
                btnBat.setImageResource(R.drawable.bat_grey);
                if (data_corrupted == DATA_OK)
                    textTitle.setText("TEMPERATURE  (°C)");
                else
                    textTitle.setText("TEMPERATURE DATA CORRUPTED");
            }
            else if (dataset == DATASET_HUM) {
                btnWeight.setImageResource(R.drawable.weight_grey);
                btnTemp.setImageResource(R.drawable.temp_grey);
                btnHum.setImageResource(R.drawable.hum_green);
                btnBat.setImageResource(R.drawable.bat_grey);
                if (data_corrupted == DATA_OK)
                    textTitle.setText("RELATIVE HUMIDITY  (%)");
                else
                    textTitle.setText("HUMIDITY DATA CORRUPTED");
            }
            else if (dataset == DATASET_BAT) {
                btnWeight.setImageResource(R.drawable.weight_grey);
                btnTemp.setImageResource(R.drawable.temp_grey);
                btnHum.setImageResource(R.drawable.hum_grey);
                btnBat.setImageResource(R.drawable.bat_green);
                if (data_corrupted == DATA_OK)
                    textTitle.setText("BATTERY  (%)");
                else
                    textTitle.setText("BATTERY DATA CORRUPTED");
            }
            // NO_DATA replaces any title set above.
            if (data_corrupted == NO_DATA)
                textTitle.setText("NO DATA");

            if (data_corrupted == DATA_OK)
                textLegend.setVisibility(View.VISIBLE);
            else
                textLegend.setVisibility(View.INVISIBLE);
        }
    };


    // ************************* distributing data to graph or chars ********************** //
    private void show_data() {
        // Starts as NO_DATA and stays that way with fewer than two records; then the graph is left
        // alone and showText shows NO DATA without a legend.
        data_corrupted = NO_DATA;
        if (DataCollection.size() > 1) {
            graph.removeAllSeries();
            graph.getViewport().setScalable(true);

            ArrayList<DataPoint> ArrayPoint = new ArrayList<DataPoint>();
            DataPoint point = new DataPoint(0, 0);
            Boolean put_in=false;

            double time_counter = 0;
            // Each record adds READ_DELAY / 180000 = 45000 / 180000 = 0.25. Starting at -size*0.25
            // puts the first record at -(size-1)*0.25 and the last at 0; for example, 4 records
            // plot at -0.75, -0.5, -0.25 and 0.
            time_counter = time_counter - (DataCollection.size() * ((double)READ_DELAY / 180000));

            int corrupted_counter = 0;
            for (int i=0; i<DataCollection.size(); i++) {
                time_counter = time_counter + ((double)READ_DELAY / 180000);
                // A record whose validity flag is false is skipped and counted as corrupted.
                if (dataset == DATASET_WEIGHT) {
                    point = new DataPoint(time_counter, DataCollection.get(i).we);
                    if (DataCollection.get(i).we_v)
                        put_in = true;
                    else {
                        put_in = false;
                        corrupted_counter++;
                        // An invalid last record is replaced by a point at its x with the previous
                        // plotted y, so the line still reaches x = 0; if nothing has been plotted
                        // yet, it is dropped.
                        if (DataCollection.size()-1 == i)
                            if (ArrayPoint.size() > 0) {
                                point = new DataPoint(time_counter, ArrayPoint.get(ArrayPoint.size()-1).getY());
                                put_in = true;
                            }
                            else
                                put_in = false;
                    }
                } else if (dataset == DATASET_TEMP) {
                    point = new DataPoint(time_counter, DataCollection.get(i).temp);
                    if (DataCollection.get(i).temp_v)
                        put_in = true;
                    else {
                        put_in = false;
                        corrupted_counter++;
                        if (DataCollection.size()-1 == i)
                            if (ArrayPoint.size() > 0) {
                                point = new DataPoint(time_counter, ArrayPoint.get(ArrayPoint.size()-1).getY());
                                put_in = true;
                            }
                            else
                                put_in = false;
                    }
                } else if (dataset == DATASET_HUM) {
                    point = new DataPoint(time_counter, DataCollection.get(i).hum);
                    if (DataCollection.get(i).hum_v)
                        put_in = true;
                    else {
                        put_in = false;
                        corrupted_counter++;
                        if (DataCollection.size()-1 == i)
                            if (ArrayPoint.size() > 0) {
                                point = new DataPoint(time_counter, ArrayPoint.get(ArrayPoint.size()-1).getY());
                                put_in = true;
                            }
                            else
                                put_in = false;
                    }
                } else if (dataset == DATASET_BAT) {
                    // Battery values have no validity check here and are always plotted.
                    point = new DataPoint(time_counter, DataCollection.get(i).bat);
                    put_in = true;
                }
                if (put_in)
                    ArrayPoint.add(point);
            }

            // This uses integer division. With 5 records the limit is 5/2 = 2, so at most 1
            // corrupted record still gives a graph; with 2 records, none may be corrupted.
            if (corrupted_counter < DataCollection.size()/2) {
                data_corrupted = DATA_OK;
                // series is read later by showGraph on the UI thread.
                series = new LineGraphSeries<DataPoint>(ArrayPoint.toArray(new DataPoint[1]));
                runOnUiThread(showGraph);
            }
            else
                data_corrupted = DATA_CORRUPTED;
        }
        // The title and legend are updated in every case, even when no graph is built.
        runOnUiThread(showText);
    }

    // ************** other ***********************************//
    void make_toast (final String toast) {
        // Posted to the UI thread so it can be called from GATT callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void go_back() {
        connection_success = false;
        // Leaving mid-read closes the connection too, which also ends the hive's notifications.
        if (bleGatt != null) bleGatt.close();
        finish();
    }

    @Override
    public void onBackPressed() {
        go_back();
    }

    // ****************** Ble call back ********************************
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // A connect starts service discovery, the next step of the read chain.
            super.onConnectionStateChange(gatt, status, newState);
            bleGatt = gatt;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                make_toast("Connected");
                bleGatt.discoverServices();
            }
            else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                make_toast("Disconnected");
                bleGatt.close();
                // An unexpected disconnect, such as one before the 45 s timer ends, leaves the
                // activity; an expected one keeps it open for the plot.
                if (!connection_success)
                    go_back();
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            bleGatt = gatt;
            if(status == BluetoothGatt.GATT_SUCCESS) {
                // The device must offer this service with both characteristics and the descriptor;
                // these lookups assume all of them exist.
                bleService = bleGatt.getService(DATAEXCHANGE_CLIENT_UUID);
                bleCharacteristicRX = bleService.getCharacteristic(DATAEXCHANGE_RX_UUID);
                bleCharacteristicTX = bleService.getCharacteristic(DATAEXCHANGE_TX_UUID);
                bleDescriptorTX = bleCharacteristicTX.getDescriptor(DATAEXCHANGE_TX_DESCRIPTOR_UUID);
                // Notifications are enabled both on the remote descriptor and locally; once the
                // descriptor write completes, onDescriptorWrite starts the read.
                bleDescriptorTX.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                bleGatt.writeDescriptor(bleDescriptorTX);
                bleGatt.setCharacteristicNotification(bleCharacteristicTX, true);
            }
            else make_toast("Serivce error");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Starts the read whatever the write status is.
            read_data();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if(Function == FUNCTION_ALL_DATA) {
                // each notification carries several 10-byte records
                byte[] element_data = new byte[10];
                // Only whole 10-byte records are read: a 25-byte value gives 2 records, and its
                // last 5 bytes are ignored.
                int num_data = characteristic.getValue().length/10;
                for (int j=0; j<num_data; j++) {
                    for (int i=0; i<10; i++)
                        element_data[i] = characteristic.getValue()[i+j*10];
                    DataCollection.add(new UserData(element_data));
                }
            }
            else if (Function == FUNCTION_DATA) {
                byte[] element_data = characteristic.getValue();
                UserData tmp = new UserData(element_data);
            }
            else if (Function == FUNCTION_BATTERY) {
                byte[] element_data = characteristic.getValue();
                boolean ready = (element_data[0]==0)?false:true;
                boolean charging = (element_data[1]==0)?false:true;
            }
        }
    };

}
