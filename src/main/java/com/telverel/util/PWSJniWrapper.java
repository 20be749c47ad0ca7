/*
 * Loads the native library "pws" once when the class is initialised and exposes its functions as
 * native methods returning boolean. A load failure is only logged, so a later call to any of these
 * methods throws UnsatisfiedLinkError.
 */
package com.telverel.util;

import android.util.Log;

public class PWSJniWrapper
{
    static
    {
        try
        {
            System.loadLibrary("pws");
        }
        catch(UnsatisfiedLinkError ule)
        {
            Log.e("PWSJniWrapper", "Unsatisfied Link Error: Failed to load library [pws]!");
        }
    }
    public native boolean PWSInit(int iPort);
    public native boolean PWSRegister(String strFilePath, byte btStreamPath[]);
    public native boolean PWSInitFinished();
    public native boolean PWSShutdown();
    public native boolean PWSDeregister(String strFilePath);
    public native boolean PWSShutdownFinished();
}
