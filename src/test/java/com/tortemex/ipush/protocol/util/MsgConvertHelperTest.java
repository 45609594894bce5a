/*
 * Checks MsgConvertHelper, the singleton that turns each packet type into bytes and back. Round
 * trips of notify, report, feedback and heartbeat packets must keep every field. The byte counts
 * checked show the layout: a type byte and a four-byte length, then the fields, with each string
 * written as a four-byte length and its UTF-8 bytes. Unset or empty strings come back null, and an
 * unknown type, an empty array or a truncated packet makes encode or decode throw
 * ProtocolException.
 */
package com.tortemex.ipush.protocol.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortemex.ipush.protocol.exception.ProtocolException;
import com.tortemex.ipush.protocol.model.AppInfo;
import com.tortemex.ipush.protocol.model.FeedbackMsgPacket;
import com.tortemex.ipush.protocol.model.MsgPacket;
import com.tortemex.ipush.protocol.model.NotifyMsgPacket;
import com.tortemex.ipush.protocol.model.ReportMsgPacket;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MsgConvertHelperTest {

	private final MsgConvertHelper helper = MsgConvertHelper.getInstance();

	private MsgPacket roundTrip(MsgPacket p) throws ProtocolException {
		// Encodes and decodes in one go; the decoded class follows the type byte.
		return helper.decode(helper.encode(p));
	}

	@Test
	public void notifyRoundTripKeepsEveryFieldAndUtf8Text() throws Exception {
		NotifyMsgPacket p = new NotifyMsgPacket();
		p.setMsgType((byte) 0);
		p.setMsgId(1234567890123L);
		p.setNotifyType((byte) 2);
		p.setAppId("com.example.app");
		p.setMsg("{\"title\":\"你好\",\"content\":\"推送消息\"}");
		// Counted as 5 header bytes, 8 for the id, 1 for the notify type, 4 + 15 for the app id,
		// and 4 plus the msg's UTF-8 length, which is larger than its char count for the Chinese
		// text.
		byte[] bytes = helper.encode(p);
		// type byte + length int + the length's bytes, the Chinese text counted in UTF-8 bytes
		assertEquals(5 + 8 + 1 + 4 + 15 + 4 + p.getMsg().getBytes("UTF-8").length, bytes.length);

		NotifyMsgPacket q = (NotifyMsgPacket) helper.decode(bytes);
		assertEquals(0, q.getMsgType());
		assertEquals(Long.valueOf(1234567890123L), q.getMsgId());
		assertEquals(2, q.getNotifyType());
		assertEquals("com.example.app", q.getAppId());
		assertEquals(p.getMsg(), q.getMsg());
	}

	@Test
	public void reportRoundTripKeepsAppInfosTagsAndVersion() throws Exception {
		AppInfo a = new AppInfo();
		a.setAppId("com.tortemex.ipush");
		a.setAppVersion("1.0");
		a.setChangeFlag(true);
		AppInfo b = new AppInfo();
		b.setAppId("com.other");
		b.setAppVersion("2.1");
		ReportMsgPacket p = new ReportMsgPacket();
		p.setMsgType((byte) 1);
		// A device id in the generated IP form.
		p.setDeviceId("IP-1b4e28ba-2fa");
		p.setAppInfos(Arrays.asList(a, b));
		p.setTags(",a,b,");
		p.setSysVersion("15");
		p.setMsg("{\"brand\":\"x\"}");

		ReportMsgPacket q = (ReportMsgPacket) roundTrip(p);
		assertEquals("IP-1b4e28ba-2fa", q.getDeviceId());
		assertEquals(2, q.getAppInfos().size());
		assertEquals("com.tortemex.ipush", q.getAppInfos().get(0).getAppId());
		assertEquals("1.0", q.getAppInfos().get(0).getAppVersion());
		assertTrue(q.getAppInfos().get(0).isChangeFlag());
		assertEquals("com.other", q.getAppInfos().get(1).getAppId());
		// b's flag was never set, so false comes back.
		assertFalse(q.getAppInfos().get(1).isChangeFlag());
		assertEquals(",a,b,", q.getTags());
		assertEquals("15", q.getSysVersion());
		assertEquals("{\"brand\":\"x\"}", q.getMsg());
	}

	@Test
	public void feedbackAndHeartbeatRoundTrip() throws Exception {
		FeedbackMsgPacket f = new FeedbackMsgPacket();
		f.setMsgType((byte) 2);
		f.setMsgId(42L);
		f.setAppId("com.example.app");
		f.setMsgStatus((byte) 1);
		f.setMsg("{\"feedback\":\"fb\"}");
		FeedbackMsgPacket g = (FeedbackMsgPacket) roundTrip(f);
		assertEquals(42L, g.getMsgId());
		assertEquals("com.example.app", g.getAppId());
		assertEquals(1, g.getMsgStatus());
		assertEquals("{\"feedback\":\"fb\"}", g.getMsg());

		MsgPacket h = new MsgPacket();
		h.setMsgType((byte) 3);
		h.setMsg("0");
		MsgPacket i = roundTrip(h);
		assertEquals(3, i.getMsgType());
		assertEquals("0", i.getMsg());
	}

	@Test
	public void emptyStringFieldsComeBackNull() throws Exception {
		ReportMsgPacket p = new ReportMsgPacket();
		p.setMsgType((byte) 1);
		p.setAppInfos(Collections.<AppInfo>emptyList());
		p.setTags("");
		// {"e":[]} with all strings empty: 5 + 28 bytes
		byte[] bytes = helper.encode(p);
		assertEquals(33, bytes.length);
		ReportMsgPacket q = (ReportMsgPacket) helper.decode(bytes);
		// Unset strings and the empty tags alike decode to null.
		assertNull(q.getDeviceId());
		assertNull(q.getTags());
		assertNull(q.getSysVersion());
		assertNull(q.getMsg());
		// An empty app list decodes to an empty list, not null.
		assertTrue(q.getAppInfos().isEmpty());
	}

	@Test
	public void unknownEmptyAndTruncatedPacketsAreRefused() throws Exception {
		MsgPacket unknown = new MsgPacket();
		unknown.setMsgType((byte) 9);
		// Type 9 has no format: encode refuses it, and decode refuses the same type byte.
		assertRefused(() -> helper.encode(unknown));
		assertRefused(() -> helper.decode(new byte[] { 9, 0, 0, 0, 0 }));
		// An empty array has not even a type byte.
		assertRefused(() -> helper.decode(new byte[0]));

		NotifyMsgPacket p = new NotifyMsgPacket();
		p.setMsgType((byte) 0);
		p.setMsgId(7L);
		p.setNotifyType((byte) 1);
		p.setMsg("{\"title\":\"t\"}");
		byte[] whole = helper.encode(p);
		// Cutting the last three bytes leaves fewer bytes than the lengths in the packet call for.
		assertRefused(() -> helper.decode(Arrays.copyOf(whole, whole.length - 3)));
	}

	/**
	 * A lambda target allowed to throw the checked ProtocolException, which Runnable or Supplier
	 * could not.
	 */
	private interface Call {
		Object run() throws ProtocolException;
	}

	/**
	 * Passes only if the call throws ProtocolException; a normal return fails the test.
	 */
	private static void assertRefused(Call call) {
		try {
			call.run();
			fail("ProtocolException expected");
		} catch (ProtocolException expected) {
		}
	}
}
