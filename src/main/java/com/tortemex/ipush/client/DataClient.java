/*
 * Keeps one TCP connection to a push server and turns the bytes it receives into MsgPacket
 * objects. connect tries each configured port in turn and reports ConnectEvent or BrokenPipeEvent
 * to the listener. The caller then runs read, which blocks in a selector loop and splits the
 * incoming stream into frames. Each frame is a 1-byte type plus a 4-byte length, and each decoded
 * frame goes to the listener as a DataReadEvent. writePacket and tick send packets on the same
 * channel, and any I/O failure closes everything through destroy and fires BrokenPipeEvent so the
 * listener can reconnect.
 */
package com.tortemex.ipush.client;

import android.util.Log;

import com.tortemex.ipush.client.event.BrokenPipeEvent;
import com.tortemex.ipush.client.event.ConnectEvent;
import com.tortemex.ipush.client.event.DataReadEvent;
import com.tortemex.ipush.client.event.IEvent;
import com.tortemex.ipush.client.event.IEventListener;
import com.tortemex.ipush.protocol.AbstProtocol;
import com.tortemex.ipush.protocol.BinaryProtocol;
import com.tortemex.ipush.protocol.model.MsgPacket;
import com.tortemex.ipush.protocol.stream.AutoExtendingBufferReadStream;
import com.tortemex.ipush.protocol.util.MsgConvertHelper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class DataClient
{
	private static final String TAG = "DataClient";

	private String host;

	/**
	 * Candidate ports, tried in array order by connect; the first one that connects wins.
	 */
	private int[] port;

	private Selector selector;

	private SocketChannel sockChannel;

	private IEventListener listener;
	
	/**
	 * 是否需要读入数据流。
	 */
	private boolean needRead = true;

	public DataClient(IEventListener listener, String host, int[] port)
	{
		this.listener = listener;
		this.host = host;
		this.port = port;
	}

	private void init(int port) throws Exception
	{
		sockChannel = SocketChannel.open();
		// The connect runs while the channel is still blocking, with a 10000 ms timeout.
		// Non-blocking mode is set only afterwards, because the selector registration needs it.
		sockChannel.socket().connect(new InetSocketAddress(host, port),
				10000);
		sockChannel.configureBlocking(false);
		selector = Selector.open();
		sockChannel.register(selector, SelectionKey.OP_READ);
		listener.handleEvent(new ConnectEvent(this));
	}

	public void connect()
	{
		for (int i = 0; i < port.length; i++)
		{
			try{
				init(port[i]);
				Log.d(TAG, "Connection success.port=" + port[i]);
				return; // 第一个端口连接上就返回。
			}
			catch(Exception ex)
			{
				Log.w(TAG, "Connection failed.port=" + port[i] + "." + ex.getMessage() );
				// Closing here means a half-opened channel or selector does not linger when the
				// next port is tried. With an empty port array the loop is skipped and
				// BrokenPipeEvent fires at once.
				destroy();
			}
			catch(Error err)
			{
				Log.w(TAG, "Connection failed(FATAL EXCEPTION).port=" + port[i] + "." + err.getMessage() );
				destroy();
			}
		}

		// 所有端口都连接失败
		listener.handleEvent(new BrokenPipeEvent(this));
	}

	public void writePacket(MsgPacket p)
	{
		// While reading is stopped, a write tears the connection down instead of sending anything.
		if ( needRead )
		{
			try
			{
				byte data[] = MsgConvertHelper.getInstance().encode(p);
				ByteBuffer outBuf = ByteBuffer.wrap(data);
				// the channel is non-blocking and may take only part of the packet at a time
				while (outBuf.hasRemaining())
					sockChannel.write(outBuf);
			} catch (Exception e) {
				Log.w(TAG, "Exception(write)." + e.getMessage());
				Log.d(TAG, "Notify listener to reconnect.");
				destroy();
				listener.handleEvent(new BrokenPipeEvent(this));
			}
		}
		else
			destroy();
	}

	public void read()
	{
		try
		{
			// select blocks until the channel is readable; the loop ends only when select returns
			// 0 or something throws.
			while (selector.select() > 0)
			{
				if ( !needRead )
				{
					//不需要读数据则直接断开
					this.destroy();
					return;
				}
				// 遍历这个selector里所有的SelectionKey选择键,即已就绪的读或写事件
				for (SelectionKey sk : selector.selectedKeys())
				{
					if (sk.isReadable())
					{
						// 使用NIO读取Channle中的数据
						ByteBuffer inBuffer = ByteBuffer.allocate(1024);
						SocketChannel channel = (SocketChannel) sk.channel();
						channel.configureBlocking(false);
						// At most 1024 bytes are taken per wake-up; a read of 0 bytes neither
						// frames data nor fails.
						int readCount = channel.read(inBuffer);
						inBuffer.flip(); // 将缓冲区准备为数据传出状态
						if (readCount > 0)
						{
							// fewer than the 5 header bytes are kept: assembleDataPacket reads on
							byte[] readedBytes = new byte[readCount];
							inBuffer.get(readedBytes);
							assembleDataPacket(readedBytes, channel);
						} 
						else if (readCount == -1)
						{
							//Exception trigger to reconnect.
							throw new Exception("readCount : -1");
						}
						//将interestOps设置成read，下次循环还需读取内容
						sk.interestOps(SelectionKey.OP_READ);
					}
					// A selected key stays in the selected set until removed, so without this it
					// would be handled again after the next select.
					selector.selectedKeys().remove(sk); // 删除正在处理的SelectionKey
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "Exception(read)." + e.getMessage());
			Log.i(TAG, "Notify listener to reconnect.");
			destroy();
			listener.handleEvent(new BrokenPipeEvent(this));
		}
	}
	/**
	 * 组装数据包
	 * 
	 * @param buf
	 * @param channel
	 * @throws Exception
	 */
	private void assembleDataPacket(final byte[] buf,
			final SocketChannel channel) throws Exception
	{
		// Frame layout: byte 0 is the type and bytes 1 to 4 are the body length, so a frame's
		// total size is that length plus 5.
		if (buf.length < 5)
		{
			// the 1-byte type and 4-byte length are split across reads: read on until all are here
			ByteBuffer headerBuf = ByteBuffer.allocate(5);
			headerBuf.put(buf);
			while (headerBuf.hasRemaining())
			{
				if (channel.read(headerBuf) == -1)
				{
					throw new Exception("readCount : -1");
				}
			}
			assembleDataPacket(headerBuf.array(), channel);
			return;
		}
		//获取准备好的协议
		byte[] packetLength = new byte[4];
		// 跳过1字节标志位,取4字节包长度
		System.arraycopy(buf, 1,
				packetLength, 0, 4);
		AbstProtocol pl = new BinaryProtocol.Factory().getProtocol();
		//读取包长度
		AutoExtendingBufferReadStream areadStream =
			(AutoExtendingBufferReadStream) pl.getReadStream();
		areadStream.fillinData( packetLength, 0, 4 );
		// 加上1字节标志位和4字节长度字段
		int packetLen= pl.readInt() + 5;
		if (packetLen < 5)
		{
			throw new Exception("Invalid packet length : " + packetLen);
		}
		// Example: 30 bytes read with packetLen 25 means a second frame has begun. The frame is
		// decoded, and the trailing 5 bytes are framed again by recursion.
		if (packetLen < buf.length)
		{
			//合并了
			MsgPacket pk = MsgConvertHelper.getInstance().decode(buf);
			fireEvent(new DataReadEvent(pk, this));

			byte[] remainData = new byte[buf.length - (packetLen)];
			System.arraycopy(buf, packetLen, remainData, 0, remainData.length);
			assembleDataPacket(remainData, channel);
		} else if (packetLen == buf.length)
		{
			MsgPacket pk = MsgConvertHelper.getInstance().decode(buf);
			fireEvent(new DataReadEvent(pk, this));
		} else if (packetLen > buf.length) // 包长大于读到的长度
		{
			//半包了,需要继续读
			ByteBuffer completePacketBuf = ByteBuffer.allocate(packetLen);
			completePacketBuf.put(buf);

			int remaining = completePacketBuf.remaining();
			int totalReadLength = 0;
			int readThisTime = 0;
			// Example: packetLen 25 with 10 bytes in hand leaves 15 to read. The loop keeps
			// calling read on the non-blocking channel until those 15 arrive or the stream ends.
			while (totalReadLength < remaining)
			{
				if ((readThisTime = channel.read(completePacketBuf)) > 0)
				{
					totalReadLength = totalReadLength + readThisTime;
				}
				else if (readThisTime == -1)
				{
					throw new Exception("readCount : -1");
				}
			}

			byte[] completeDataArr = completePacketBuf.array();
			MsgPacket pk = MsgConvertHelper.getInstance().decode(completeDataArr);
			fireEvent(new DataReadEvent(pk, this));
		}
	}

	/**
	 * Safe to call repeatedly and after a failed init; each close failure is logged and does not
	 * stop the remaining closes.
	 */
	public void destroy() {
		if (sockChannel != null)
		{
			try
			{
				try
				{
					Socket s = sockChannel.socket();
					if (s != null)
						s.close();
				} catch (Exception e)
				{
					Log.w(TAG, "Exception(destroy)." + e.getMessage());
				}
				sockChannel.close();
			} catch (Exception e)
			{
				Log.w(TAG, "Exception(destroy)." + e.getMessage());
			}
		}
		if (selector != null && selector.isOpen())
		{
			try
			{
				selector.close();
			} catch (Exception e)
			{
				Log.w(TAG, "Exception(destroy)." + e.getMessage());
			}
		}
	}
	
	/**
	 * 停止读服务端数据
	 */
	public void stopReading()
	{
		// read notices this at its next selector wake-up, while writePacket checks it on its next
		// call.
		needRead = false;
	}
	
	/**
	 * 启动读服务端数据
	 */
	public void startReading()
	{
		needRead = true;
	}

	public void tick()
	{
		// Each heartbeat is written from a fresh thread, so it can run at the same time as the
		// read loop on the same channel.
		new Thread(new TickWorker()).start();
	}

	private class TickWorker implements Runnable
	{
		public void run()
		{
			MsgPacket heartBeat = new MsgPacket();
			// 心跳包
			heartBeat.setMsgType((byte) 3);
			heartBeat.setMsg("0");
			writePacket(heartBeat);
		}
	}

	private void fireEvent(IEvent event)
	{
		listener.handleEvent(event);
	}

}
