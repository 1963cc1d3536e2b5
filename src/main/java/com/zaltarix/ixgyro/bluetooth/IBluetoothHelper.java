package com.zaltarix.ixgyro.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * Simplifies working with bluetooth devices.
 */
public interface IBluetoothHelper
{

    /**
     * Creates an RFCOMM socket for a bluetooth device. Counterpart to {@code listenUsingRfcomm()}.
     *
     * @param device The device to connect to.
     *
     * @return The created BluetoothSocket
     *
     * @throws java.io.IOException
     * @see android.bluetooth.BluetoothDevice#createRfcommSocketToServiceRecord(java.util.UUID)
     */
    BluetoothSocket createRfCommSocket(BluetoothDevice device) throws IOException;

    /**
     * Searches first for already paired devices for a device with a matching name and than for non paired devices.
     *
     * @param name     A device found which was discovered and matches this name prefix will be returned.
     * @param listener Receives the find result.
     */
    void findDeviceByName(String name, BluetoothHelper.BluetoothDiscoveryListener listener);
}
