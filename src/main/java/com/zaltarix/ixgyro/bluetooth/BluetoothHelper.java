/*
 * Finds Bluetooth devices whose name starts with a given prefix and opens RFCOMM sockets to them.
 * A search checks bonded devices first. Only if none match does it start a discovery scan. During
 * the scan this object, registered as a broadcast receiver, collects matching ACTION_FOUND devices
 * until ACTION_DISCOVERY_FINISHED arrives. Every way a search ends goes through
 * informBluetoothDiscoveryListener, which unregisters the receiver, cancels discovery and hands
 * the collected list to the listener. The listener, prefix and result list are per-search fields,
 * so a new search replaces the state of one still running.
 */
package com.zaltarix.ixgyro.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Simplifies working with bluetooth devices.
 */
public class BluetoothHelper
        extends BroadcastReceiver
        implements IBluetoothHelper
{
    private static final String TAG = BluetoothHelper.class.getSimpleName();
    /**
     * Passed as the single int argument to the reflected createRfcommSocket method.
     */
    private static final int PORT = 1;

    /**
     * Callback interface for the result of a discovery operation.
     */
    public interface BluetoothDiscoveryListener
    {
        /**
         * Is called when discovery ends.
         *
         * @param device List of devices which match the filter specified in {@link BluetoothHelper#findDeviceByName(String, com.zaltarix.ixgyro.bluetooth.BluetoothHelper.BluetoothDiscoveryListener)}.
         */
        public void onDevicesFound(List<BluetoothDevice> device);
    }

    private final BluetoothAdapter mAdapter;
    private final Context context;
    /**
     * Per-search state written by findDeviceByName and read by onReceive; namePrefix is set only
     * when no bonded device matched.
     */
    private BluetoothDiscoveryListener listener;
    private String namePrefix;
    private List<BluetoothDevice> foundDevices;

    @Override
    public void findDeviceByName(String name, BluetoothDiscoveryListener listener)
    {
        Log.d(TAG, "Searching for device with name " + name);

        this.listener = listener;
        // A fresh list per search, so a list already handed to an earlier listener is not changed
        // by later results.
        foundDevices = new ArrayList<BluetoothDevice>();

        //Register for broadcasts when a device is discovered
        context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        //Register for broadcasts when discovery has finished
        context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        //Search paired devices
        findPairedDeviceByName(name);

        // Bonded matches win: discovery is skipped and the listener is called synchronously,
        // before findDeviceByName returns.
        if (foundDevices.size() > 0)
        {
            informBluetoothDiscoveryListener(foundDevices);
        }
        else
        {
            // Must be set before startDiscovery, since ACTION_FOUND broadcasts are matched against
            // it in onReceive.
            namePrefix = name;
            // Discovery that does not start, e.g. with Bluetooth off, finds nothing.
            if (!mAdapter.startDiscovery())
            {
                informBluetoothDiscoveryListener(foundDevices);
            }
        }
    }

    private void findPairedDeviceByName(String name)
    {
        //Search paired devices
        Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices)
        {
            String deviceName = device.getName();
            // Bonded devices may report a null name and are skipped. Matching is a case-sensitive
            // prefix test, so prefix "AB" accepts "AB-7" but not "ab-7".
            if (deviceName != null && deviceName.startsWith(name))
            {
                foundDevices.add(device);
            }
        }
    }

    public BluetoothHelper(Context context)
    {
        this.context = context;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public BluetoothSocket createRfCommSocket(BluetoothDevice device) throws IOException
    {
        // Stays null if the reflective lookup or call fails with a security, lookup, argument or
        // access error, so callers can receive null instead of an exception.
        BluetoothSocket socket = null;

        // Cancel any current discovery before creating the socket.
        mAdapter.cancelDiscovery();

        try
        {
            //use reflection to call client.createRfcommSocket() RFCOMM on a remote bluetooth device
            Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});

            socket = (BluetoothSocket) m.invoke(device, PORT);
        }
        catch (SecurityException e)
        {
            Log.d(TAG, "createRfcommSocket not allowed", e);
        }
        catch (NoSuchMethodException e)
        {
            Log.d(TAG, "createRfcommSocket not found", e);
        }
        catch (IllegalArgumentException e)
        {
            Log.d(TAG, "illegal arguments for createRfcommSocket", e);
        }
        catch (IllegalAccessException e)
        {
            Log.d(TAG, "illegal access to createRfcommSocket", e);
        }
        catch (InvocationTargetException e)
        {
            Log.d(TAG, "exception on invoking createRfcommSocket", e);

            // The wrapped exception is unwrapped so callers see the exception thrown by
            // createRfcommSocket itself rather than InvocationTargetException.
            if (e.getTargetException() instanceof RuntimeException)
            {
                throw (RuntimeException) e.getTargetException();
            }
            else //Assume this is an IOException
            {
                throw (IOException) e.getTargetException();
            }
        }

        return socket;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action))
        {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            String name = device.getName();
            // namePrefix comes from the last findDeviceByName call; unnamed devices are ignored,
            // and a device broadcast twice during one scan is added twice.
            if (name != null && name.startsWith(namePrefix))
            {
                foundDevices.add(device);
                Log.d(TAG, "Found device: " + name);
            }
        }
        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
        {
            Log.d(TAG, "Bluetooth discovery ended");
            // Reports whatever was collected, which is an empty list if no matching device was
            // seen.
            informBluetoothDiscoveryListener(foundDevices);
        }
    }

    private void informBluetoothDiscoveryListener(List<BluetoothDevice> device)
    {
        // Unregistering and cancelling run before the callback, so onDevicesFound may start a new
        // search without the old registration still active.
        context.unregisterReceiver(this);
        mAdapter.cancelDiscovery();

        if (listener != null)
        {
            listener.onDevicesFound(device);
        }
    }
}
