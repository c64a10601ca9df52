/*
 * Collects static helpers for the billing code: fetching a gzip-encoded HTTP body as a string, MD5
 * hashing of files and strings, network and Wi-Fi MAC checks, and classifying the SIM from its
 * IMSI prefix. getResultJsonValue reads the body through readDataForGzip, which gunzips it and
 * then passes the bytes to decompress for a further zlib inflate attempt. getSIMType and
 * getSMSAdapter share getImsiNumber and the same prefix groups, returning a string or an EPayType.
 */
package com.lorbevik.Car2.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.lorbevik.Car2.client.IAPWrapper.EPayType;
import com.mobilitygames.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

public class IAPUtil{

	/**
	 * Inflates zlib data in 1024-byte steps; any failure, including input that is not zlib data,
	 * leaves output as the original array, so plain bytes pass through unchanged.
	 */
	private static byte[] decompress(byte[] bytes) { //解压缩，失败时返回原数据
		byte[] output = bytes;
		Inflater decompresser = new Inflater();
		decompresser.reset();
		decompresser.setInput(bytes);

		ByteArrayOutputStream o = new ByteArrayOutputStream(bytes.length);
		try {
			byte[] buf = new byte[1024];
			while (!decompresser.finished()) {
				int i = decompresser.inflate(buf);
				// Without this check, input that ends early would make inflate return 0 on every
				// pass and the loop would never finish.
				if (i == 0 && decompresser.needsInput()) {
					throw new DataFormatException("truncated data");
				}
				o.write(buf, 0, i);
			}
			output = o.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				o.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		decompresser.end();
		return output;
	}

	/**
	 * Returns the decoded body only for a 200 response whose Content-Encoding contains gzip. Any
	 * other status, an uncompressed response, a missing Content-Encoding header (getValue on null
	 * throws inside the try) or an I/O error yields an empty string.
	 */
	public static String getResultJsonValue(String urlStr) {
		String result = "";
		if ((urlStr != "") && !urlStr.equals("")) {
			HttpGet httpget = new HttpGet(urlStr);
			httpget.addHeader("Accept-Encoding", "gzip");
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			try {
				HttpResponse response = httpClient.execute(httpget);
				if (200 == response.getStatusLine().getStatusCode()) { //HTTP正常响应
					HttpEntity entity = response.getEntity();
					String encoding = entity.getContentEncoding()
							.getValue(); //只处理GZIP格式的响应
					if (encoding.contains("gzip")) {
						result = new String(readDataForGzip(entity.getContent(), "UTF-8"));
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			result = "";
		}
		return result;
	}
	

	/**
	 * Returns null when the path is not a regular file or when reading or hashing fails.
	 */
	public static String getFileMD5(File file) {
		String value = null;
		if (file.isFile()) {
			byte[] buffer = new byte[1024];
			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance("MD5");
				FileInputStream in = new FileInputStream(file);
				int len;
				while ((len = in.read(buffer, 0, 1024)) != -1) {
					digest.update(buffer, 0, len);
				}
				in.close();
				// Signum 1 keeps the digest positive and %032x pads leading zeros, so a digest
				// starting with byte 0x00 still gives 32 hex characters.
				BigInteger bi = new BigInteger(1, digest.digest());
				value = String.format("%032x", bi);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * 返回true 和false 可以用来检测有网或者无网
	 */
	public static boolean isNetworkConnected(Context context) {
		// A network that is still connecting counts as connected; a null context or no active
		// network gives false.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isConnectedOrConnecting();
			}
		}
		return false;
	}

	public static String encodeMD5String(String text) {
		return encode(text, "MD5");
	}

	/**
	 * Returns the digest as lowercase hex, or null when getInstance rejects the method name.
	 */
	private static String encode(String str, String method) {
		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance(method);
			md.update(str.getBytes());
			byte[] b = md.digest();
			int i;
			if (b == null || b.length == 0) {
				return "";
			}
			StringBuffer buf = new StringBuffer();
			for (int offset = 0; offset < b.length; offset++) {
				// Bytes are signed, so negatives are shifted into 0 to 255 and values below 16 get
				// a leading zero: byte -1 becomes 255, "ff", and byte 10 becomes "0a".
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			result = buf.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads the whole gzip stream into memory and closes both streams before the bytes go to
	 * decompress.
	 */
	private static byte[] readDataForGzip(InputStream in, String charsetName) throws Exception{
		GZIPInputStream gzIn = new GZIPInputStream(in);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = gzIn.read(buffer)) != -1) {
			baos.write(buffer, 0, len);
		}
		byte[] data = baos.toByteArray();
		baos.close();
		gzIn.close();
		in.close();
		return decompress(data);
	}
	
	/**
	 * Caches the Wi-Fi MAC in the "Mac" preferences under key "MacIsLoaded"; once a non-empty
	 * value is stored, later calls return it without touching WifiManager.
	 */
	public static String getLocalMacAddress(Activity activity) {  
		final SharedPreferences preferences = activity.getSharedPreferences("Mac", Context.MODE_PRIVATE);
		String macInSharedPre = preferences.getString("MacIsLoaded", "");
		if((macInSharedPre == "") || macInSharedPre.equals("")){
			String macAdd = "";
			WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);  
			
			if(wifi != null){
				WifiInfo info = wifi.getConnectionInfo();   
				if(info != null){
					macAdd = info.getMacAddress();
				}
			}
			
			if((macAdd != null) && (!macAdd.equals("")) ){
				 SharedPreferences.Editor editor = preferences.edit();
				 editor.putString("MacIsLoaded",macAdd);
				 editor.commit();
			}
			else{
				// A failed read is not cached, so the next call tries Wi-Fi again, and this call
				// returns the literal "no mac" instead of an empty string.
				macAdd = "no mac";
				com.mobilitygames.utils.Log.d("car2", "error : "+macAdd);
			}
			return macAdd;
		}
		else{
			return macInSharedPre;
		}
    }  
	
	/**
	 * Returns null if the telephony lookup throws; both callers treat null as no SIM information.
	 */
	private static String getImsiNumber(Activity activity) {
		String operator = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);  
			operator = telephonyManager.getSubscriberId();
		} catch (Exception e) {
			com.mobilitygames.utils.Log.d("car2", "error : "+e);
		}
		return operator;  
	}

	
	/**
	 * Prefixes fall into three groups; a null IMSI, or one matching none of them, keeps
	 * EDITON_DEFAULT.
	 */
	public static String getSIMType(Activity activity) {    // 判断 IMSI 的前 5 位
		String type = "EDITON_DEFAULT";
		String imsi = getImsiNumber(activity);
		if (imsi == null) {
			return type;
		}
		
		if (imsi.startsWith("46000") || imsi.startsWith("46002")
				|| imsi.startsWith("46007")) {
			type = "EDITON_CMGC"; // 移动游戏基地
		} else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
			type = "EDITON_CU"; // 联通
		} else if (imsi.startsWith("46003") || imsi.startsWith("46005")) {
			type = "EDITON_EGAME";
		}

		return type;

	}
	/**
	 * Uses the same three prefix groups as getSIMType, mapped to EPayType values; a null or
	 * unmatched IMSI gives ETypeNO.
	 */
	public static EPayType getSMSAdapter(Activity activity) {
		EPayType eType = EPayType.ETypeNO;
		// 判断 IMSI 的前 5 位
		String imsi = getImsiNumber(activity);
		if (imsi == null) {
			eType = EPayType.ETypeNO;
			return eType;
		}

		if (imsi.startsWith("46000") || imsi.startsWith("46002")
				|| imsi.startsWith("46007")) { // 移动
			eType = EPayType.ETypeCMCC;
		} else if (imsi.startsWith("46001") || imsi.startsWith("46006")) { // 联通
			eType = EPayType.ETypeCUCC;
		} else if (imsi.startsWith("46003") || imsi.startsWith("46005")) { // 电信
			eType = EPayType.ETypeCTCC;
		}
		return eType;
	}
}
