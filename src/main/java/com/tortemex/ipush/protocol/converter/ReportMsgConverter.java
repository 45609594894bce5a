/*
 * Serializes and parses report packets, marked by type byte 1, which carry a device id, a JSON
 * description of apps, tags, a system version and a message. Encoding packs the AppInfo list into
 * a JSON object under key "e", with each entry holding keys "a", "b" and "c". It then writes the
 * type byte, a total length and each string with its own byte-length prefix. Decoding loads the
 * bytes into the read stream, reads the fields in the same order and rebuilds the AppInfo list
 * from that JSON. The write order (deviceId, appInfo, tags, sysVersion, msg) must match the read
 * order exactly.
 */
package com.tortemex.ipush.protocol.converter;

import android.util.Log;

import com.tortemex.ipush.protocol.AbstProtocol;
import com.tortemex.ipush.protocol.exception.ProtocolException;
import com.tortemex.ipush.protocol.model.AppInfo;
import com.tortemex.ipush.protocol.model.MsgPacket;
import com.tortemex.ipush.protocol.model.ReportMsgPacket;
import com.tortemex.ipush.protocol.stream.AutoExtendingBufferReadStream;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportMsgConverter extends AbstMsgConverter {
    
    private static final String TAG = "ReportMsgConverter";
    
    public ReportMsgConverter(AbstProtocol protocol) {
        super(protocol);
    }

    @Override
    public byte[] msgPacket2ByteArray(MsgPacket packet) throws ProtocolException {
        ReportMsgPacket p = (ReportMsgPacket)packet;
        
        // [MsgType] report
        protocol.writeByte((byte)1);
        
        // The list must be non-null, because its size is taken directly in the loop below.
        List<AppInfo> list = p.getAppInfos();
        
        JSONObject pObj = new JSONObject();
        JSONArray array = new JSONArray();
        
        try {
            for (int i = 0; i < list.size(); i++) {
                JSONObject obj = new JSONObject();
                // A null id or version becomes an empty string, so every entry has all three keys
                // that the decoder reads with getString and getBoolean.
                obj.put("a", list.get(i).getAppId() == null ? "" : list.get(i).getAppId());
                obj.put("b", list.get(i).getAppVersion() == null ? "" : list.get(i).getAppVersion());
                obj.put("c", list.get(i).isChangeFlag());
                array.put(obj);
            }
            pObj.put("e", array);
            
        } catch (JSONException e) {
            // A JSON failure is only logged; encoding then goes on with whatever pObj already
            // holds.
            Log.e(TAG, e.getMessage());
        }
        
        try {
            // The JSON length is counted in UTF-8 bytes of the same toString result that is
            // written below, so the prefix and the content agree.
            int appInfoLength = pObj.toString().getBytes("UTF-8").length;
            String deviceId = p.getDeviceId() == null ? "" : p.getDeviceId();
            int deviceIdLength = deviceId.getBytes("UTF-8").length;
            String msg = p.getMsg() == null ? "" : p.getMsg();
            int msgLength = msg.getBytes("UTF-8").length;
            String tags = p.getTags() == null ? "" : p.getTags();
            int tagsLength = tags.getBytes("UTF-8").length;
            String sysVersion = p.getSysVersion() == null ? "" : p.getSysVersion();
            int sysVersionLen = sysVersion.getBytes("UTF-8").length;
            
            // [msgLength] = [devideIdLength] + [deviceId] + [appInfoLength] + [appInfo]
            //      + [tagsLength] + [tags] + [sysVersionLength] + [sysVersion]
            //      + [msgLength] + [msg] = 4+deviceIdLength + 4+appInfoLength
            //      + 4+tagsLength + 4+sysVersionLen + 4+msgLength 
            int packetLength = 4 + deviceIdLength + 4 + appInfoLength + 4 + msgLength + 4 + tagsLength
                    + 4 + sysVersionLen;
            // With deviceId "d1", JSON of 30 bytes, and empty tags, sysVersion and msg, the total
            // is 4+2 + 4+30 + 4+0 + 4+0 + 4+0 = 52, not counting the type byte or this int.
            protocol.writeInt(packetLength);
            protocol.writeInt(deviceIdLength);
            protocol.writeString(deviceId);
            protocol.writeInt(appInfoLength);
            protocol.writeString(pObj.toString());
            protocol.writeInt(tagsLength);
            protocol.writeString(tags);
            protocol.writeInt(sysVersionLen);
            protocol.writeString(sysVersion);
            protocol.writeInt(msgLength);
            protocol.writeString(msg);
            
        } catch (UnsupportedEncodingException e) {
            // Normally, it will not happen.
            Log.e(TAG, e.getMessage());
            throw new ProtocolException("JVM does not support UTF-8." +
                        "Seems like a joke");
        }
        
        return protocol.getWriteStream().getBuffer();
    }

    /**
     * Like the other converters, this reads the total length only to skip it, without validating
     * it.
     */
    @Override
    public MsgPacket byteArray2MsgPacket(byte[] _buf) throws ProtocolException {
        
        ((AutoExtendingBufferReadStream)protocol.getReadStream()).fillinData(_buf, 0, _buf.length);
        
        ReportMsgPacket p = new ReportMsgPacket();
        
        // [MsgType]
        p.setMsgType(protocol.readByte());
        // [msgLength]
        protocol.readInt();
        
        // [devideIdLength] + [deviceId]
        int deviceIdLength = protocol.readInt();
        p.setDeviceId(protocol.readString(deviceIdLength));
        
        // [appInfoLength] + [appInfos]
        int appInfoLength = protocol.readInt();
        String appInfos = protocol.readString(appInfoLength);
        
         // The list starts empty, so a JSON failure partway through still leaves the entries
         // parsed before that point.
         List<AppInfo> list = new ArrayList<AppInfo>();
        try {
            JSONObject obj = new JSONObject(appInfos);
            JSONArray array = obj.getJSONArray("e");
            for (int i = 0; i < array.length(); i++) {
                AppInfo info = new AppInfo();
                info.setAppId(((JSONObject)array.get(i)).getString("a"));
                info.setAppVersion(((JSONObject)array.get(i)).getString("b"));
                info.setChangeFlag(((JSONObject)array.get(i)).getBoolean("c"));
                
                list.add(info);
            }
        } catch (JSONException e) {
            // Malformed app-info JSON is logged, and decoding continues with the remaining fields
            // instead of throwing.
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        p.setAppInfos(list);
        
        // [tagsLength] + [tags]
        int tagsLength = protocol.readInt();
        // Zero-length tags, sysVersion or msg come back as null, not as the empty string the
        // encoder substituted.
        p.setTags(protocol.readString(tagsLength));     
        
        // [sysVersionLength] + [sysVersion]
        int sysVersionLength = protocol.readInt();
        p.setSysVersion(protocol.readString(sysVersionLength));
        
        // [msgLength] + [msg]
        int msgLength = protocol.readInt();
        p.setMsg(protocol.readString(msgLength));
        
        return p;
    }

}
