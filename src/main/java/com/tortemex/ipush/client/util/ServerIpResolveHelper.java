/*
 * Picks one server IP address at random from a DNS lookup of a domain. The lookup result is cached
 * in the shared preferences and refreshed at most once a day, and a built-in address list is used
 * when no cached list exists. getRandomIp is the entry point; getIpList decides whether to
 * resolve, and resolvAndCacheIpList saves the list together with the time it was resolved.
 */
package com.tortemex.ipush.client.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * DNS解析助手
 * 
 */
@SuppressLint("SimpleDateFormat")
public final class ServerIpResolveHelper {
	private final static String TAG = "ServerIpResolveHelper";
	private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private final static long SECONDS_IN_A_DAY = 60 * 60 * 24;
	private final static String BACK_UP_IP_LIST = "203.0.113.1,203.0.113.2,203.0.113.3,203.0.113.4,203.0.113.5";
	private static final String CACHED_IP = "cachedIp2";
	private static final String LAST_RESOLVE = "lastResolve2";
	
	/**
	 * nslookup指定域名的IP列表
	 * 
	 * @param domainName
	 * @return
	 */
	private static String nslookup(String domainName) throws UnknownHostException {
		StringBuffer ipList = new StringBuffer();
	    InetAddress[] addrs = InetAddress.getAllByName(domainName);
	    if (addrs!=null && addrs.length > 0) {
	    	for (int i=0;i<addrs.length;i++) {
	    		ipList.append(addrs[i].getHostAddress());
	    		ipList.append(",");
	    	}
	    	// Removes the trailing comma, so two addresses give "a,b" rather than "a,b,".
	    	ipList.deleteCharAt(ipList.length()-1);
	    }
	    
	    return ipList.toString();
	}
	
	/**
	 * 随机获取一个IP地址
	 * @param ctx
	 * @param domainName
	 * @return
	 */
	public static String getRandomIp(Context ctx, String domainName) {
		String ipList = getIpList(ctx, domainName);
		if (ipList == null || ipList.length() == 0) {
			ipList = BACK_UP_IP_LIST;
		}
		
		String[] ipArr = ipList.split(",");
		if (ipArr!=null && ipArr.length > 0){
			// Math.random() is below 1, so idx runs from 0 to length minus 1; a list of three
			// gives 0, 1 or 2 with equal chance.
			int idx = (int)(Math.random()*ipArr.length);
			return ipArr[idx];
		}
		else {
			return null;
		}
	}
	
	
	
	/**
	 * 了解指定域名的IP列表，需要DNS解析，
	 * 
	 * @param ctx
	 * @param domain
	 * @return
	 */
	private static String getIpList(Context ctx, String domain) {
		SharedPreferences pref = ctx.getSharedPreferences("com.tortemex.ipush", 0);
		String lastResolve = pref.getString(LAST_RESOLVE, null);
		Date now = new Date();
		if (lastResolve != null) {
			try {
				Date lastResolveDate = sdf.parse(lastResolve);
				long substraction = now.getTime() - lastResolveDate.getTime();
				// Integer division truncates, so the cache is refreshed only after more than 86400
				// whole seconds. An unparseable timestamp is logged and the old list is kept.
				if (substraction / 1000 > SECONDS_IN_A_DAY) {
					Log.d(TAG, "Cached ip expired, resolve");
					// 如果超过了一天时间，重新解析
					resolvAndCacheIpList(pref, now, domain);
				}
			} catch (ParseException e) {
				// 不应该发生的事情
				Log.e(TAG, "ParseException." + e.getMessage());
			}
		} else {
			// 第一次解析
			Log.d(TAG, "Resolve for the 1st time");
			resolvAndCacheIpList(pref, now, domain);
		}
		
		// After a failed resolve this returns the previous list, or null, which getRandomIp
		// replaces with the backup list.
		return pref.getString(CACHED_IP, null);
	}
	
	private static void resolvAndCacheIpList(SharedPreferences pref, Date now, String domain) {
		SharedPreferences.Editor editor = pref.edit();

		String nowDateStr = sdf.format(now);
		editor.putString(LAST_RESOLVE, nowDateStr);

		String ipList;
		try {
			ipList = nslookup(domain);
			if(ipList!=null){
				editor.putString(CACHED_IP, ipList);
			}
			// commit sits inside the try, so on UnknownHostException neither the new timestamp nor
			// a list is saved, and the next call resolves again.
			editor.commit();
		} catch (UnknownHostException e) {
			Log.e(TAG, "UnknownHost(nslookup)." + e.getMessage());
		}
	}
}
