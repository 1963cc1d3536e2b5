/*
 * Runs one Bluetooth link at a time. connect() replaces any earlier ConnectedThread. That thread
 * opens an RFCOMM socket through the helper, then blocks reading it and posts each chunk to the
 * caller's handler. State changes and texts also travel as handler messages, so the handler's
 * thread receives them while the reader thread does the I/O. mThread is the only shared state, and
 * it is assigned only in the synchronized connect().
 */
package com.zaltarix.ixgyro.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Connects to a Bluetooth device over RFCOMM and reads it on its own thread, reporting to the
 * handler: 1 state change (arg1), 2 bytes read (obj, arg1 offset, arg2 count), 4 device name,
 * 5 toast text.
 */
public class BluetoothService
{
    private static final String TAG = "BluetoothService";

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    static final int MESSAGE_STATE_CHANGE = 1;
    static final int MESSAGE_READ = 2;
    static final int MESSAGE_DEVICE_NAME = 4;
    static final int MESSAGE_TOAST = 5;

    /**
     * The caller's handler; every report, whether from connect() or from the reader thread, goes
     * through it.
     */
    private final Handler mHandler;
    private final IBluetoothHelper mHelper;
    private ConnectedThread mThread;

    public BluetoothService(Activity activity, Handler handler)
    {
        mHandler = handler;
        mHelper = new BluetoothHelper(activity);
    }

    /**
     * Opens the RFCOMM socket to the device and starts reading it; a running connection is closed
     * first.
     */
    public synchronized void connect(BluetoothDevice device)
    {
        // Closing the old thread's socket, once that socket exists, makes its blocking connect or
        // read fail, which ends that thread's run().
        if (mThread != null)
        {
            mThread.cancel();
        }
        setState(STATE_CONNECTING);
        mThread = new ConnectedThread(device);
        mThread.start();
    }

    private void setState(int state)
    {
        // arg1 carries the new state; arg2 is set to -1 and carries nothing.
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Unlike the other reports, the text goes into the message's data bundle under the given key,
     * not into obj or the args.
     */
    private void sendText(int what, String key, String text)
    {
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private class ConnectedThread extends Thread
    {
        private final BluetoothDevice mDevice;
        private BluetoothSocket mSocket;

        public ConnectedThread(BluetoothDevice device)
        {
            super("BluetoothService ConnectedThread");
            mDevice = device;
        }

        @Override
        public void run()
        {
            InputStream in;
            try
            {
                mSocket = mHelper.createRfCommSocket(mDevice);
                mSocket.connect();
                in = mSocket.getInputStream();
            }
            catch (IOException e)
            {
                // Any failure while opening the socket ends the thread after a toast and
                // STATE_NONE, so STATE_CONNECTED is never sent for that attempt.
                Log.d(TAG, "Could not connect to device " + mDevice.getName(), e);
                sendText(MESSAGE_TOAST, LevilAHRSConnector.TOAST, "Unable to connect device");
                setState(STATE_NONE);
                return;
            }
            setState(STATE_CONNECTED);
            sendText(MESSAGE_DEVICE_NAME, LevilAHRSConnector.DEVICE_NAME, mDevice.getName());

            // read returns -1 at end of stream, which ends the loop. An IOException also ends it,
            // including the one cancel() causes by closing the socket.
            byte[] buffer = new byte[1024];
            try
            {
                int count;
                while ((count = in.read(buffer)) >= 0)
                {
                    // a copy, since the handler reads it later on its own thread
                    mHandler.obtainMessage(MESSAGE_READ, 0, count, Arrays.copyOf(buffer, count)).sendToTarget();
                }
            }
            catch (IOException e)
            {
                Log.d(TAG, "Connection lost", e);
            }
            // Reached both at end of stream and after a read error, so both are reported as a lost
            // connection.
            sendText(MESSAGE_TOAST, LevilAHRSConnector.TOAST, "Device connection was lost");
            setState(STATE_NONE);
        }

        /**
         * Called from connect() on the caller's thread while run() may still be working. mSocket
         * stays null until the helper has created it, and until then there is nothing to close.
         */
        public void cancel()
        {
            try
            {
                if (mSocket != null)
                {
                    mSocket.close();
                }
            }
            catch (IOException e)
            {
                Log.d(TAG, "BluetoothSocket close error", e);
            }
        }
    }
}
