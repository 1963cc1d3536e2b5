/*
 * Connects to an AHRS over Bluetooth. connect asks the helper for devices with the "FireFly-"
 * prefix unless the protocol is already reading, and onDevicesFound tries them in list order. The
 * first device whose RFCOMM socket connects has its input stream handed to LevilAHRSProtocol and
 * is reported through onDeviceConnected. A failed device is disconnected and the next one tried.
 * When the list is empty or every device fails, the listener gets onNoDeviceFound.
 */
package com.zaltarix.ixgyro.levil;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.zaltarix.ixgyro.bluetooth.BluetoothHelper;
import com.zaltarix.ixgyro.bluetooth.IBluetoothHelper;

import java.io.IOException;
import java.util.List;

public class LevilAHRSBluetoothConnection
      implements BluetoothHelper.BluetoothDiscoveryListener
{
    private static final String TAG = LevilAHRSBluetoothConnection.class.getSimpleName();

    private static final String BLUETOOTH_DEVICENAME = "FireFly-";

    private final AHRSListener listener;
    private IBluetoothHelper btHelper;
    private LevilAHRSProtocol levilProtocol;
    /**
     * Holds the socket of the latest attempt, which disconnect closes.
     */
    BluetoothSocket socket;

    public LevilAHRSBluetoothConnection(IBluetoothHelper btHelper,
                                        AHRSListener listener)
    {
        this.btHelper = btHelper;
        this.listener = listener;
        levilProtocol = new LevilAHRSProtocol(listener);
    }

    public void connect()
    {
        if (!levilProtocol.isActive())
        {
            btHelper.findDeviceByName(BLUETOOTH_DEVICENAME, this);
        }
    }

    @Override
    public void onDevicesFound(List<BluetoothDevice> devices)
    {
        if(devices.size()!=0) {
            for (BluetoothDevice device : devices) {
                try {
                    socket = btHelper.createRfCommSocket(device);
                    socket.connect();
                    levilProtocol.connect(socket.getInputStream());
                    listener.onDeviceConnected(device.getAddress(), device.getName());
                    // Stops after the first successful device, so later devices in the list are
                    // not tried.
                    return;
                } catch (IOException e) {
                    Log.d(TAG, "Could not connect to device " + device.getName(), e);
                    // closes the socket that failed
                    disconnect();
                }
            }
            listener.onNoDeviceFound();
        } else {
            listener.onNoDeviceFound();
        }
    }

    public boolean isActive()
    {
        return levilProtocol.isActive();
    }

    public void disconnect()
    {
        // Stops reading before closing; also used after a failed attempt, when the protocol may
        // not be running yet.
        levilProtocol.stop();
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                Log.d(TAG, "BluetoothSocket close error", e);
            }
        }
    }
}
