package com.zaltarix.ixgyro.gyro;

public interface GyroListener
{
    /**
     * Called when the connector receives new sensor values.
     *
     * @param pitch in [°]
     * @param roll in [°]
     * @param yaw in [°]
     * @param slip in [°]
     */
    void onGyroSensorChanged(float pitch, float roll, float yaw, float slip);
}
