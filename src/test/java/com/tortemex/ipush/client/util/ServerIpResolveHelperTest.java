/*
 * Checks ServerIpResolveHelper.getRandomIp and its cache in SharedPreferences: cachedIp2, a
 * comma-separated address list, and lastResolve2, the time of the last lookup. A successful lookup
 * returns one of the resolved addresses and stores them all. A cache younger than a day answers
 * without a lookup, and an older one is resolved again. When the lookup fails, an expired cache is
 * still used, and with nothing cached the helper falls back to addresses of its own.
 */
package com.tortemex.ipush.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerIpResolveHelperTest {

	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("com.tortemex.ipush", 0);

	/** An IPv6 literal left open: refused at once, without a lookup. */
	private static final String UNRESOLVABLE = "[unresolvable";

	private static String hoursAgo(int hours) {
		// Times are stored as yyyy-MM-dd HH:mm:ss; 3600000 ms is one hour.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - hours * 3600000L));
	}

	private String randomIp(String domain) {
		return ServerIpResolveHelper.getRandomIp(RuntimeEnvironment.getApplication(), domain);
	}

	@Test
	public void resolvesCachesAndUsesAFreshCacheWithoutLookup() throws Exception {
		Set<String> localhost = new HashSet<String>();
		for (InetAddress a : InetAddress.getAllByName("localhost")) {
			localhost.add(a.getHostAddress());
		}
		assertTrue(localhost.contains(randomIp("localhost")));
		assertEquals(localhost, new HashSet<String>(Arrays.asList(prefs.getString("cachedIp2", "").split(","))));
		assertNotNull(prefs.getString("lastResolve2", null));

		// a fresh cache answers without a lookup
		prefs.edit().putString("cachedIp2", "127.0.0.9").putString("lastResolve2", hoursAgo(23)).commit();
		assertEquals("127.0.0.9", randomIp("localhost"));
		// older than a day: resolved again
		prefs.edit().putString("lastResolve2", hoursAgo(25)).commit();
		assertTrue(localhost.contains(randomIp("localhost")));
	}

	@Test
	public void fallsBackToItsOwnListOnlyWhenNothingIsCached() throws Exception {
		String ip = randomIp(UNRESOLVABLE);
		assertTrue(ip, ip.matches("203\\.0\\.113\\.[1-5]"));
		// A fallback address is not cached.
		assertFalse(prefs.contains("cachedIp2"));

		// an expired list whose refresh fails is still used
		prefs.edit().putString("cachedIp2", "127.0.0.9").putString("lastResolve2", hoursAgo(48)).commit();
		assertEquals("127.0.0.9", randomIp(UNRESOLVABLE));
	}
}
