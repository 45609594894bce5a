/*
 * Checks how Ipush.getDeviceId picks a device id, setting the telephony id through Robolectric's
 * shadow TelephonyManager. A valid telephony id is returned as it is. Otherwise an id of the form
 * IP, dash, eight hex digits, dash, three hex digits is generated, and the same one is returned
 * again for each later invalid id.
 */
package com.tortemex.ipush.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class IpushTest {

	@Test
	public void deviceIdIsTheValidTelephonyIdElseOneGeneratedAndKept() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		tm.setDeviceId("356938035643809");
		assertEquals("356938035643809", Ipush.getDeviceId(app));

		// An empty telephony id forces the generated id.
		tm.setDeviceId("");
		String generated = Ipush.getDeviceId(app);
		assertTrue(generated, generated.matches("IP-[0-9a-f]{8}-[0-9a-f]{3}"));
		// blacklisted, too short, one repeated digit, a run of 123456789
		for (String invalid : new String[] { "004999010640000", "3569380", "888888888888888", "861234567890123" }) {
			tm.setDeviceId(invalid);
			assertEquals(invalid, generated, Ipush.getDeviceId(app));
		}
	}
}
