/*
 * Redeems a code against a remote server and reports the result to a CCRedeemListener. init must
 * run first; otherwise redeemWithCode fails at once with code -2. redeemWithCode checks the code's
 * stored status in SharedPreferences, marks the code locked and builds a signed GET URL. A
 * background thread then fetches the one-line JSON reply, checks its status and signature, and
 * posts a Message to a RedeemHandler that calls the listener. mTimeStamp, mListener and mHandler
 * are fields shared between the caller thread, the worker and the handler. Failure codes: -2 not
 * initialised, -1 unknown, 1 used, 2 empty code, 3 bad signature, 4 bad number.
 */
package com.valnetec.redeem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.valnetec.CCRedeemListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class CCRedeemInstance {

	/**
	 * These values are stored per code under the "RedeemCode" preferences; a code with no entry
	 * reads as STATUS_UNUSED.
	 */
	private static final int STATUS_UNUSED = 1;
	private static final int STATUS_LOCKED = 2;
	private static final int STATUS_USED = 3;
	
	private static final String TAG = "CCRedeem";
	private static final String SERVER_URL = "http://excode.example/?exchangecode/codeVerifi/";	
	private static final String INFO_KEY_STATUS = "status";
	private static final String INFO_KEY_INFO = "info";
	private static final String INFO_KEY_SIGN = "sign";
	private static final String REDEEM_CODE_PERFERENCE = "RedeemCode";
	
	private static CCRedeemInstance mInstance = null;
	private String mAppId = null;
	private String mChannel = null;
	private CCRedeemListener mListener = null;
	private Context mContext = null;
	private String mTimeStamp = null;
	private Handler mHandler = null;
	
	/**
	 * Returns the first line of the response body. If reading the body throws, the text from
	 * getResponseMessage is returned instead, or "" if the connection failed earlier.
	 * getStringFromData cannot parse either as JSON, so such a reply ends in the -1 failure.
	 */
	private String connectToURL(String strURL){
		String strReturn = "";
		URL url = null;
		HttpURLConnection httpURLConnection = null;
		BufferedReader bufReader = null;
		try {
			url = new URL(strURL);
			httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setConnectTimeout(15000);
			httpURLConnection.setReadTimeout(30000);
			strReturn = httpURLConnection.getResponseMessage();
			httpURLConnection.connect();
			bufReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
			// Only one line is read, so the server's JSON reply must fit on a single line.
			strReturn = bufReader.readLine();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strReturn;
	}
	
	private String genURL(String strCode, int status){
		String strURL = "";
		String strStatus = getStatusStr(status);
		// getTimeStamp also stores the value in mTimeStamp, which the worker thread later uses to
		// check the server's signature.
		String strTimeStamp = getTimeStamp();
		String strChannel = mChannel;
		String strAppId = mAppId;
		String strUid = CCUtil.getUid(mContext);
		// The fields are joined with commas in the order code, timestamp, channel, app id, uid and
		// status; for example "ABC,<ms>,ch,app,uid,unused". The checksum of this string goes out
		// as the decimal sign parameter.
		String strTmp = String.format("%s,%s,%s,%s,%s,%s", strCode, strTimeStamp, strChannel, strAppId, strUid, strStatus);
		long checkSum = sign(strTmp);
		String strSign = String.format("%d", checkSum);
		strURL = SERVER_URL;
		strTmp = String.format("code=%s&timestamp=%s&canal=%s&appid=%s&uid=%s&status=%s&sign=%s", strCode, strTimeStamp, strChannel, strAppId, strUid, strStatus, strSign);
		strURL += strTmp;
		return strURL;
	}
	
	private int getCodeStatus(String strCode){
		int nRet = STATUS_UNUSED;
		SharedPreferences preference = mContext.getSharedPreferences(REDEEM_CODE_PERFERENCE, Context.MODE_PRIVATE);
		if(preference != null)
			nRet = preference.getInt(strCode, STATUS_UNUSED);
		return nRet;
	}
	
	public static CCRedeemInstance getInstance(){
		if(mInstance == null)
			mInstance = new CCRedeemInstance();
		return mInstance;
	}
	
	/**
	 * A status outside the three constants gives "", which is then sent as an empty status
	 * parameter.
	 */
	private String getStatusStr(int status){
		String nRet = "";
		switch (status) {
		case STATUS_UNUSED:
			nRet = "unused";
			break;
		case STATUS_LOCKED:
			nRet = "locked";
			break;
		case STATUS_USED:
			nRet = "used";
			break;
		default:
			break;
		}
		return nRet;
	}
	
	/**
	 * Parses the whole reply again on each call; a parse error or a missing key gives "", which
	 * matches none of the status strings checked by the worker.
	 */
	private String getStringFromData(String strUrlContent, String strKey){
		JSONObject jsonObject = null;
		String strValue = "";
		try {
			jsonObject = new JSONObject(strUrlContent);
			strValue = jsonObject.getString(strKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strValue;
	}
	
	private String getTimeStamp(){
		mTimeStamp = String.format("%d", System.currentTimeMillis());
		return mTimeStamp;
	}
	
	private void setCodeStatus(String strCode, int status){
		SharedPreferences preference = mContext.getSharedPreferences(REDEEM_CODE_PERFERENCE, Context.MODE_PRIVATE);
		if(preference != null){
			SharedPreferences.Editor editor = preference.edit();
			editor.putInt(strCode, status);
			// commit writes synchronously. It is called both on the caller thread and on the
			// worker thread.
			editor.commit();
		}
	}
	
	// Checksum used to sign requests and to verify server responses
	private long sign(String strTmp){
		// A null or empty input returns 1 without entering the loop.
		long nHash = 1;
		int nLen = 0;
		String str = strTmp;
		if(str == null || (nLen = str.length()) == 0)
			return nHash;
		nHash = 0;
		while(--nLen >= 0){
			// Characters are taken from last to first. The previous hash is shifted left 6 bits
			// and cut to its low 28 bits, then the char plus the char shifted left 14 is added.
			// For "a" (97), that gives 0 + 97 + 1589248 = 1589345. Each term is non-negative, so
			// the decimal result never has a minus sign.
			nHash = (nHash << 6 & 0xFFFFFFFL)+ str.charAt(nLen) + (str.charAt(nLen)<<14);
			long tmp;
			// Any bits 21–27 are folded back down by XOR; for "a", 1589345 is below 2^21, so tmp
			// is 0 and sign("a") = 1589345.
			if((tmp = nHash & 0xFE00000L) != 0)
				nHash ^= (tmp >> 21);
		}
		return nHash;
	}
	
	/**
	 * The context stored here is used for the preferences and for CCUtil.getUid, and app id and
	 * channel go into every URL and signature.
	 */
	public void init(Context mcontext, String strAppID, String channel){
		mContext = mcontext;
		mAppId = strAppID;
		mChannel = channel;
		Log.i(TAG, "redeem init, appId : " + strAppID + ", channel : " + channel);
	}
	
	public void redeemWithCode(final String strCode, CCRedeemListener listener){
		Log.i(TAG, "redeemWithCode, code is " + strCode);
		if(mContext == null || mAppId == null ||mAppId.length() == 0 || mChannel == null || mChannel.length() == 0){
			listener.redeemFailed(-2, "redeem not init");
			Log.e(TAG, "redeem not init");
			return;
		}		
		
		mListener = listener;
		
		int nStatus = STATUS_UNUSED;
		
		// Empty-code and already-used failures are reported synchronously on the caller's thread;
		// server results come later through the handler.
		if(strCode == null || strCode.length() == 0){
			mListener.redeemFailed(2, "The code is invalid");
			Log.e(TAG, "The code is invalid");
			return;
		}
		nStatus = getCodeStatus(strCode);		
		// Only a code stored as USED is rejected locally. A LOCKED code, left by an attempt that
		// never finished, is sent again with status "locked".
		switch (nStatus) {
		case STATUS_UNUSED:
			break;
		case STATUS_LOCKED:
			break;
		case STATUS_USED:
			mListener.redeemFailed(1, "The code has been used");
			Log.i(TAG, "Redeem code has been used!");
			return;
		default:
			nStatus = STATUS_UNUSED;
			break;
		}
		
		// The code is locked before any network work. Paths that end in sign failure, unknown
		// error or an exception leave it LOCKED.
		setCodeStatus(strCode, STATUS_LOCKED);
		
		final String strUrl = genURL(strCode, nStatus);
		
		// Listener callbacks run on the caller's looper if it has one, otherwise on the main
		// looper.
		Looper looper = Looper.myLooper();
		
        if(looper == null)
        {
            looper = Looper.getMainLooper();
        }

        // The worker reads mHandler when it sends, and the handler reads mListener when it runs,
        // so both take the values set by the most recent redeemWithCode call.
        mHandler = new RedeemHandler(looper);
		
		new Thread(){
			public void run(){
				try {
					String strUrlContent = connectToURL(strUrl);
					String strStatus = getStringFromData(strUrlContent, INFO_KEY_STATUS);
					String strInfo = getStringFromData(strUrlContent, INFO_KEY_INFO);
					if(strStatus.equals("ok")){
						String strSign = getStringFromData(strUrlContent, INFO_KEY_SIGN);
						// The expected sign is the checksum of "info,timestamp" using the
						// timestamp this request sent; for info "100" it is sign("100," +
						// mTimeStamp), printed in decimal.
						String strTmp = String.format("%s,%s", strInfo, mTimeStamp);
						long checkSum = sign(strTmp);
						String checkSumStr = String.format("%d", checkSum);
						if(checkSumStr.equals(strSign)){
							int nNum = 0;
							try {
								nNum = Integer.parseInt(strInfo);
							} catch (Exception e) {
								e.printStackTrace();
								Message msg = new Message();
								msg.what = 0;
								msg.arg1 = 4;
								msg.obj = "Data format error";
								mHandler.sendMessage(msg);
								return;
							}
							Message msg = new Message();
							msg.what = 1;
							msg.arg1 = nNum;
							msg.obj = "Redeem success num is ";
							// Success is posted before the code is marked USED and before the
							// server is told "used". genURL also overwrites mTimeStamp, and the
							// reply to that second request is ignored.
							mHandler.sendMessage(msg);
							
							setCodeStatus(strCode, STATUS_USED);
							strTmp = genURL(strCode, STATUS_USED);
							connectToURL(strTmp);
							return;
						}else{
							Message msg = new Message();
							msg.what = 0;
							msg.arg1 = 3;
							msg.obj = "Redeem sign check failed!";
							mHandler.sendMessage(msg);
						}
						
					}else{
						// The server's "code used" is also stored locally, so the next attempt
						// with this code fails with code 1 without any network request.
						if(strStatus.equals("code used")){
							setCodeStatus(strCode, STATUS_USED);
							
							Message msg = new Message();
							msg.what = 0;
							msg.arg1 = 1;
							msg.obj = "Redeem code has been used!";
							mHandler.sendMessage(msg);
							return;
						}
						else{
							// Any other status, including "" from a failed connection or an
							// unparsable reply, is reported as -1.
							Message msg = new Message();
							msg.what = 0;
							msg.arg1 = -1;
							msg.obj = "Redeem unkonwn error occured!";
							mHandler.sendMessage(msg);
							return;
						}
					}
				} catch (Exception e) {
					// An exception here sends no Message, so the listener is never called for this
					// attempt.
					e.printStackTrace();
				}
				
			}
		}.start();
	}
	
	@SuppressLint("HandlerLeak")
	public class RedeemHandler extends Handler{
		public RedeemHandler(){
			
		}
		public RedeemHandler(Looper looper) {
			super(looper);
		}

		/**
		 * what 0 becomes redeemFailed with arg1 as the code and obj as the text; any other what
		 * becomes redeemSuccess with arg1 as the redeemed amount. Messages are dropped while
		 * mListener is null.
		 */
		public void handleMessage(Message msg) {
			if (null == mListener)
				return;

			if (msg.what == 0) {
				Log.i(TAG, String.valueOf(msg.obj));
				mListener.redeemFailed(msg.arg1, String.valueOf(msg.obj));
			} else{
				Log.i(TAG, String.valueOf(msg.obj) + msg.arg1);
				mListener.redeemSuccess(msg.arg1);
			}

		}

	}

}
