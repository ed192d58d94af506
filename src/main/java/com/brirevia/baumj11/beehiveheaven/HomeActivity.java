/*
 * Home screen that scans over Bluetooth LE for devices advertising one of two fixed names, shows
 * the latest match as an animated icon, and opens ContentActivity for either that device or a
 * chosen .hvn file. The choice is passed through the static bleDeviceHolder, whose read-from-file
 * flag is set to match the source each time. On creation it builds the file and about dialogs,
 * starts a chain of permission requests, asks to enable Bluetooth and writes a sample file if the
 * data folder is missing. scanLeDevice keeps mScanning, the ripple animation, device_found and the
 * found icon in step, and the scan callback fills dev.
 */
package com.brirevia.baumj11.beehiveheaven;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.skyfishjy.library.RippleBackground;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class HomeActivity extends AppCompatActivity {

    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    private static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 3;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 456;
    RippleBackground rippleBackground;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True between scanLeDevice(true) and scanLeDevice(false); the center image tap uses it to
     * toggle the scan.
     */
    private boolean mScanning;
    static final int REQUEST_ENABLE_BT = 12;
    ImageView centerImage, foundDevice;
    private ListView listFiles;
    /**
     * Set only by the scan callback and cleared when scanning stops; while true, dev holds the
     * last matching device.
     */
    boolean device_found;
    bleListItem dev;
    Intent intent;
    /**
     * Shared folder: create_sample_data writes into it and the load menu lists its .hvn files.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "BeehiveHeaven");
    /**
     * Rebuilt on each load; its positions match the adapter rows, so list clicks index straight
     * into it.
     */
    ArrayList<File> filesArray = new ArrayList<>();
    private Dialog filesDialog, aboutDialog;
    private FileAdapter adapter;
    private Button btnAbout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        rippleBackground = findViewById(R.id.content);
        centerImage = findViewById(R.id.centerImage);
        foundDevice = findViewById(R.id.foundDevice);

        filesDialog = new Dialog(this);
        filesDialog.setContentView(R.layout.files_dialog);
        listFiles = filesDialog.findViewById(R.id.listView_files);

        aboutDialog = new Dialog(this);
        aboutDialog.setContentView(R.layout.about_dialog);
        btnAbout = aboutDialog.findViewById(R.id.button_about);
        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aboutDialog.dismiss();
            }
        });

        mScanning = false;
        device_found = false;

        //Quit if BLE is not supported
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE not supported", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Only the location request starts here; the storage requests follow one by one from
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // The sample file is written only when the folder is absent, so it is not written again on
        // later launches.
        if(!dir.exists() || !dir.isDirectory()) {
            create_sample_data();
        }

        centerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the state: a stopped scan starts, a running one stops and hides
                // the found icon.
                scanLeDevice(!mScanning);
            }
        });

        foundDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dev is assigned just before show_device makes this icon visible, so it is set by
                // the time the icon can be tapped.
                bleDeviceHolder.setBleDevice(dev.bleDevice);
                bleDeviceHolder.setReadFromFile(false);
                // Stopping first also resets device_found and hides the icon, so a fresh scan is
                // needed on return.
                if (mScanning) scanLeDevice(false);
                intent = new Intent(HomeActivity.this, ContentActivity.class);
                startActivity(intent);
            }
        });

        listFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list handed to the adapter in
                // onOptionsItemSelected.
                bleDeviceHolder.setFile(filesArray.get(position));
                bleDeviceHolder.setReadFromFile(true);
                if (mScanning) scanLeDevice(false);
                filesDialog.dismiss();
                intent = new Intent(HomeActivity.this, ContentActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each answer triggers the next request whether or not it was granted: location, then read
        // storage, then write storage. A permission already held skips its request, which also
        // ends the chain there.
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_READ_EXTERNAL_STORAGE);
                break;
            }

            case PERMISSION_REQUEST_READ_EXTERNAL_STORAGE: {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                break;
            }

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
                break;
            }
        }
    }

    /**
     * Writes 100 generated records to SampleData.hvn as a single serialized String array, each
     * element being one record converted to UserDataSimple and encoded as JSON by Gson.
     */
    void create_sample_data() {
        dir.mkdirs();
        ArrayList<UserData> userDataArray = new ArrayList<>();
        for(int i = 0; i < 100; i++) {
            // Temperature 28, humidity 35 and battery 94 stay fixed while weight climbs by 0.5 per
            // record, so i = 0 gives 20.0 and i = 99 gives 69.5; this constructor marks every
            // value valid and ready.
            userDataArray.add(new UserData(28, 20 + 0.5 * i, 35, 94));
        }
        Gson gson = new Gson();
        try {
            File file_to_save = new File(dir, "SampleData.hvn");
            file_to_save.createNewFile();
            FileOutputStream fos = new FileOutputStream(file_to_save);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            // One JSON string per record, so the array length equals the record count.
            String userDataArrayString[] = new String[userDataArray.size()];
            for(int i = 0; i < userDataArray.size(); i++) {
                UserDataSimple uds = new UserDataSimple();
                uds.bat = userDataArray.get(i).bat;
                uds.hum = userDataArray.get(i).hum;
                uds.hum_v = userDataArray.get(i).hum_v;
                uds.ready = userDataArray.get(i).ready;
                uds.temp = userDataArray.get(i).temp;
                uds.temp_v = userDataArray.get(i).temp_v;
                uds.we = userDataArray.get(i).we;
                uds.we_v = userDataArray.get(i).we_v;

                userDataArrayString[i] = gson.toJson(uds);
            }
            os.writeObject(userDataArrayString);
            os.close();
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_load) {
            // File.listFiles returns null when the folder is missing or not a directory, so both
            // null and empty lead to the same toast.
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) {
                make_toast("No Data Files");
            } else {
                // Cleared first so that opening the menu again does not add duplicates.
                filesArray.clear();
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    //add only files *.hvn
                    if (!file.isDirectory() && file.getName().endsWith(".hvn")) {
                        filesArray.add(file);
                    }
                }
                // A folder holding only subfolders or other file types ends up here with an empty
                // list.
                if(filesArray.isEmpty()) {
                    make_toast("No Data Files");
                } else {
                    adapter = new FileAdapter(filesDialog.getContext(), filesArray);
                    listFiles.setAdapter(adapter);
                    filesDialog.show();
                }
            }
            return true;
        } else if(id == R.id.menu_about) {
            aboutDialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starting registers the shared callback and the ripple; stopping also hides the icon if one
     * is shown and clears device_found, so the next scan treats the first match as new.
     */
    private void scanLeDevice(boolean enable) {
        if (enable) {
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            rippleBackground.startRippleAnimation();
        } else {
            mScanning = false;
            if (device_found) hide_device();
            device_found = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            rippleBackground.stopRippleAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        // A scan still running when the screen closes is stopped, so the radio stops scanning.
        if (mScanning) scanLeDevice(false);
        super.onDestroy();
    }

    /**
     * Pops the icon in over 400 ms: its scale goes 0, then overshoots to 1.2, then settles at 1.
     */
    private void show_device() {
        AnimatorSet showset = new AnimatorSet();
        showset.setDuration(400);
        showset.setInterpolator(new AccelerateDecelerateInterpolator());

        ArrayList<Animator> animatorList = new ArrayList<>();
        animatorList.add(ObjectAnimator.ofFloat(foundDevice, "ScaleX", 0f, 1.2f, 1f));
        animatorList.add(ObjectAnimator.ofFloat(foundDevice, "ScaleY", 0f, 1.2f, 1f));
        showset.playTogether(animatorList);

        foundDevice.setVisibility(View.VISIBLE);
        showset.start();
    }

    /**
     * Reverses show_device: the scale goes 1, 1.2, 0. Visibility is set to INVISIBLE after 400 ms,
     * the same length as the animation, so the icon shrinks fully before it disappears.
     */
    private void hide_device() {
        AnimatorSet hideset = new AnimatorSet();
        hideset.setDuration(400);
        hideset.setInterpolator(new AccelerateDecelerateInterpolator());

        ArrayList<Animator> animatorList = new ArrayList<>();
        animatorList.add(ObjectAnimator.ofFloat(foundDevice, "ScaleX", 1f, 1.2f, 0f));
        animatorList.add(ObjectAnimator.ofFloat(foundDevice, "ScaleY", 1f, 1.2f, 0f));
        hideset.playTogether(animatorList);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                foundDevice.setVisibility(View.INVISIBLE);
            }
        }, 400);

        hideset.start();
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    boolean device_mac_found = false;

                    // dev is read only while device_found is true, which is when it has been
                    // assigned.
                    if (device_found) {
                        if(device.getAddress().compareTo(dev.bleDevice.getAddress()) == 0) {
                            device_mac_found = true;
                            dev.rssi = rssi;
                        }
                    }

                    //check for name
                    boolean device_name_found = false;
                    // Appending an empty string turns a null name into the text "null", which
                    // matches neither accepted name, so unnamed devices are skipped.
                    String name = device.getName() + "";

                    if(name.compareTo("Beehive Slave") == 0) device_name_found = true;
                    if(name.compareTo("Beehive Heaven") == 0) device_name_found = true;
                    if(!device_name_found) return;

                    // The first match, or a match with a different address, replaces dev and plays
                    // the show animation again; a repeat of the held address only refreshes its
                    // rssi.
                    if (!device_mac_found) {
                        dev = new bleListItem(device, rssi);
                        device_found = true;
                        show_device();
                    }
                }

            };

    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    void make_toast(final String toast) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
