/*
 * Stand-in for the Nokia UI API's DeviceControl (com.nokia.mid.ui), which no registry serves. The
 * phone's vibrator: here it does nothing.
 */
package com.nokia.mid.ui;

public final class DeviceControl
{
    private DeviceControl()
    {
    }

    public static void startVibra(int frequency, long duration)
    {
    }
}
