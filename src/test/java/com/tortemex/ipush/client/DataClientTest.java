/*
 * Drives DataClient against a loopback ServerSocket and checks the events it posts into a shared
 * queue. The client gets events::add as its event sink, so each connect, read and broken-pipe
 * event lands in the queue in the order the client produces them, and the test thread takes them
 * out, with a timeout where one may never come. Packets are built with MsgConvertHelper and
 * written in chunks that do not line up with packet boundaries, so reading must split and
 * reassemble them. A second test covers the port list: a refused port is passed over for the next,
 * and a list with none listening ends in BROKEN_PIPE.
 */
package com.tortemex.ipush.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tortemex.ipush.client.event.DataReadEvent;
import com.tortemex.ipush.client.event.IEvent;
import com.tortemex.ipush.protocol.model.NotifyMsgPacket;
import com.tortemex.ipush.protocol.util.MsgConvertHelper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataClientTest {

	/**
	 * The callbacks can come from the reader thread, so a blocking queue hands the events to the
	 * test thread.
	 */
	private final BlockingQueue<IEvent> events = new LinkedBlockingQueue<IEvent>();

	/**
	 * Encodes a notify packet of notify type 2 with the given id and msg, as the server side would
	 * write it.
	 */
	private static byte[] notify(long id, String msg) throws Exception {
		NotifyMsgPacket p = new NotifyMsgPacket();
		p.setMsgType((byte) 0);
		p.setMsgId(id);
		p.setNotifyType((byte) 2);
		p.setAppId("com.tortemex.ipush");
		p.setMsg(msg);
		return MsgConvertHelper.getInstance().encode(p);
	}

	/**
	 * Waits up to five seconds for the next event, fails if none came or it is not a read, and
	 * returns the packet it carries.
	 */
	private NotifyMsgPacket nextRead() throws Exception {
		IEvent e = events.poll(5, TimeUnit.SECONDS);
		assertNotNull("no read event", e);
		assertEquals(IEvent.READ_EVENT, e.getEventType());
		return (NotifyMsgPacket) ((DataReadEvent) e).getData();
	}

	@Test
	public void splitsPacketsReadTogetherAndCompletesOnesSplitAcrossReads() throws Exception {
		// Port 0 lets the system choose a free port; binding to loopback keeps the server local.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			DataClient client = new DataClient(events::add, "127.0.0.1", new int[] { server.getLocalPort() });
			client.connect();
			assertEquals(IEvent.CONNECT_EVENT, events.take().getEventType());
			// read keeps going until the connection breaks, so it runs on its own thread while
			// this thread plays the server.
			Thread reader = new Thread(client::read);
			reader.start();
			try (Socket socket = server.accept()) {
				OutputStream out = socket.getOutputStream();
				ByteArrayOutputStream two = new ByteArrayOutputStream();
				two.write(notify(1, "{\"a\":1}"));
				two.write(notify(2, "{\"b\":2}"));
				// Both packets go out in one write, so the client may get them in a single read
				// and has to split them.
				out.write(two.toByteArray());
				out.flush();
				assertEquals(Long.valueOf(1), nextRead().getMsgId());
				NotifyMsgPacket second = nextRead();
				assertEquals(Long.valueOf(2), second.getMsgId());
				assertEquals("{\"b\":2}", second.getMsg());

				StringBuilder longMsg = new StringBuilder();
				// Builds a msg of 3000 characters, so the packet is large enough that the client
				// may receive it over several reads.
				while (longMsg.length() < 3000) {
					longMsg.append("0123456789");
				}
				out.write(notify(3, longMsg.toString()));
				out.flush();
				assertEquals(longMsg.toString(), nextRead().getMsg());

				// a packet followed by the first bytes of the next, then a header split in two
				byte[] fifth = notify(5, "{\"e\":5}");
				byte[] sixth = notify(6, "{\"f\":6}");
				ByteArrayOutputStream split = new ByteArrayOutputStream();
				split.write(notify(4, "{}"));
				split.write(fifth, 0, 2);
				// The 200 ms pauses make each chunk likely to arrive as a read of its own, so the
				// client must carry partial bytes over from one read to the next.
				for (byte[] part : new byte[][] { split.toByteArray(), Arrays.copyOfRange(fifth, 2, fifth.length),
						Arrays.copyOf(sixth, 3), Arrays.copyOfRange(sixth, 3, sixth.length) }) {
					out.write(part);
					out.flush();
					Thread.sleep(200);
				}
				assertEquals(Long.valueOf(4), nextRead().getMsgId());
				assertEquals("{\"e\":5}", nextRead().getMsg());
				assertEquals("{\"f\":6}", nextRead().getMsg());
			}
			// the server went away
			assertEquals(IEvent.BROKEN_PIPE, events.poll(5, TimeUnit.SECONDS).getEventType());
			// Gives the reader thread up to five seconds to end after it reported the broken pipe.
			reader.join(5000);
		}
	}

	@Test
	public void triesTheNextPortAndReportsABrokenPipeWhenNoneConnects() throws Exception {
		// A port that listened and was closed again, so a connection to it is refused.
		int closed;
		try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = unused.getLocalPort();
		}
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The refused port comes first, so a connect event shows the client moved on to the
			// second.
			DataClient client = new DataClient(events::add, "127.0.0.1", new int[] { closed, server.getLocalPort() });
			client.connect();
			assertEquals(IEvent.CONNECT_EVENT, events.take().getEventType());
			client.destroy();
		}
		// With only the refused port, connect reports BROKEN_PIPE instead of a connect event.
		new DataClient(events::add, "127.0.0.1", new int[] { closed }).connect();
		assertEquals(IEvent.BROKEN_PIPE, events.take().getEventType());
	}
}
