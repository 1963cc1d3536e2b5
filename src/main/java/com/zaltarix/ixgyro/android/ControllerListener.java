package com.zaltarix.ixgyro.android;

import com.zaltarix.ixgyro.levil.AHRSError;

import java.util.EnumSet;

/**
 * Implementers must define every callback, since this interface declares no default methods.
 */
public interface ControllerListener {

    /**
     * One call may carry several AHRSError values together in the set.
     */
    void onExternalErrors(EnumSet<AHRSError> errors);

    void onExternalDeviceConnected(String name, String address);

    void onExternalDeviceDisconnected();

    void onExternalDeviceNotFound();

    void onGyroValues(float pitch, float roll, float yaw, float diffForwardAxis,
                      float diffRightAxis, float diffUpAxis, float temperature, float barometer);

    void onPowerValues(float batteryVoltage, int batteryPercentage, int batteryState);

    void onGPSStateChanged(boolean enabled);
}
