/*
 * Error categories from the AHRS, each pairing a bit mask that is tested against the device error
 * code with a string resource for its displayed text.
 */
package com.zaltarix.ixgyro.levil;

import android.content.Context;

import com.zaltarix.ixgyro.android.pro.R;

public enum AHRSError
{
    EXCESS(0xe000, R.string.err_excess),
    TEMP(0x1000, R.string.err_temp),
    VOLT(0x0800, R.string.err_volt),
    INIT(0x00ff, R.string.err_init),
    PROTOCOL(0xFFFF, R.string.err_protocol);

    public final int mask;
    private final int resId;

    private AHRSError(int mask, int resId){
        this.mask = mask;
        this.resId = resId;
    }

    public String getText(Context context)
    {
        return context.getString(resId);
    }
}
