package com.zaltarix.ixgyro.levil;

import com.zaltarix.ixgyro.gyro.GyroListener;

import java.util.EnumSet;

/**
 * Receives AHRS specific information like error messages and Aero specific data.
 */
public interface AHRSListener
extends GyroListener
{
    /**
     * Called in regular intervalls.
     *
     * @param vcc in [V]
     * @param firmware
     * @param battery in [%]
     */
    void onPowerValues(float vcc, int firmware, int battery);

    /**
     * Called whenever there is a change in the error list of the AHRS module.
     *
     * So after this method was called with an empty {@code errorList} no errors occurred from now upon.
     *
     * @param errorList
     */
    void onError(EnumSet<AHRSError> errorList);

    /**
     * Called when connection to the protocol is established.
     * <p/>
     * A connection is established if communication or movement of the AHRS module was detected.
     *
     * @param ip
     * @param name
     */
    void onDeviceConnected(String ip, String name);

    /**
     * Called when connection to the protocol is lost.
     */
    void onDeviceDisconnected();

    /**
     * Called when an reconnection attempt was started.
     * <p/>
     * There could be a delay between successful reconnection and the call of {@code onDeviceConnected(String, String)}.
     */
    void onNoDeviceFound();
}
