/*
 * A stand-in for the ipush push server, which can't be had here. It is not that server: it only
 * listens on loopback, decodes with the project's own protocol package what each client sends and
 * prints it, answers heartbeats, and pushes a notify packet for each line typed on its standard
 * input. Tests start it in-process.
 *
 * Run: mvn -q test-compile exec:java [-Dexec.args=PORT]   (PORT 8888 by default)
 * Push: type  APP_ID MSG_ID NOTIFY_TYPE JSON   e.g.
 *   com.tortemex.ipush 1 1 {"title":"Hi","content":"Hello","feedback":"f1","notifyType":"1"}
 */
package com.tortemex.ipush.stubs;

import com.tortemex.ipush.protocol.model.AppInfo;
import com.tortemex.ipush.protocol.model.FeedbackMsgPacket;
import com.tortemex.ipush.protocol.model.MsgPacket;
import com.tortemex.ipush.protocol.model.NotifyMsgPacket;
import com.tortemex.ipush.protocol.model.ReportMsgPacket;
import com.tortemex.ipush.protocol.util.MsgConvertHelper;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PushServer {

	private final ServerSocket server;

	private final PrintStream out;

	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();

	private final BlockingQueue<MsgPacket> received = new LinkedBlockingQueue<MsgPacket>();

	/**
	 * Whether heartbeats are answered; a client whose heartbeat goes unanswered reconnects.
	 */
	public volatile boolean answerHeartbeats = true;

	public PushServer(int port, PrintStream out) throws IOException {
		this.out = out;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread acceptor = new Thread(this::accept, "PushServer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				clients.add(client);
				out.println("client connected: " + client.getRemoteSocketAddress());
				Thread reader = new Thread(() -> serve(client), "PushServer-client");
				reader.setDaemon(true);
				reader.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/**
	 * Reads packets: the type byte, the 4-byte length, then that many bytes.
	 */
	private void serve(Socket client) {
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			while (true) {
				byte type = in.readByte();
				int length = in.readInt();
				byte[] packet = new byte[5 + length];
				ByteBuffer.wrap(packet).put(type).putInt(length);
				in.readFully(packet, 5, length);
				MsgPacket p = MsgConvertHelper.getInstance().decode(packet);
				out.println(describe(p));
				received.add(p);
				if (type == 3 && answerHeartbeats) {
					send(client, p);
				}
			}
		} catch (Exception e) {
			out.println("client gone: " + client.getRemoteSocketAddress());
		} finally {
			clients.remove(client);
			close(client);
		}
	}

	private static String describe(MsgPacket p) {
		if (p instanceof ReportMsgPacket) {
			ReportMsgPacket r = (ReportMsgPacket) p;
			StringBuilder apps = new StringBuilder();
			for (AppInfo info : r.getAppInfos()) {
				apps.append(' ').append(info.getAppId()).append(' ').append(info.getAppVersion());
			}
			return "report: device " + r.getDeviceId() + ", apps" + apps + ", tags " + r.getTags()
					+ ", system " + r.getSysVersion() + ", msg " + r.getMsg();
		} else if (p instanceof FeedbackMsgPacket) {
			FeedbackMsgPacket f = (FeedbackMsgPacket) p;
			return "feedback: app " + f.getAppId() + ", msg id " + f.getMsgId() + ", status "
					+ f.getMsgStatus() + ", msg " + f.getMsg();
		}
		return "heartbeat: " + p.getMsg();
	}

	private void send(Socket client, MsgPacket p) {
		try {
			byte[] data = MsgConvertHelper.getInstance().encode(p);
			synchronized (client) {
				client.getOutputStream().write(data);
				client.getOutputStream().flush();
			}
		} catch (Exception e) {
			out.println("send failed: " + e.getMessage());
		}
	}

	/**
	 * Pushes a notify packet to every connected client.
	 */
	public void push(String appId, long msgId, byte notifyType, String msg) {
		NotifyMsgPacket p = new NotifyMsgPacket();
		p.setMsgType((byte) 0);
		p.setAppId(appId);
		p.setMsgId(msgId);
		p.setNotifyType(notifyType);
		p.setMsg(msg);
		for (Socket client : clients) {
			send(client, p);
		}
		out.println("pushed msg id " + msgId + " to " + clients.size() + " client(s)");
	}

	/**
	 * The next packet a client sent, or null when none comes within the time.
	 */
	public MsgPacket next(long millis) throws InterruptedException {
		return received.poll(millis, TimeUnit.MILLISECONDS);
	}

	public int clientCount() {
		return clients.size();
	}

	/**
	 * Closes every client's socket, as a server that goes away does.
	 */
	public void dropClients() {
		for (Socket client : clients) {
			close(client);
		}
	}

	public void close() {
		try {
			server.close();
		} catch (IOException e) {
		}
		dropClients();
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
		PushServer server = new PushServer(port, System.out);
		System.out.println("stand-in push server on 127.0.0.1:" + port
				+ "; push with: APP_ID MSG_ID NOTIFY_TYPE JSON");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			String[] parts = line.trim().split(" ", 4);
			if (parts.length < 4) {
				System.out.println("expected: APP_ID MSG_ID NOTIFY_TYPE JSON");
				continue;
			}
			try {
				server.push(parts[0], Long.parseLong(parts[1]), Byte.parseByte(parts[2]), parts[3]);
			} catch (NumberFormatException e) {
				System.out.println("MSG_ID and NOTIFY_TYPE are numbers");
			}
		}
		// no more input: keep serving until killed
		Thread.sleep(Long.MAX_VALUE);
	}
}
