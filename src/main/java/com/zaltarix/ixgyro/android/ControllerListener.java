/*
 * Callback interface for a listener that receives an external device's connection events, error
 * sets, orientation, GPS, power and GPS-state values.
 */
package com.zaltarix.ixgyro.android;

import com.zaltarix.ixgyro.levil.AHRSError;

import java.util.EnumSet;

public interface ControllerListener {

    /**
     * All current errors arrive together in one EnumSet call.
     */
    void onExternalErrors(EnumSet<AHRSError> errors);

    void onExternalDeviceConnected(String address, String name);

    void onExternalDeviceDisconnected();

    void onExternalDeviceNotFound();

    void onGyroValues(float bearing, float pitch, float roll, float slip,
                      float gpsBearing, float gpsGS, float gpsVS, float gpsAlt);

    void onPowerValues(float voltage, int amperage, int battery);

    void onGPSStateChanged(boolean enabled);
}
