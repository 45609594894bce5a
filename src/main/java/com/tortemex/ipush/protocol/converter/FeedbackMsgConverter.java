/*
 * Serializes and parses feedback packets, marked by type byte 2, through the shared protocol.
 * Encoding writes the type byte, a total length, then the message id, the length-prefixed app id,
 * the status byte and the length-prefixed message, and returns the write stream's buffer. Decoding
 * loads the given bytes into the read stream and reads the fields back in that same order.
 */
package com.tortemex.ipush.protocol.converter;

import android.util.Log;

import com.tortemex.ipush.protocol.AbstProtocol;
import com.tortemex.ipush.protocol.exception.ProtocolException;
import com.tortemex.ipush.protocol.model.FeedbackMsgPacket;
import com.tortemex.ipush.protocol.model.MsgPacket;
import com.tortemex.ipush.protocol.stream.AutoExtendingBufferReadStream;

import java.io.UnsupportedEncodingException;

public class FeedbackMsgConverter extends AbstMsgConverter {
    
    private static final String TAG = "FeedbackMsgConverter";
    
    public FeedbackMsgConverter(AbstProtocol protocol) {
        super(protocol);
    }

    @Override
    public byte[] msgPacket2ByteArray(MsgPacket packet) throws ProtocolException {
        FeedbackMsgPacket p = (FeedbackMsgPacket)packet;
        
        // [MsgType] feedback
        protocol.writeByte((byte)2);
        
        try {
            // Null fields are sent as empty strings, so their length prefix is 0; on decode a zero
            // length comes back from readString as null, not as the empty string.
            String appId = p.getAppId() == null ? "" : p.getAppId();
            int appIdLength = appId.getBytes("UTF-8").length;
            String msg = p.getMsg() == null ? "" : p.getMsg();
            int msgLength = msg.getBytes("UTF-8").length;
            
            // [msgLength] = [msgId] + [appIdLength] + [app_id] + [msgStatus] + [msgLength] + [msg]
            int packetLength = 8 + 4+appIdLength + 1 + 4+msgLength;
            
            // The length written here excludes the type byte and this int itself: for appId "abc"
            // and msg "hi" it is 8 + 4+3 + 1 + 4+2 = 22, which makes 27 bytes in all.
            protocol.writeInt(packetLength);
            protocol.writeLong(p.getMsgId());
            protocol.writeInt(appIdLength);
            protocol.writeString(appId);
            protocol.writeByte(p.getMsgStatus());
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
     * Decoding assumes the protocol's read stream is an AutoExtendingBufferReadStream, otherwise
     * the cast throws ClassCastException. The total length after the type byte is read only to
     * step past it and is not checked against the fields that follow.
     */
    @Override
    public MsgPacket byteArray2MsgPacket(byte[] _buf) throws ProtocolException {
        
        ((AutoExtendingBufferReadStream)protocol.getReadStream()).fillinData(_buf, 0, _buf.length);
        
        FeedbackMsgPacket p = new FeedbackMsgPacket();
        
        // [MsgType]
        p.setMsgType(protocol.readByte());
        // [msgLength]
        protocol.readInt();
        // [msgId]
        p.setMsgId(protocol.readLong());
        // [appIdLength] + [app_id]
        int appIdLength = protocol.readInt();
        p.setAppId(protocol.readString(appIdLength));
        // [msgStatus]
        p.setMsgStatus(protocol.readByte());
        // [msgLength] + [msg]
        int msgLength = protocol.readInt();
        p.setMsg(protocol.readString(msgLength));
        
        return p;
    }

}
