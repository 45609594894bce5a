/*
 * Serializes and parses heartbeat packets, marked by type byte 3, which carry only a
 * length-prefixed message and no id. Encoding writes the type byte, a total length and the
 * message. Decoding loads the bytes into the read stream and reads the same fields back into a
 * plain MsgPacket.
 */
package com.tortemex.ipush.protocol.converter;

import android.util.Log;

import com.tortemex.ipush.protocol.AbstProtocol;
import com.tortemex.ipush.protocol.exception.ProtocolException;
import com.tortemex.ipush.protocol.model.MsgPacket;
import com.tortemex.ipush.protocol.stream.AutoExtendingBufferReadStream;

import java.io.UnsupportedEncodingException;

public class HeartbeatMsgConverter extends AbstMsgConverter {
    
    private static final String TAG = "HeartbeatMsgConverter";
    
    public HeartbeatMsgConverter(AbstProtocol protocol) {
        super(protocol);
    }
    

    @Override
    public byte[] msgPacket2ByteArray(MsgPacket packet) throws ProtocolException {
        // [MsgType] heartbeat
        protocol.writeByte((byte)3);
        
        try {
            String msg = packet.getMsg() == null ? "" : packet.getMsg();
            int msgLength = msg.getBytes("UTF-8").length;
            
            // This counts the message's length prefix plus its bytes but not the type byte or this
            // length: msg "ping" gives 4 + 4 = 8.
            int packetLength = 4 + msgLength;
            
            protocol.writeInt(packetLength);
            protocol.writeInt(msgLength);
            protocol.writeString(msg);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage());
            throw new ProtocolException("JVM does not support UTF-8." +
                        "Seems like a joke");
        }
        
        return protocol.getWriteStream().getBuffer();
    }

    /**
     * The total length is read only to advance past it, and an empty message decodes as null
     * because readString returns null for length 0.
     */
    @Override
    public MsgPacket byteArray2MsgPacket(byte[] _buf) throws ProtocolException {
        ((AutoExtendingBufferReadStream)protocol.getReadStream()).fillinData(_buf, 0, _buf.length);
        
        MsgPacket p = new MsgPacket();
        
        // [MsgType]
        p.setMsgType(protocol.readByte());
        // [msgLength]
        protocol.readInt();
        // [msgLength] + [msg]
        int msgLength = protocol.readInt();
        p.setMsg(protocol.readString(msgLength));
        
        return p;
    }

}
