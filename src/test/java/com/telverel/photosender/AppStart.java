package com.telverel.photosender;

import com.telverel.wps.DevAnnounceType;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does, under Robolectric: receiver stand-ins on 127.0.0.2 and 127.0.0.3
 * (or the addresses in -Dappstart.receivers), then the manifest's launcher, DeviceScan, and prints
 * what its search lists. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		try (AppFlow app = new AppFlow(new File("target/receiver-standin"))) {
			for (String address : System.getProperty("appstart.receivers", "127.0.0.2,127.0.0.3").split(","))
				app.receiver(address, null);
			DeviceScan scan = app.launch();
			System.out.println("DeviceScan lists " + scan.getListAdapter().getCount() + " receiver(s):");
			for (DevAnnounceType d : DeviceScan.vecDevAnnounce)
				System.out.println("  " + d.IP_Address.getHostAddress() + "  " + new String(d.Device_SSID_Name).trim());
		}
	}
}
