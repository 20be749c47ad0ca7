/*
 * Follows the usual path from launch to Function. A search lists two local receivers, and a wrong
 * login code keeps Login open with a message that names that code. The right code then opens
 * Function and registers it in Global.
 */
package com.telverel.photosender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.telverel.stubs.ReceiverStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppFlow app;

	@After
	public void tearDown() throws Exception {
		app.close();
	}

	@Test
	public void searchListsTheReceiversAndTheRightCodeLeadsToFunction() throws Exception {
		app = new AppFlow(tmp.getRoot());
		app.receiver("127.0.1.2", null);
		ReceiverStandIn r = app.receiver("127.0.1.3", s -> s.loginCode = "4321");
		DeviceScan scan = app.launch();
		assertEquals(2, scan.getListAdapter().getCount());

		// The search order is not fixed, so the index of the receiver that wants 4321 is looked up
		// in DeviceScan's list before it is picked.
		int index = DeviceScan.vecDevAnnounce.get(0).IP_Address.getHostAddress().equals("127.0.1.3") ? 0 : 1;
		Login login = app.pick(scan, index, "1111");
		assertTrue(AppFlow.message().contains("1111"));
		// The receiver recorded the wrong code as result 0.
		assertEquals(0, r.lastLoginResult);

		((TextView) login.findViewById(R.id.EditTextLoginCode)).setText("4321");
		login.findViewById(R.id.ButtonConnect).performClick();
		Function function = app.next(login, Function.class);
		assertEquals(1, r.lastLoginResult);
		assertEquals(function, Global.m_FunctionContext);
	}
}
