package com.brirevia.baumj11.beehiveheaven;

import android.bluetooth.BluetoothDevice;

/**
 * Pairs a scanned device with its signal strength, which HomeActivity's scan callback refreshes on
 * repeat sightings.
 */
class bleListItem {

    public BluetoothDevice bleDevice;
    public int rssi;

    public bleListItem(BluetoothDevice device, int rssi) {
        this.bleDevice = device;
        this.rssi = rssi;
    }

}
