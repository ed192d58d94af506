// Stand-in for the beehive scale, a BLE device that can't be had here. It plays the hive under
// Robolectric's Bluetooth shadows: it reports itself by name to the app's LE scans, offers the
// data-exchange GATT service when the app connects, and answers the "p" command with its readings
// as TX notifications of 10-byte records, two to a notification. Its replies are posted to the
// main looper, as a real device answers later and not inside the app's own call.
package com.brirevia.baumj11.beehiveheaven;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Hive {
    static final UUID SERVICE = UUID.fromString("00005301-0000-0041-4c50-574953450000");
    static final UUID RX = UUID.fromString("00005302-0000-0041-4c50-574953450000");
    static final UUID TX = UUID.fromString("00005303-0000-0041-4c50-574953450000");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int RECORDS_PER_NOTIFICATION = 2;

    final BluetoothDevice device;
    final List<UserData> readings;
    BluetoothGatt gatt;
    BluetoothGattCallback app;
    BluetoothGattCharacteristic tx;
    boolean notifying;

    /** A hive advertising that name at that address, holding these readings. */
    public Hive(String name, String address, UserData... readings) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        this.readings = Arrays.asList(readings);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** Reports the hive to every LE scan that the app is running. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    /** Drops the connection, as a hive going out of range does. */
    public void dropConnection() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Sends one TX notification, if the app has switched notifications on. */
    public void notifyTx(byte[] value) {
        if (!notifying) return;
        tx.setValue(value);
        app.onCharacteristicChanged(gatt, tx, value);
    }

    /** Encodes a reading as the 10-byte record that the hive sends. */
    static void encode(UserData reading, ByteBuffer out) {
        out.put((byte) 0xaf);
        out.put((byte) ((reading.ready ? 0x01 : 0) | (reading.we_v ? 0x04 : 0)
                | (reading.temp_v ? 0x08 : 0) | (reading.hum_v ? 0x10 : 0)));
        out.putInt((int) (long) Math.ceil((reading.we + 20.7413) / 2.50977e-05));
        out.putShort((short) Math.round(reading.temp * 10));
        out.put((byte) reading.hum);
        out.put((byte) reading.bat);
    }

    private void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);

        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
                app.onCharacteristicWrite(gatt, written, status);
                if (written.getUuid().equals(RX) && written.getValue()[0] == 'p') later(Hive.this::sendReadings);
            }
        });
        later(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void sendReadings() {
        for (int i = 0; i < readings.size(); i += RECORDS_PER_NOTIFICATION) {
            ByteBuffer value = ByteBuffer.allocate(10 * Math.min(RECORDS_PER_NOTIFICATION, readings.size() - i));
            for (UserData reading : readings.subList(i, i + value.capacity() / 10)) encode(reading, value);
            notifyTx(value.array());
        }
    }

    private static void later(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }
}
