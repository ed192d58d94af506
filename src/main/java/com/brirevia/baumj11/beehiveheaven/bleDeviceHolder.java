package com.brirevia.baumj11.beehiveheaven;

import android.bluetooth.BluetoothDevice;

import java.io.File;

/**
 * Static fields carry the chosen device, the chosen file and a flag saying which one to use from
 * HomeActivity to the screen it opens. The values stay for the whole process until they are
 * overwritten. HomeActivity sets the flag together with whichever source it picked, leaving the
 * other field as it was.
 */
public class bleDeviceHolder {

    static BluetoothDevice bleDevice;
    static boolean readFromFile;
    static File mFile;

    public static BluetoothDevice getBleDevice() {
        return bleDevice;
    }

    public static void setBleDevice(BluetoothDevice bleDevice) {
        bleDeviceHolder.bleDevice = bleDevice;
    }

    public static boolean getReadFromFile() { return readFromFile; }

    public static void setReadFromFile(boolean readFromFile) {
        bleDeviceHolder.readFromFile = readFromFile;
    }

    public static File getFile() {
        return mFile;
    }

    public static void setFile(File mFile) {
        bleDeviceHolder.mFile = mFile;
    }
}
