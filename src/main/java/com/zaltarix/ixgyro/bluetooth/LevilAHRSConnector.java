/*
 * Connects to bonded Bluetooth devices whose name begins with "FireFly-" through a
 * BluetoothService and turns the text lines it reads into gyro updates for registered
 * GyroListeners. The constructor connects at once when Bluetooth is on. Otherwise it asks the user
 * to enable it, and the owner must then call onBluetoothStateChanged(true) to connect.
 * BluetoothService reports back through mHandler. The handler tracks the connection state read by
 * isConnected, shows device-name and toast messages, and reassembles received bytes into
 * newline-terminated lines. Each line starting with "$RPYL" is parsed into roll, pitch, yaw and
 * slip and sent to every listener.
 */
package com.zaltarix.ixgyro.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.zaltarix.ixgyro.gyro.GyroListener;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

public class LevilAHRSConnector
{
    /**
     * Message data key
     */
    public static final String DEVICE_NAME = "device_name";
    /**
     * Message data key
     */
    public static final String TOAST = "toast";

    private static final boolean D = true;
    private static final String TAG = "LevilAHRSConnector";
    // Intent request codes
    private static final int REQUEST_ENABLE_BT = 1004;

    private static final String BLUETOOTH_DEVICENAME = "FireFly-";

    // Name of the connected device
    private String mConnectedDeviceName = null;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    private BluetoothService mChatService = null;
    private List<GyroListener> gyroListeners = null;
    private int state;

    /**
     * The Handler that gets information back from the BluetoothService
     */
    private final Handler mHandler = new Handler()
    {
        // Holds received text not yet ended by a newline, carried over between MESSAGE_READ
        // messages.
        private StringBuffer buffer = new StringBuffer();
        // Values of the last parsed line; a line that fails part-way can leave some of them
        // updated, but listeners are notified only on a full parse.
        private float roll, pitch, yaw, slip;
        private int errorCode;

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case BluetoothService.MESSAGE_STATE_CHANGE:
                    if (D)
                        Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    state = msg.arg1;
                    break;
                case BluetoothService.MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;

                    // arg1 is the offset and arg2 the byte count within msg.obj; the bytes are
                    // decoded with the platform default charset.
                    buffer.append(new String(readBuf, msg.arg1, msg.arg2));

                    int pos;
                    // Extracts every complete line; e.g. after chunks "$RPYL,1" and "0,2\n$RP" the
                    // line "$RPYL,10,2" is parsed and "$RP" waits for the next chunk.
                    while ((pos = buffer.indexOf("\n")) >= 0)
                    {
                        String readMessage = buffer.substring(0, pos);

                        buffer.delete(0, pos + 1);

                        if (parseAHRSminiMessage(readMessage))
                        {
                            // Listeners run on the handler's thread in registration order; note
                            // GyroListener takes pitch before roll.
                            for (GyroListener l : gyroListeners)
                            {
                                l.onGyroSensorChanged(pitch, roll, yaw, slip);
                            }
                        }
                    }
                    break;
                case BluetoothService.MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    Toast.makeText(mActivity.getApplicationContext(),
                                   "Connected to " + mConnectedDeviceName,
                                   Toast.LENGTH_SHORT).show();
                    break;
                case BluetoothService.MESSAGE_TOAST:
                    Toast.makeText(mActivity.getApplicationContext(), msg.getData().getString(TOAST),
                                   Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        private boolean parseAHRSminiMessage(String readMessage)
        {
            boolean messageOK = false;

            // Expected layout: "$RPYL", then roll, pitch, yaw and slip in tenths of a degree, two
            // ignored fields, then an error code; e.g. "$RPYL,-125,30,900,5,a,b,0" gives roll
            // -12.5, pitch 3.0, yaw 90.0, slip 0.5.
            if (readMessage.startsWith("$RPYL"))
            {
                try
                {
                    errorCode = 0;
                    StringTokenizer st = new StringTokenizer(readMessage, ",");
                    String token = st.nextToken();
                    // The startsWith test also admits lines such as "$RPYLX,...", which this exact
                    // comparison rejects.
                    if (token.equals("$RPYL"))
                    {
                        roll = Integer.parseInt(st.nextToken()) / 10f;
                        pitch = Integer.parseInt(st.nextToken()) / 10f;
                        yaw = Integer.parseInt(st.nextToken()) / 10f;
                        slip = Integer.parseInt(st.nextToken()) / 10f;

                        // skip two fields
                        st.nextToken();
                        st.nextToken();

                        errorCode = Integer.parseInt(st.nextToken());

                        if (errorCode != 0)
                        {
                            Log.e(TAG, "AHRS error code: " + errorCode);
                        }

                        messageOK = true;
                    }

                }
                catch (NumberFormatException nfe)
                {
                    // A non-numeric field or too few fields makes the line invalid; it is logged
                    // and no listener is called.
                    Log.e(TAG, "AHRS message: " + readMessage);
                }
                catch (NoSuchElementException nsee)
                {
                    Log.e(TAG, "AHRS message: " + readMessage);
                }
            }

            return messageOK;
        }
    };
    private Activity mActivity;

    /**
     * With no adapter only a toast is shown and no service is created.
     */
    public LevilAHRSConnector(Activity activity)
    {
        mActivity = activity;
        gyroListeners = new ArrayList<GyroListener>();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null)
        {
            Toast.makeText(mActivity, "Bluetooth is not available", Toast.LENGTH_LONG).show();
        }
        else
        {
            if (!mBluetoothAdapter.isEnabled())
            {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The result goes to the activity's onActivityResult; connecting then depends on
                // onBluetoothStateChanged(true).
                activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }
            else
            {
                findDeviceAndConnect();
            }
        }
    }

    private void findDeviceAndConnect()
    {
        // The service is created once and reused on later calls.
        if (mChatService == null)
        {
            setupChat();
        }

        //Gepaarte Devices durchsuchen
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // If there are paired devices
        if (pairedDevices.size() > 0)
        {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices)
            {
                String name = device.getName();
                if (name != null)
                {
                    if (name.startsWith(BLUETOOTH_DEVICENAME))
                    {
                        // connect is called for each matching bonded device, one after another; no
                        // discovery is done here.
                        mChatService.connect(device);
                    }
                }
            }
        }
    }

    private void setupChat()
    {
        if (D)
            Log.d(TAG, "setupChat()");

        // Initialize the BluetoothService to perform bluetooth connections
        mChatService = new BluetoothService(mActivity, mHandler);
    }

    public boolean isConnected()
    {
        return (state == BluetoothService.STATE_CONNECTED);
    }

    /**
     * The same listener added twice is notified twice; removeGyroListener drops one occurrence.
     */
    public void addGyroListener(GyroListener l)
    {
        gyroListeners.add(l);
    }

    public void removeGyroListener(GyroListener l)
    {
        gyroListeners.remove(l);
    }

    public void onBluetoothStateChanged(boolean enabled)
    {
        // Disabling does nothing here; only enabling triggers a new connection attempt.
        if (enabled)
        {
            findDeviceAndConnect();
        }
    }
}
