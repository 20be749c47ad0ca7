/*
 * Keeps process-wide settings and shared objects in public static fields that other classes read
 * and change directly; the DLCapPool and Benchmark instances are created when the class is first
 * loaded.
 */
package com.telverel.wps;

import com.telverel.util.Benchmark;

public class Global {
	public static final String szLogTag = "AWSENDER";
	public static DLCapPool dlcapPool = new DLCapPool();
	public static boolean bGetJpegDirectly = false;
	public static boolean m_bAutoDisableGetJpegDirectly = false;
	public static boolean bUseNativeToReadFB = true;
	public static boolean bUseAndroidEncoder = false;
	public static boolean bEnableScanDirtyRect = true;
	public static boolean bAudioProjection = false;
	
	public static boolean bGoToHomeScreen = false;
	public static int nQuality = 85;
	public static int nResolution = 640;
	
	//Used for profiling
	public static Benchmark screenBenchmark = new Benchmark();
}
